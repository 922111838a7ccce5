/*
 * Robolectric tests of the arrival side. Each test builds its own server state through inherited
 * helpers: fresh accounts, waybills, load bills and arrivals, then a sign-in as the receiving
 * account. The UI tests open a screen, tick list rows, click buttons and answer dialogs. They then
 * check toasts, started intents, printed text, the phone's ABillDB table and the server's bill
 * records. Where rows come from server queries, a list is read only after waiting for its expected
 * row count. The last test calls the server directly to show that repeated confirmations return
 * res_code "0".
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.transport.db.ABillDB;
import droid.juning.li.transport.print.PrintDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Goods tab, arrival side: confirm arrival, text consignees, pick-up or refusal (jobs 26-28, issue 7). */
public class ArrivalJobsTest extends AppTestBase {

	@Test
	public void job26_confirmArrivalOfIncomingLoad() throws Exception {
		// Both accounts are fresh and of the same type. The load bills below run from sender to
		// receiver, so the receiver's arrival screen lists them.
		String sender = register("物流公司");
		String receiver = register("物流公司");
		String w1 = waybill(sender, "张三", "13811110001", "0");
		String w2 = waybill(sender, "李四", "13811110002", "0");
		// ld carries three waybills and ld2 carries one. So the spinner offers two load bills,
		// with ld first, and the list starts with ld's three rows.
		String ld = load(sender, receiver, "0", w1, w2, waybill(sender, "王五", "13811110003", "0"));
		String ld2 = load(sender, receiver, "0", waybill(sender, "赵六", "13811110004", "0"));
		signIn(receiver, "3", 0, "到货物流");

		Activity a = open(DeliveryConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		// The list is read only once ld's three rows are present.
		waitCount(list, 3);
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner_load_number);
		assertEquals(2, spinner.getCount());
		assertEquals(ld, ((JSONObject) spinner.getSelectedItem()).getString("ld_bill_no"));
		// Rows follow the order the waybills were passed to load. Row 1 is therefore w2, whose
		// consignee is 李四.
		assertEquals("收货：李四", holder(list, 1).receiver.getText().toString());
		assertEquals("电话：13811110002", holder(list, 1).receiverPhone.getText().toString());
		// Another load bill's rows come without the ticks of the rows before. (Picked as the
		// spinner's layout does, once; the shadow's setSelection(int) reports a pick twice.)
		list.setItemChecked(2, true);
		spinner.setSelection(1, false);
		waitCount(list, 1);
		assertEquals(0, list.getCheckedItemCount());
		assertEquals("收货：赵六", holder(list, 0).receiver.getText().toString());
		// Going back to ld restores its three rows for the confirmation steps below.
		spinner.setSelection(0, false);
		waitCount(list, 3);

		// Nothing ticked: the code asks for a waybill first.
		a.findViewById(R.id.btn_good_arrival).performClick();
		assertEquals("请至少选择一条运单", ShadowToast.getTextOfLatestToast());
		// Ticking rows 0 and 1 confirms only w1 and w2. The third waybill of ld stays unconfirmed.
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		a.findViewById(R.id.btn_good_arrival).performClick();
		// The question dialog must be answered before the success dialog appears. After the second
		// dialog the screen closes.
		confirmDialog("您确定要进行正常到货确认吗？");
		confirmDialog("到货确认成功");
		assertTrue(a.isFinishing());

		// The arrived waybills are kept on the phone, with the consignee's phone, for notices.
		List<Map<String, String>> kept = new ABillDB(a).query(ABillDB.TYPE_UNSEND);
		// Only the two ticked waybills are stored, both as unsent notices.
		assertEquals(2, kept.size());
		for (Map<String, String> m : kept) {
			// The stored order is not relied on: each row's TYDH picks the expected name and
			// phone. For example, w1 must give SHR followed by SHRDH as "张三13811110001".
			assertEquals(m.get("TYDH").equals(w1) ? "张三13811110001" : "李四13811110002", m.get("SHR") + m.get("SHRDH"));
		}
		// The confirmed w2 is checked on the server by its status and by its arrival status.
		assertEquals("4", bill(receiver, w2).getString("w_status"));
		assertEquals("3", bill(receiver, w2).getString("w_arrival_status"));
		// After ld's partial confirmation, ld2 is still listed at index 1 of the receiver's ZCDCX
		// answer.
		assertEquals(ld2, call("ZCDCX", new JSONObject().put("u_account", receiver)).getJSONArray("res_params")
				.getJSONObject(1).getString("ld_bill_no"));
	}

	@Test
	public void job27_textConsigneesOfArrivedWaybillsAndResend() throws Exception {
		// The phone table is filled directly with three arrived waybills, so this screen reads its
		// rows from ABillDB. QRSJ is stamped with the current time through ABillDB.FORMATTER.
		ABillDB bills = new ABillDB(context());
		String[][] arrived = {{"10001-24-000001", "张三", "13811110001"}, {"10001-24-000002", "李四", "13811110002"},
				{"10001-24-000003", "王五", "13811110003"}};
		for (String[] r : arrived) {
			ContentValues v = new ContentValues();
			v.put("TYDH", r[0]);
			v.put("TYSJ", "20240301080000");
			v.put("TYR", "发货人");
			v.put("SHR", r[1]);
			v.put("SHRDH", r[2]);
			v.put("QRSJ", ABillDB.FORMATTER.format(new Date()));
			bills.insert(v);
		}
		signIn("10002", "3", 0, "到货物流");

		Activity a = open(PickOrDeliverNoticeActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		// The send button is found by id 0. Its label reads 发送 on the unsent tab and 重发 on the
		// sent tab.
		Button send = (Button) a.findViewById(0);
		assertEquals("发送", send.getText().toString());
		assertEquals(3, list.getAdapter().getCount());
		send.performClick();
		assertEquals("请至少选择一条单据", ShadowToast.getTextOfLatestToast());

		list.setItemChecked(1, true);
		// The row is read before sending because a sent row leaves this tab, which drops the count
		// from three to two.
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(1);
		send.performClick();
		confirmDialog("短信发送成功");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(row.get("SHRDH"), sms.getDestinationAddress());
		// The expected text is built from the same row's SHR and TYDH, and the destination comes
		// from its SHRDH.
		assertEquals("尊敬的" + row.get("SHR") + "，您有到货（单号：" + row.get("TYDH") + "），请尽快提货，谢谢。", sms.getText());
		assertEquals(2, list.getAdapter().getCount());

		// The sent tab resends, and the phone's table counts the notices.
		((TabHost) a.findViewById(R.id.th_tabhost)).setCurrentTab(1);
		// Tab 1 shows sent notices; here that is only the one just sent.
		assertEquals("重发", send.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		// Clearing the last sent message means the check below proves the resend sent a new
		// message, not the first one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		a.findViewById(R.id.btn_select_all).performClick();
		send.performClick();
		confirmDialog("短信发送成功");
		assertEquals(row.get("SHRDH"), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		List<Map<String, String>> sent = bills.query(ABillDB.TYPE_SENT);
		assertEquals(1, sent.size());
		// TZCS counts notices per waybill: one send plus one resend give "2".
		assertEquals("2", sent.get(0).get("TZCS"));
	}

	@Test
	public void job28_confirmPickUpWithReceiptPrintOrRefusal() throws Exception {
		String sender = register("物流公司");
		String receiver = register("物流公司");
		String w1 = waybill(sender, "张三", "13811110001", "300");
		String w2 = waybill(sender, "李四", "13811110002", "0");
		String w3 = waybill(sender, "王五", "13811110003", "0");
		// All three waybills arrive at the receiver with the same status codes, so the pick-up
		// search lists all of them.
		arrive(receiver, load(sender, receiver, "0", w1, w2, w3), "4", "3", w1, w2, w3);
		signIn(receiver, "3", 0, "到货物流");
		// The printer is set up before the screen opens. Its text() is read after printing to find
		// the receipt content.
		Printer printer = new Printer(context());

		Activity a = open(PickOrReturnConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		a.findViewById(R.id.btn_search).performClick();
		waitCount(list, 3);
		assertEquals("收货：张三", holder(list, 0).receiver.getText().toString());
		// On this screen the phone field shows the COD amount, which is 300 for w1.
		assertEquals("代收货款：300", holder(list, 0).receiverPhone.getText().toString());

		// The damage button needs exactly one waybill; with one it opens the claim screen.
		a.findViewById(R.id.btn_confirm_damage).performClick();
		assertEquals("请选择一项运单进行货损处理", ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		a.findViewById(R.id.btn_confirm_damage).performClick();
		// The claim screen receives w1's number, "1" as good_status and w1's COD "300" as extra.
		Intent claim = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodReturnFromReceiver.class.getName(), claim.getComponent().getClassName());
		assertEquals(w1, claim.getStringExtra("w_bill_no"));
		assertEquals("1", claim.getStringExtra("good_status"));
		assertEquals("300", claim.getStringExtra("extra"));

		// One waybill picked up: its receipt is printed.
		a.findViewById(R.id.btn_confirm_pick).performClick();
		// w1 is still ticked from the damage step. So the pick-up confirms that one waybill, and
		// the print dialog shows its number.
		waitDialog(PrintDialog.class);
		assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
		Dialog print = ShadowDialog.getLatestDialog();
		assertEquals(w1, ((TextView) print.findViewById(R.id.tv_bill_no)).getText().toString());
		print.findViewById(R.id.btn_print).performClick();
		waitFinishing(a);
		assertTrue(printer.text().contains("收货人：张三"));
		// After printing the screen finishes, and w1's server status becomes "5".
		assertEquals("5", bill(receiver, w1).getString("w_status"));

		// One found by its number (13 digits) and refused.
		Activity b = open(PickOrReturnConfirmActivity.class);
		ListView list2 = (ListView) b.findViewById(R.id.lv_listview);
		b.findViewById(R.id.btn_search).performClick();
		// w1 has been picked up, so a fresh screen lists only w2 and w3.
		waitCount(list2, 2);
		// This tick is placed so the number search below can show that it clears the tick along
		// with the rows it replaces.
		list2.setItemChecked(1, true);
		// The search text is w2 with its dashes removed, which leaves 13 digits.
		type(b, R.id.et_load_number, w2.replace("-", ""));
		b.findViewById(R.id.btn_search).performClick();
		waitCount(list2, 1);
		assertEquals(0, list2.getCheckedItemCount());
		b.findViewById(R.id.btn_select_all).performClick();
		b.findViewById(R.id.btn_confirm_return).performClick();
		confirmDialog("操作成功！");
		assertTrue(b.isFinishing());
		// Refusal gives status "6", the same code the take helper is called with for refusals in
		// ExceptionJobsTest.
		assertEquals("6", bill(receiver, w2).getString("w_status"));
	}

	@Test
	public void confirmedWaybillsAreNotOfferedAgainAndTransfersStayOffThePhone() throws Exception {
		String sender = register("物流公司");
		String receiver = register("物流公司");
		String w1 = waybill(sender, "张三", "13811110001", "0");
		String w2 = waybill(sender, "李四", "13811110002", "0");
		String w3 = waybill(sender, "王五", "13811110003", "0");
		String ld = load(sender, receiver, "0", w1, w2, w3);
		// This query template names the receiver and ld, with an empty w_bill_no.
		JSONObject mine = new JSONObject().put("u_account", receiver).put("ld_bill_no", ld).put("w_bill_no", "");
		// Only the arrival account finds the load bill.
		assertEquals(0, call("ZCDCX", new JSONObject().put("u_account", register("物流公司"))).getJSONArray("res_params").length());
		// DHCX, asked by the sender for ld, returns res_code "0".
		assertEquals("0", call("DHCX", new JSONObject(mine.toString()).put("u_account", sender)).getString("res_code"));
		// Confirming w1 succeeds once; the same call made again returns "0".
		assertEquals("1", arrive(receiver, ld, "4", "3", w1).getString("res_code"));
		assertEquals("0", arrive(receiver, ld, "4", "3", w1).getString("res_code"));
		signIn(receiver, "3", 0, "到货物流");

		// w1 is no longer offered; w2 is lost, then w3 handed on in transfer.
		confirmFirstRow(R.id.btn_good_damaged, "您确定要进行货丢确认吗？", 2);
		// With w1 already confirmed, the screen listed two rows, and its first row, w2, was
		// confirmed as lost. Now only w3 is left for the transfer button.
		confirmFirstRow(R.id.btn_good_agency, "您确定要进行中转确认吗？", 1);
		// Only the lost w2 is kept on the phone; the transferred w3 is not.
		List<Map<String, String>> kept = new ABillDB(context()).query(ABillDB.TYPE_UNSEND);
		assertEquals(1, kept.size());
		assertEquals(w2, kept.get(0).get("TYDH"));
		assertEquals("2", bill(receiver, w2).getString("w_arrival_status"));
		// With all three waybills handled, ZCDCX returns no rows for ld, while ZCCX finds w3.
		assertEquals(0, call("ZCDCX", mine).getJSONArray("res_params").length());
		assertEquals(w3, call("ZCCX", mine).getJSONArray("res_params").getJSONObject(0).getString("w_bill_no"));

		// Awaiting pick-up: the arrived two, each confirmed once.
		assertEquals(2, call("TTHCX", mine).getJSONArray("res_params").length());
		// TTHCX first lists w1 and w2. The first take of w1 succeeds, and a second take with
		// another code returns "0", which leaves only w2 waiting.
		assertEquals("1", take(receiver, "5", w1).getString("res_code"));
		assertEquals("0", take(receiver, "6", w1).getString("res_code"));
		JSONArray waiting = call("TTHCX", mine).getJSONArray("res_params");
		assertEquals(1, waiting.length());
		assertEquals(w2, waiting.getJSONObject(0).getString("w_bill_no"));
	}

	/** Opens the arrival screen, waits for its rows, ticks the first and confirms with the button. */
	private void confirmFirstRow(int button, String question, int rows) throws Exception {
		Activity a = open(DeliveryConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		// rows is the count expected before the tick. It shrinks as earlier confirmations remove
		// waybills from the screen.
		waitCount(list, rows);
		list.setItemChecked(0, true);
		a.findViewById(button).performClick();
		confirmDialog(question);
		confirmDialog("到货确认成功");
	}
}
