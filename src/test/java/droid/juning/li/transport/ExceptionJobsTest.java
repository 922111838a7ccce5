/*
 * Robolectric tests for the exception screens: voiding waybills and non-operating items, damage
 * and loss claims filed by the arrival node and reviewed by the shipping node, and refused goods
 * returned to the shipper or sold to a new buyer. arrivedLostAndIntact sets up claim cases,
 * refused sets up refusal cases, and file sends a claim straight to HSHDCL. damageList, refuseList
 * and follow drive a screen's list and move the test on to the screen that a row or button starts.
 * The last two tests call the server directly to show that voids, claims, decisions and refusal
 * handling succeed once with res_code "1" and return "0" when repeated or not allowed.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import droid.juning.li.transport.view.NonOpItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Exceptions tab: voids, damage and loss claims, refused goods (jobs 29-36, issue 9). */
public class ExceptionJobsTest extends AppTestBase {

	@Test
	public void job29_voidChosenWaybills() throws Exception {
		// Three waybills stay with acc, and a fourth is loaded to another account, so the void
		// search lists only three.
		String acc = register("物流公司");
		String w1 = waybill(acc, "张三", "13811110001", "0");
		String w2 = waybill(acc, "李四", "13811110002", "0");
		String w3 = waybill(acc, "王五", "13811110003", "0");
		load(acc, register("物流公司"), "0", waybill(acc, "赵六", "13811110004", "0"));
		signIn(acc, "3", 0, "物流公司");

		Activity a = open(BusinessReceiptVoidActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		((Spinner) a.findViewById(R.id.spinner_search_type)).setSelection(1);
		// Spinner entry 1 shows the station inputs. idle() lets the selection callback run before
		// the visibility check.
		idle();
		assertTrue(a.findViewById(R.id.ll_stations_input).isShown());
		type(a, R.id.et_start_station, "北京");
		type(a, R.id.et_arrival_station, "上海");
		a.findViewById(R.id.ib_search).performClick();
		waitCount(list, 3);
		assertEquals(w1, holder(list, 0).waybill.getText().toString());
		// On this screen the phone field shows the consignee label.
		assertEquals("收货：张三", holder(list, 0).receiverPhone.getText().toString());

		// The void button is found by id 0. With nothing ticked it only shows a toast.
		a.findViewById(0).performClick();
		assertEquals("请选择至少一项运单", ShadowToast.getTextOfLatestToast());
		// Rows 0 and 2, which are w1 and w3, are voided. That leaves w2 as the only row after the
		// list reloads.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		a.findViewById(0).performClick();
		waitToast("运单作废成功");
		waitCount(list, 1);
		assertEquals(w2, holder(list, 0).waybill.getText().toString());
		// The voided waybills are checked on the server: w3 by its status, and w1 by a void time
		// of 14 characters.
		assertEquals("0", bill(acc, w3).getString("w_status"));
		assertTrue(bill(acc, w1).getString("w_void_time").length() == 14);
		// Once the last one is voided, the empty search result empties the list.
		list.setItemChecked(0, true);
		a.findViewById(0).performClick();
		waitCount(list, 0);
	}

	@Test
	public void job30_voidNonOperatingItemsByDates() throws Exception {
		String acc = register("物流公司");
		// Each entry holds name, type and amount. Only 罚款 has type "2".
		String[][] items = {{"租金收入", "1", "300"}, {"废品收入", "1", "20.5"}, {"利息收入", "1", "8"}, {"罚款", "2", "100"}};
		for (String[] i : items) {
			// item takes the type before the name, so the array fields are passed in a different
			// order.
			item(acc, i[1], i[0], i[2]);
		}
		signIn(acc, "3", 0, "物流公司");

		Activity a = open(NonOperatingVoidActivity.class);
		// The start date is moved back a day through the date dialog.
		pickDate(a.findViewById(R.id.tv_from), 1, R.id.btn_down_day);
		// The expected date is derived the same way: today minus one day, formatted as yyyy-MM-dd.
		// On the first of a month, Calendar rolls back to the last day of the previous month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()),
				text(a, R.id.tv_from));

		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.lv_listview);
		ListView list = ptr.getRefreshableView();
		// The pull-to-refresh list counts its header and footer rows, so each expected count below
		// adds head and foot to the number of items.
		int head = list.getHeaderViewsCount();
		int foot = list.getFooterViewsCount();
		((Spinner) a.findViewById(R.id.spinner_srzc)).setSelection(1);
		// Spinner entry 1 finds only 罚款, the one type "2" item. Entry 0 later finds the three type
		// "1" items.
		idle();
		a.findViewById(R.id.btn_search).performClick();
		waitCount(list, head + foot + 1);
		NonOpItem item = (NonOpItem) row(list, head);
		assertEquals("罚款", item.getViewHolder().itemName.getText().toString());
		((Spinner) a.findViewById(R.id.spinner_srzc)).setSelection(0);
		idle();
		a.findViewById(R.id.btn_search).performClick();
		waitCount(list, head + foot + 3);

		// The void button here is found by a numeric id. With nothing ticked it shows a toast.
		a.findViewById(0x2766).performClick();
		assertEquals("请至少选中一项目", ShadowToast.getTextOfLatestToast());
		// Position head is the first item row. Voiding it leaves two items, with 利息收入 (amount 8)
		// as the second.
		list.setItemChecked(head, true);
		a.findViewById(0x2766).performClick();
		waitCount(list, head + foot + 2);
		item = (NonOpItem) row(list, head + 1);
		assertEquals("利息收入", item.getViewHolder().itemName.getText().toString());
		assertEquals("金额：8", item.getViewHolder().itemAmount.getText().toString());

		// 全选 ticks both rows below the header, 反选 unticks them, and 全选 then 作废 voids both.
		a.findViewById(R.id.btn_select_all).performClick();
		// Select-all ticks only item rows, so position 0 stays unticked.
		assertTrue(list.isItemChecked(head) && list.isItemChecked(head + 1) && !list.isItemChecked(0));
		a.findViewById(R.id.btn_select_invert).performClick();
		assertEquals(0, list.getCheckedItemCount());
		// A new search clears the ticks of the rows it replaces.
		a.findViewById(R.id.btn_select_all).performClick();
		// Everything was ticked before this search so that waitUnchecked can show the search
		// clearing the ticks.
		a.findViewById(R.id.btn_search).performClick();
		waitUnchecked(list);
		a.findViewById(R.id.btn_select_all).performClick();
		// Voiding both items leaves only the header and footer rows.
		a.findViewById(0x2766).performClick();
		waitCount(list, head + foot);
		// A page pulled up onto the emptied list becomes its only row.
		for (int i = 0; i < 21; i++) {
			// Twenty-one new type "1" items are filed. The pulled-up page is expected to hold one
			// row, 收入20, the last of them.
			item(acc, "1", "收入" + i, "1");
		}
		((NonOperatingVoidActivity) a).onPullUpToRefresh(ptr);
		waitCount(list, head + foot + 1);
		assertEquals("收入20", ((NonOpItem) row(list, head)).getViewHolder().itemName.getText().toString());
	}

	/** A sender and a receiver, and three waybills arrived at the receiver: w1 (COD 300) and w2 lost, w3 intact. */
	String[] arrivedLostAndIntact() throws Exception {
		String sender = register("物流公司");
		String receiver = register("物流公司");
		String w1 = waybill(sender, "张三", "13811110001", "300");
		String w2 = waybill(sender, "李四", "13811110002", "0");
		String w3 = waybill(sender, "王五", "13811110003", "0");
		String ld = load(sender, receiver, "0", w1, w2, w3);
		// w1 and w2 arrive with arrival status "2" and w3 with "3". These are the lost and intact
		// cases named in the doc comment.
		arrive(receiver, ld, "4", "2", w1, w2);
		arrive(receiver, ld, "4", "3", w3);
		return new String[] {sender, receiver, w1, w2, w3};
	}

	/** Files a claim as GoodReturnFromReceiver sends HSHDCL: 30 + 20 compensation. */
	JSONObject file(String acc, String no, String status, String cod, String newCod, String goodsReturn) throws Exception {
		// The compensation fields are fixed: 30 plus 20, with the total sent as "50.0". newCod
		// becomes w_agency_cost, and the original COD is sent as a float, so "300" goes as 300.0.
		return call("HSHDCL", std(acc).put("w_bill_no", no)
				.put("w_arrival_status", status).put("w_agency_cost", newCod).put("dl_start_compensation", "30")
				.put("dl_arrival_compensation", "20").put("dl_total_compensation", "50.0")
				.put("dl_compensation_explan", "外包装破损").put("dl_oraginal_agency_cost", Float.parseFloat(cod))
				.put("dl_goods_is_return", goodsReturn));
	}

	/** Opens the damage/loss list on a tab and queries it. */
	ListView damageList(Activity a, int tab, int rows) throws Exception {
		((TabHost) a.findViewById(R.id.th_tabhost)).setCurrentTab(tab);
		// The query runs after the tab switch so that the rows belong to that tab. The wait is for
		// the caller's expected count.
		a.findViewById(R.id.btn_query).performClick();
		ListView list = (ListView) a.findViewById(R.id.lv_list);
		waitCount(list, rows);
		return list;
	}

	/** Clicks a list row as the user does (then the button, if any) and follows the screen it starts. */
	static <T extends Activity> T follow(Activity from, ListView list, int position, int button, Class<T> to) {
		// The row's own view is clicked, as a tap would do, so the screen's item listener runs. A
		// button value of 0 means the click alone starts the next screen.
		list.performItemClick(row(list, position), position, 0);
		if (button != 0) {
			from.findViewById(button).performClick();
		}
		return next(from, to);
	}

	@Test
	public void job31_listDamagedAndLostOnBothTabs() throws Exception {
		String[] r = arrivedLostAndIntact();
		// The receiver files w1 and w2 with status "2" and w3 with "1". On the sender's screen,
		// tab 0 then lists w3 alone and tab 1 lists w1 and w2.
		file(r[1], r[2], "2", "300", "300", "1");
		file(r[1], r[3], "2", "0", "0", "1");
		file(r[1], r[4], "1", "0", "0", "1");
		signIn(r[0], "3", 0, "发货物流");

		Activity a = open(GoodsDamageLostActivity.class);
		ListView list = damageList(a, 0, 1);
		assertEquals(r[4], holder(list, 0).waybill.getText().toString());
		// Switching tabs drops the other tab's rows until the next query.
		((TabHost) a.findViewById(R.id.th_tabhost)).setCurrentTab(1);
		assertEquals(0, list.getAdapter().getCount());
		list = damageList(a, 1, 2);
		assertEquals("收货：李四", holder(list, 1).receiverPhone.getText().toString());
		// Clicking row 1, which is w2, starts the shipper's review with w2's number and its dl_id
		// as extra.
		list.performItemClick(row(list, 1), 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodReturnShipperCheck.class.getName(), i.getComponent().getClassName());
		assertEquals(r[3], i.getStringExtra("w_bill_no"));
		assertEquals(bill(r[1], r[3]).getString("dl_id"), i.getStringExtra("extra"));
	}

	@Test
	public void job32_arrivalNodeFilesClaim() throws Exception {
		String[] r = arrivedLostAndIntact();
		signIn(r[1], "3", 0, "到货物流");
		Activity a = open(GoodsDamageLostActivity.class);
		// The receiver's tab 1 lists the unfiled w1 and w2, and row 0 opens w1's claim form.
		ListView list = damageList(a, 1, 2);
		GoodReturnFromReceiver c = follow(a, list, 0, 0, GoodReturnFromReceiver.class);
		EditText cod = (EditText) c.findViewById(R.id.et_dshk);
		assertEquals("0", cod.getText().toString());
		// The COD field starts at "0" and locked. Choosing rb_no unlocks it.
		assertTrue(!cod.isEnabled());

		c.findViewById(R.id.btn_confrm).performClick();
		// Submitting with empty compensation fields stops at the first empty field with a toast.
		assertEquals("始发网点赔偿 不能为空", ShadowToast.getTextOfLatestToast());
		((RadioButton) c.findViewById(R.id.rb_no)).setChecked(true);
		assertTrue(cod.isEnabled());
		// An amount above w1's COD of 300 is cut back to "300.0". 200 is then accepted.
		cod.setText("500");
		assertEquals("300.0", cod.getText().toString());
		cod.setText("200");
		type(c, R.id.et_sfwdpc, "30");
		type(c, R.id.et_shwdpc, "20");
		type(c, R.id.et_pcsm, "货物丢失");
		c.findViewById(R.id.btn_confrm).performClick();
		waitToast("发起退货成功");
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The total of 50.0 is the sum of the 30 and 20 typed in.
		assertEquals("50.0", text(c, R.id.et_pcze));

		// Back on the list the filed waybill is no longer offered; the sender finds the claim as sent.
		shadowOf(a).receiveResult(c.getIntent(), Activity.RESULT_OK, null);
		// Feeding the result back to the list screen makes it query again. w1 drops out, and only
		// w2 remains.
		waitCount(list, 1);
		assertEquals(r[3], holder(list, 0).waybill.getText().toString());
		JSONObject dl = call("HSHDQRXQ", new JSONObject().put("u_account", r[0]).put("w_bill_no", r[2])
				.put("dl_id", bill(r[0], r[2]).getString("dl_id"))).getJSONObject("res_params");
		assertEquals("200", dl.getString("dl_new_agency_cost"));
		assertEquals("50.0", dl.getString("dl_total_compensation"));
		// With rb_no chosen, the claim is sent with dl_goods_is_return "0".
		assertEquals("0", dl.getString("dl_goods_is_return"));
		assertEquals("货物丢失", dl.getString("dl_compensation_explan"));
	}

	@Test
	public void job33_shippingNodeAgreesOrDisagrees() throws Exception {
		String[] r = arrivedLostAndIntact();
		// w1 is filed with a new COD of 200 and no return of goods. w3 is filed with status "1",
		// so it appears on tab 0.
		file(r[1], r[2], "2", "300", "200", "0");
		file(r[1], r[4], "1", "0", "0", "1");
		signIn(r[0], "3", 0, "发货物流");
		Activity a = open(GoodsDamageLostActivity.class);

		GoodReturnShipperCheck c = follow(a, damageList(a, 1, 1), 0, 0, GoodReturnShipperCheck.class);
		// The details load after the screen opens, so the test waits for the COD field before
		// reading any field.
		waitFilled((TextView) c.findViewById(R.id.tv_dshk));
		assertEquals("200", text(c, R.id.tv_dshk));
		assertEquals("50.0", text(c, R.id.tv_pcze));
		assertEquals("外包装破损", text(c, R.id.tv_pcsm));
		// 否 reflects the "0" passed as goodsReturn for w1.
		assertEquals("否", text(c, R.id.tv_hwsfth));
		c.findViewById(R.id.btn_agree_return).performClick();
		waitToast("发货网点确认成功");
		assertTrue(c.isFinishing());
		JSONObject w1 = bill(r[0], r[2]);
		// Agreeing applies the claim's new COD of 200 to w1 and sets its process mode.
		assertEquals("200", w1.getString("w_agency_cost"));
		assertEquals("3", w1.getString("w_abnormal_process_mode"));

		GoodReturnShipperCheck d = follow(a, damageList(a, 0, 1), 0, 0, GoodReturnShipperCheck.class);
		waitFilled((TextView) d.findViewById(R.id.tv_hwsfth));
		d.findViewById(R.id.btn_disagree_return).performClick();
		waitToast("发货网点确认成功");
		// Disagreeing on w3 sets its status to "4".
		assertEquals("4", bill(r[0], r[4]).getString("w_status"));

		// A settled claim is no longer offered, and its screen closes on the server's answer.
		damageList(a, 0, 0);
		// Tab 0 is empty now. The review screen, reopened with d's intent, is told the claim is
		// gone and closes after its toast.
		GoodReturnShipperCheck e = Robolectric.buildActivity(GoodReturnShipperCheck.class, d.getIntent()).setup().get();
		waitToast("货损货丢单不存在");
		assertTrue(e.isFinishing());
	}

	/** A receiver holding three arrived waybills: w1 (COD 0) and w2 (COD 300) refused, w3 picked up. */
	String[] refused() throws Exception {
		// Both refused waybills are taken with code "6" and w3 with "5". The receiver is left
		// signed in, so callers can open screens directly.
		String sender = register("物流公司");
		String receiver = register("物流公司");
		String w1 = waybill(sender, "张三", "13811110001", "0");
		String w2 = waybill(sender, "李四", "13811110002", "300");
		String w3 = waybill(sender, "王五", "13811110003", "0");
		arrive(receiver, load(sender, receiver, "0", w1, w2, w3), "4", "3", w1, w2, w3);
		take(receiver, "6", w1, w2);
		take(receiver, "5", w3);
		signIn(receiver, "3", 0, "到货物流");
		return new String[] {sender, receiver, w1, w2, w3};
	}

	/**
	 * Searches with the text currently in et_search and waits for the rows. The returned view is
	 * the same object on later calls, so a caller may keep it.
	 */
	ListView refuseList(Activity a, int rows) throws Exception {
		a.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		waitCount(list, rows);
		return list;
	}

	@Test
	public void job34_listRefusedShipments() throws Exception {
		String[] r = refused();
		Activity a = open(RefuseTakeGoodsActivity.class);
		ListView list = refuseList(a, 2);
		assertEquals(r[2], holder(list, 0).waybill.getText().toString());
		assertEquals("收货：李四", holder(list, 1).receiverPhone.getText().toString());
		a.findViewById(R.id.btn_return_to_shipper).performClick();
		// The action buttons need a chosen row; without one they show a toast.
		assertEquals("请选择一项进行操作", ShadowToast.getTextOfLatestToast());

		// Choosing row 1, which is w2, passes its record as JSON in extra. The new-buyer screen
		// gets COD 300, and the return screen gets its number.
		list.performItemClick(row(list, 1), 1, 0);
		a.findViewById(R.id.btn_new_buyer).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(FindNewBuyerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("300", new JSONObject(i.getStringExtra("extra")).getString("w_agency_cost"));
		a.findViewById(R.id.btn_return_to_shipper).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(ReturnToShipperActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(r[3], new JSONObject(i.getStringExtra("extra")).getString("w_bill_no"));

		// One found by its number: the choice is cleared with the new rows.
		type(a, R.id.et_search, r[2].replace("-", ""));
		refuseList(a, 1);
		// The number search replaces the rows and clears the choice, which gives position -1.
		assertEquals(-1, list.getCheckedItemPosition());
	}

	@Test
	public void job35_returnRefusedShipmentToShipper() throws Exception {
		String[] r = refused();
		Activity a = open(RefuseTakeGoodsActivity.class);
		// Row 0, which is w1, goes to the return screen through the return button.
		ReturnToShipperActivity b = follow(a, refuseList(a, 2), 0, R.id.btn_return_to_shipper, ReturnToShipperActivity.class);
		assertEquals("运单号：" + r[2], text(b, R.id.tv_bill_no));
		EditText cost = (EditText) b.findViewById(R.id.et_transport_cost);
		// The cost field starts at "50.0", and a larger value such as 80 is put back to "50.0".
		assertEquals("50.0", cost.getText().toString());
		cost.setText("80");
		assertEquals("50.0", cost.getText().toString());
		cost.setText("");
		b.findViewById(R.id.btn_additional).performClick();
		assertEquals("运费不能为空", ShadowToast.getTextOfLatestToast());
		cost.setText("30");
		// Submitting 30 succeeds. The screen closes, and after the result the list reloads with
		// only w2.
		b.findViewById(R.id.btn_additional).performClick();
		waitToast("退回发货人成功");
		assertTrue(b.isFinishing());

		shadowOf(a).receiveResult(b.getIntent(), Activity.RESULT_OK, null);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		waitCount(list, 1);
		assertEquals(r[3], holder(list, 0).waybill.getText().toString());
		JSONObject w = bill(r[1], r[2]);
		assertEquals("7", w.getString("w_status"));
		assertEquals("1", w.getString("w_abnormal_process_mode"));
		// The transport cost of 30 is stored as typed, and the total is formatted with two
		// decimals as "30.00".
		assertEquals("30", w.getString("w_transport_cost"));
		assertEquals("30.00", w.getString("w_total_cost"));
	}

	@Test
	public void job36_sellRefusedShipmentToNewBuyer() throws Exception {
		String[] r = refused();
		Activity a = open(RefuseTakeGoodsActivity.class);
		// Row 1, which is w2 with COD 300, goes to the new-buyer screen.
		FindNewBuyerActivity b = follow(a, refuseList(a, 2), 1, R.id.btn_new_buyer, FindNewBuyerActivity.class);
		assertEquals(r[3], text(b, R.id.tv_bill_no));
		b.findViewById(R.id.btn_additional).performClick();
		assertEquals("新买家不能为空", ShadowToast.getTextOfLatestToast());
		type(b, R.id.et_xmj, "钱七");
		type(b, R.id.et_dz, "南京路8号");
		type(b, R.id.et_dh, "13900001111");
		EditText cod = (EditText) b.findViewById(R.id.et_dshk);
		cod.setText("500");
		// An amount above the COD of 300 is cut back to "300.0". 250 is then accepted.
		assertEquals("300.0", cod.getText().toString());
		cod.setText("250");
		b.findViewById(R.id.btn_additional).performClick();
		// The expected toast text ends with a space.
		waitToast("转给新买家成功 ");
		assertTrue(b.isFinishing());

		// Sold on: awaiting pick-up again by the new buyer.
		JSONArray waiting = call("TTHCX", new JSONObject().put("u_account", r[1]).put("w_bill_no", r[3])).getJSONArray("res_params");
		assertEquals("钱七", waiting.getJSONObject(0).getString("w_consignee"));
		assertEquals("250", waiting.getJSONObject(0).getString("w_agency_cost"));
		assertEquals("2", waiting.getJSONObject(0).getString("w_abnormal_process_mode"));
	}

	@Test
	public void voidedWaybillsAndItemsAreGoneFromLaterSearches() throws Exception {
		String acc = register("物流公司");
		String other = register("物流公司");
		String w1 = waybill(acc, "张三", "13811110001", "0");
		String w2 = waybill(acc, "李四", "13811110002", "0");
		// w2 is loaded to another account so that voiding it can fail.
		load(acc, other, "0", w2);
		JSONObject mine = std(acc);
		// Voiding fails with "0" for another account's waybill and for a loaded one. w1 is voided
		// once, and a repeat returns "0".
		JSONObject voidW1 = new JSONObject(mine.toString()).put("waybills", new JSONArray().put(w1));
		// Only the account's own entered, unloaded waybills are voided, and once.
		assertEquals("0", call("YDZF", new JSONObject(voidW1.toString()).put("u_account", other)).getString("res_code"));
		assertEquals("0", call("YDZF", new JSONObject(mine.toString()).put("waybills", new JSONArray().put(w2))).getString("res_code"));
		assertEquals("1", call("YDZF", voidW1).getString("res_code"));
		assertEquals("0", call("YDZF", voidW1).getString("res_code"));
		// The voided w1 is found by neither YDCX nor ZCCX.
		assertEquals(0, call("YDCX", new JSONObject(mine.toString()).put("w_bill_no", w1)).getJSONArray("res_params").length());
		assertEquals(0, call("ZCCX", new JSONObject(mine.toString()).put("w_bill_no", w1)).getJSONArray("res_params").length());

		// YYWSZXZ files one item and answers with its ie_id, which the void request then names.
		String id = call("YYWSZXZ", new JSONObject(mine.toString()).put("ie_info", new JSONArray().put(new JSONObject()
				.put("ie_name", "租金收入").put("ie_type", "1").put("ie_amount", "300").put("ie_operator", "会计"))))
				.getJSONArray("res_params").getJSONObject(0).getString("ie_id");
		JSONObject voidItem = new JSONObject(mine.toString()).put("ie_bills", new JSONArray().put(id));
		assertEquals("1", call("YYWSZZF", voidItem).getString("res_code"));
		assertEquals("0", call("YYWSZZF", voidItem).getString("res_code"));
		// Today's full range, from 000000 to 235959, read as 20 rows from row 0, finds no type "1"
		// item once the item is voided.
		String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		assertEquals(0, call("YYWSZCX", new JSONObject(mine.toString()).put("ie_type", "1").put("start_row", "0").put("rows", "20")
				.put("ie_start_date", today + "000000").put("ie_end_date", today + "235959")).getJSONArray("res_params").length());
	}

	@Test
	public void settledClaimsAreNoLongerPendingAndRefusalsAreHandledOnce() throws Exception {
		String[] r = arrivedLostAndIntact();
		// A claim is filed once while pending; agreed with the goods back, the waybill returns.
		assertEquals("1", file(r[1], r[2], "2", "300", "0", "1").getString("res_code"));
		// A second filing of the same pending claim returns "0".
		assertEquals("0", file(r[1], r[2], "2", "300", "0", "1").getString("res_code"));
		// The shipping node agrees with return of goods ("1"). A repeat decision returns "0", and
		// the details call for the settled claim returns "0".
		JSONObject decide = new JSONObject().put("u_account", r[0]).put("w_bill_no", r[2])
				.put("dl_id", bill(r[0], r[2]).getString("dl_id")).put("dl_start_is_agree_return", "1");
		assertEquals("1", call("HSHDQR", decide).getString("res_code"));
		assertEquals("0", call("HSHDQR", decide).getString("res_code"));
		assertEquals("0", call("HSHDQRXQ", decide).getString("res_code"));
		JSONObject w1 = bill(r[0], r[2]);
		// After agreement, w1 carries the claim's new COD of "0" together with the status and
		// process mode checked here.
		assertEquals("7", w1.getString("w_status"));
		assertEquals("1", w1.getString("w_abnormal_process_mode"));
		assertEquals("0", w1.getString("w_agency_cost"));

		// Disagreed, the arrival node may file again.
		file(r[1], r[3], "2", "0", "0", "1");
		// w2's claim is rejected with "0". After that, the receiver's HSHDCX lists it again with
		// account_type "1", and a new filing succeeds.
		call("HSHDQR", new JSONObject(decide.toString()).put("w_bill_no", r[3]).put("dl_id", bill(r[0], r[3]).getString("dl_id"))
				.put("dl_start_is_agree_return", "0"));
		JSONArray again = call("HSHDCX", new JSONObject().put("u_account", r[1]).put("w_arrival_status", "2")).getJSONArray("res_params");
		assertEquals(1, again.length());
		assertEquals("1", again.getJSONObject(0).getString("account_type"));
		assertEquals("1", file(r[1], r[3], "2", "0", "0", "0").getString("res_code"));

		// Only a refused waybill is returned or sold, once.
		JSONObject back = new JSONObject().put("u_account", r[1]).put("w_bill_no", r[4]).put("w_transport_cost", "50");
		// w3 arrived intact but was not refused, so returning it fails until it is taken with code
		// "6".
		assertEquals("0", call("JTHTH", back).getString("res_code"));
		take(r[1], "6", r[4]);
		assertEquals("1", call("JTHTH", back).getString("res_code"));
		// Once returned, w3 can no longer be sold to a new buyer, and JTHCX lists nothing for it.
		assertEquals("0", call("JTHXMJ", new JSONObject(back.toString()).put("w_consignee", "钱七")
				.put("w_consignee_phone", "13900001111").put("w_agency_cost", "0")).getString("res_code"));
		assertEquals(0, call("JTHCX", back).getJSONArray("res_params").length());
	}
}
