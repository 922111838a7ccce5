/*
 * Robolectric tests drive the goods-loading screen end to end against a test server, then read the
 * saved bills and waybills back from server.store.loadBills and server.store.waybills. Each test
 * seeds accounts and waybills, and sometimes local driver or arrival-node rows. It then opens
 * LoadAndDeliverActivity, searches, ticks rows and taps a button built into ll_buttons. It follows
 * the screen started for a result, fills it and submits, and hands the result back to check the
 * confirmation dialog. Requests answer asynchronously, so the tests wait with polling helpers and
 * never assume work is done right after a click.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.transport.db.ArrivalNodeDB;
import droid.juning.li.transport.db.DriverDB;
import droid.juning.li.transport.dialog.ArrivalNodeDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Goods tab: load bills and peihuo bills (jobs 20-25, issue 6). */
public class LoadJobsTest extends AppTestBase {

	/** A waybill from 北京 to the arrival station, with the COD; its number. */
	private String waybill(String acc, String arrival, String cod) throws Exception {
		// The route and the agency cost are the only fields set over the default request; a cost
		// other than "0" is the COD that makes job23 refuse a peihuo for that waybill.
		return waybill(waybillRequest(acc).put("w_arrival_station", arrival).put("w_agency_cost", cod));
	}

	/** A bill of the account as NewLoadBillFragment sends ZCFH (or NewPeihuoFragment ZCPH); its number. */
	private String loadBill(String method, String acc, String arrival, String... bills) throws Exception {
		// The prefill checks read these values back, for example settlement cost 60 in job24 and
		// transport cost 1500 in job22, so changing them means changing those assertions.
		return load(method, loadRequest(acc, arrival, bills).put("ld_arrival_name", "上海快运")
				.put("ld_arrival_phone", "021-5555").put("ld_settlement_cost", "60").put("ld_driver_name", "王师傅")
				.put("ld_driver_phone", "13612345678").put("ld_oil_cost", "200").put("ld_transport_cost", "1500"));
	}

	/**
	 * idle() runs the UI work queued while the screen starts, so its views and list are in place
	 * before the test looks them up.
	 */
	private LoadAndDeliverActivity open() {
		LoadAndDeliverActivity l = open(LoadAndDeliverActivity.class);
		idle();
		return l;
	}

	/**
	 * Collects w_bill_no in adapter order, treating every item as a JSONObject; an empty adapter
	 * gives an empty list, and an item without w_bill_no throws.
	 */
	private static List<String> rows(ListView list) throws Exception {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			r.add(((JSONObject) list.getAdapter().getItem(i)).getString("w_bill_no"));
		}
		return r;
	}

	/** Searches the loadable waybills from 北京 to 上海 and waits for the rows expected. */
	private ListView search(LoadAndDeliverActivity l, String... expected) throws Exception {
		((Spinner) l.findViewById(R.id.spinner_search_type)).setSelection(1);
		// The station fields are typed after the search-type spinner is set to position 1, so the
		// search uses the values set here.
		enter(l, R.id.et_start_station, "北京");
		enter(l, R.id.et_arrival_station, "上海");
		l.findViewById(R.id.ib_search).performClick();
		final ListView list = (ListView) l.findViewById(R.id.lv_listview);
		final List<String> want = Arrays.asList(expected);
		// The whole ordered list must match, so a missing, extra or reordered row keeps the wait
		// going; with no expected numbers it waits for an empty list.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return rows(list).equals(want);
			}
		});
		return list;
	}

	private static void pick(ListView list, int... positions) {
		for (int p : positions) {
			// Clicking a ticked row again unticks it: in job23, pick(list, 0, 1) and then
			// pick(list, 1) leaves only the first waybill ticked.
			list.performItemClick(row(list, p), p, 0);
		}
	}

	/** Taps one of the buttons a fragment built into ll_buttons (by its code id). */
	private static void tap(Activity a, int id) {
		// Looking inside ll_buttons keeps small code ids such as 0, 1 and 2 from matching other
		// views; in these tests 0 opens the load screen, 1 the peihuo screen and 2 removes
		// waybills from a load bill.
		a.findViewById(R.id.ll_buttons).findViewById(id).performClick();
	}

	/** Starts the screen an activity started for a result. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// The shadow pops the pending intent, so each call takes the next one; starting the screen
		// with that same intent carries over whatever extras the caller put in it.
		T a = start(screen, shadowOf(from).getNextStartedActivityForResult().intent);
		idle();
		return a;
	}

	/**
	 * btn_additional is the submit button on the fill-in screens; the screen finishes only after
	 * the server answers, hence the wait.
	 */
	private void submitAndWaitForFinish(Activity a) throws Exception {
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
	}

	/** Hands the finished screen's result back to LoadAndDeliverActivity; the dialog it shows. */
	private static AlertDialog handBack(LoadAndDeliverActivity l, Activity done, String ld) {
		ShadowActivity s = shadowOf(done);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertEquals(ld, s.getResultIntent().getStringExtra("ld_bill_no"));
		// Replays the result into the caller's onActivityResult the way the framework would; the
		// dialog title differs between load and peihuo, so callers check it.
		shadowOf(l).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Load and peihuo bills share this message prefix followed by the bill number.
		assertEquals("装车单号为：" + ld, shadowOf(d).getMessage());
		return d;
	}

	/**
	 * Clicking the tab indicator switches tabs as a user tap would, and idle() lets the newly
	 * shown fragment build.
	 */
	private static void tab(Activity a, int id, int index) {
		((TabHost) a.findViewById(id)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/** Touches a spinner as the user does to open it: the screens load its list then. */
	private static void touch(Activity a, int id) {
		// A single ACTION_DOWN at (1,1) stamped with the current uptime is enough to trigger
		// loading; no ACTION_UP is sent.
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// The event is recycled only after dispatch, since the view reads it during
		// dispatchTouchEvent.
		a.findViewById(id).dispatchTouchEvent(down);
		down.recycle();
	}

	/**
	 * Polls until the view's text equals the expected string; it keeps waiting while the view
	 * stays empty or shows other text.
	 */
	private void waitForText(final Activity a, final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(a, id));
			}
		});
	}

	@Test
	public void job20_loadPickedWaybillsOnANewLoadBill() throws Exception {
		// The registered account is both the node bound for 上海 below and the ld_arrival_account
		// the saved bill must carry.
		String arrival = register("上海到货物流");
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		String w2 = waybill(acc, "上海", "300");
		String w3 = waybill(acc, "上海", "0");
		// A waybill to another city, which the 北京 to 上海 search must leave out, so the search
		// expects only w1, w2 and w3.
		waybill(acc, "广州", "0");
		// A local driver row for this account; typing the driver's name on the fill screen fills
		// the driver phone from it, as the et_sjdh check shows.
		ContentValues driver = new ContentValues();
		driver.put("u_account", acc);
		driver.put("d_id", "77");
		driver.put("d_name", "王师傅");
		driver.put("d_link_phone", "13612345678");
		new DriverDB(context()).replace(driver);
		// A node stored for this account and city makes the node spinner preselect "上海-" plus that
		// account.
		ContentValues node = new ContentValues();
		node.put("u_account", acc);
		node.put("city", "上海");
		node.put("node", arrival);
		new ArrivalNodeDB(context()).replace(node);

		LoadAndDeliverActivity l = open();
		assertEquals(l.getString(R.string.load_and_deliver), text(l, R.id.tv_title));
		ListView list = search(l, w1, w2, w3);
		// With nothing ticked the button only shows a toast and starts no screen.
		tap(l, 0);
		assertEquals("请选择至少一项运单", ShadowToast.getTextOfLatestToast());
		pick(list, 0, 1);
		tap(l, 0);
		FillExtraInfoActivity f = follow(l, FillExtraInfoActivity.class);
		assertEquals("装车发货", text(f, R.id.tv_title));
		assertEquals("上海-" + arrival, ((TextView) ((Spinner) f.findViewById(R.id.spinner_dhwd)).getSelectedView()).getText().toString());
		enter(f, R.id.et_sfz, "北京");
		enter(f, R.id.et_ddz, "上海");
		enter(f, R.id.et_sjxm, "王师傅");
		enter(f, R.id.et_jyf, "200");
		assertEquals("13612345678", text(f, R.id.et_sjdh));
		// Submitting without a plate number is refused locally by a toast before any request goes
		// out.
		f.findViewById(R.id.btn_additional).performClick();
		assertEquals("车牌号不能为空", ShadowToast.getTextOfLatestToast());
		enter(f, R.id.et_cph, "京A12345");
		enter(f, R.id.et_yf, "1500");
		submitAndWaitForFinish(f);

		// The bill number comes from the finished screen's result, and the server store is keyed
		// by it.
		String ld = shadowOf(f).getResultIntent().getStringExtra("ld_bill_no");
		JSONObject bill = server.store.loadBills.get(ld);
		assertEquals("1", bill.getString("ld_type"));
		assertEquals(arrival, bill.getString("ld_arrival_account"));
		// The bill holds only the ticked waybills, stored as w2 then w1; ld_type "1" marks a load
		// bill, where job23's peihuo gives "2", and the toll left blank is saved as "0".
		assertEquals("[\"" + w2 + "\",\"" + w1 + "\"]", bill.getJSONArray("w_bill_no").toString());
		assertEquals("200", bill.getString("ld_oil_cost"));
		assertEquals("1500", bill.getString("ld_transport_cost"));
		assertEquals("0", bill.getString("ld_toll"));
		// A loaded waybill moves to status "2"; job25 shows that removal sets it back to "1".
		assertEquals("2", server.store.waybills.get(w1).getString("w_status"));
		AlertDialog done = handBack(l, f, ld);
		assertEquals("装车成功", shadowOf(done).getTitle().toString());
		// Confirming the success dialog finishes LoadAndDeliverActivity.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(l.isFinishing());
	}

	@Test
	public void job21_bindAndRemoveTheArrivalNodeOfACity() throws Exception {
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		// A node another account bound on this phone is not offered.
		ContentValues other = new ContentValues();
		// A different account is used so that the row is filtered out by account and not by city.
		other.put("u_account", "99998");
		other.put("city", "上海");
		other.put("node", "88888");
		new ArrivalNodeDB(context()).replace(other);
		LoadAndDeliverActivity l = open();
		pick(search(l, w1), 0);
		tap(l, 0);
		FillExtraInfoActivity f = follow(l, FillExtraInfoActivity.class);
		Spinner nodes = (Spinner) f.findViewById(R.id.spinner_dhwd);
		// Zero because the only stored node belongs to the other account.
		assertEquals(0, nodes.getCount());

		f.findViewById(R.id.btn_bind).performClick();
		ArrivalNodeDialog d = (ArrivalNodeDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_city)).setText("上海");
		// Binding with a city but no node account is refused by a toast.
		d.findViewById(R.id.btn_bind_node).performClick();
		assertEquals("网点账号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_node)).setText("99999");
		d.findViewById(R.id.btn_bind_node).performClick();
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// idle() lets the dialog dismiss and the spinner reload run before the counts are checked.
		idle();
		assertFalse(d.isShowing());
		assertEquals(1, nodes.getCount());

		// Opening the dialog again shows the city's node; removing it empties the choice.
		f.findViewById(R.id.btn_bind).performClick();
		assertEquals("上海", ((EditText) d.findViewById(R.id.et_city)).getText().toString());
		assertEquals("99999", ((EditText) d.findViewById(R.id.et_node)).getText().toString());
		d.findViewById(R.id.btn_bind_remove).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		idle();
		assertEquals(0, nodes.getCount());
		// Removal deletes the local row for this account and city, not only the spinner entry.
		assertNull(new ArrivalNodeDB(f).queryByCity(acc, "上海"));
		// Every other required field is filled, so the only missing input left is the node, and
		// the toast names it.
		for (int id : new int[] {R.id.et_sfz, R.id.et_ddz, R.id.et_cph, R.id.et_sjxm, R.id.et_sjdh}) {
			enter(f, id, "上海");
		}
		f.findViewById(R.id.btn_additional).performClick();
		assertEquals("请选择到货网点", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job22_addWaybillsToAnExistingLoadBill() throws Exception {
		String arrival = register("上海到货物流");
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		// ld already holds w1, so after the two additions the bill must list three waybills.
		String ld = loadBill("ZCFH", acc, arrival, w1);
		String w2 = waybill(acc, "上海", "0");
		String w3 = waybill(acc, "上海", "0");

		LoadAndDeliverActivity l = open();
		pick(search(l, w2, w3), 0, 1);
		tap(l, 0);
		// A controller is built in place of follow() so the test can pause, stop and destroy this
		// screen while its request is running.
		ActivityController<FillExtraInfoActivity> screen = Robolectric.buildActivity(FillExtraInfoActivity.class,
				shadowOf(l).getNextStartedActivityForResult().intent).setup();
		idle();
		FillExtraInfoActivity f = screen.get();
		// Tab 1 is the existing-bill form; touching its spinner loads the account's bills, and the
		// node text appearing shows the selected bill's details have arrived.
		tab(f, R.id.th_tabhost, 1);
		touch(f, R.id.spinner_zcd);
		waitForText(f, R.id.tv_dhwd, arrival);
		assertEquals(ld, ((Spinner) f.findViewById(R.id.spinner_zcd)).getSelectedItem());
		assertEquals("京A12345", text(f, R.id.tv_cph));
		assertEquals("王师傅", text(f, R.id.tv_sjxm));
		// Transport cost is prefilled from the existing bill, 1500 as loadBill sent it.
		assertEquals("1500", text(f, R.id.et_yf));
		// Clearing the prefilled oil cost makes submit refuse with a toast.
		enter(f, R.id.et_jyf, "");
		f.findViewById(R.id.btn_additional).performClick();
		assertEquals("加油费不能为空", ShadowToast.getTextOfLatestToast());
		enter(f, R.id.et_jyf, "350");
		// The user leaves while the request runs; its answer still hands the bill back.
		f.findViewById(R.id.btn_additional).performClick();
		screen.pause().stop().destroy();
		waitFinishing(f);

		JSONObject bill = server.store.loadBills.get(ld);
		// Three is w1 plus the added w2 and w3.
		assertEquals(3, bill.getJSONArray("w_bill_no").length());
		assertEquals("350", bill.getString("ld_oil_cost"));
		assertEquals("2", server.store.waybills.get(w3).getString("w_status"));
		// The result was set when the response arrived after destroy, so it can still be handed
		// back.
		assertEquals("装车成功", shadowOf(handBack(l, f, ld)).getTitle().toString());
	}

	@Test
	public void job23_handWaybillsToAPartnerOnANewPeihuoBill() throws Exception {
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		String w2 = waybill(acc, "上海", "300");
		LoadAndDeliverActivity l = open();
		ListView list = search(l, w1, w2);
		pick(list, 0, 1);
		// Peihuo is refused while any ticked waybill carries a COD; the toast names w2, whose
		// agency cost is 300.
		tap(l, 1);
		assertEquals("您选择的运单（" + w2 + "）含有代收货款，不能配货", ShadowToast.getTextOfLatestToast());
		// Null shows the refusal started no screen.
		assertNull(shadowOf(l).getNextStartedActivityForResult());
		// Clicking w2 again unticks it, leaving only w1, which has no COD.
		pick(list, 1);
		tap(l, 1);
		FillPeihuoInfoActivity p = follow(l, FillPeihuoInfoActivity.class);
		assertEquals("配货", text(p, R.id.tv_title));
		enter(p, R.id.et_sfz, "北京");
		enter(p, R.id.et_ddz, "上海");
		enter(p, R.id.et_dhwdmc, "上海快运");
		enter(p, R.id.et_dhwddh, "021-5555");
		// Settlement cost is required on the peihuo form.
		p.findViewById(R.id.btn_additional).performClick();
		assertEquals("结算费用不能为空", ShadowToast.getTextOfLatestToast());
		enter(p, R.id.et_jsfy, "80");
		submitAndWaitForFinish(p);

		String ld = shadowOf(p).getResultIntent().getStringExtra("ld_bill_no");
		JSONObject bill = server.store.loadBills.get(ld);
		// Type "2" marks a peihuo bill, and it holds only w1.
		assertEquals("2", bill.getString("ld_type"));
		assertEquals("上海快运", bill.getString("ld_arrival_name"));
		assertEquals("80", bill.getString("ld_settlement_cost"));
		assertEquals("[\"" + w1 + "\"]", bill.getJSONArray("w_bill_no").toString());
		assertEquals("配货成功", shadowOf(handBack(l, p, ld)).getTitle().toString());
	}

	@Test
	public void job24_addWaybillsToAnExistingPeihuoBill() throws Exception {
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		// A peihuo bill is created with an empty arrival account.
		String ld = loadBill("ZCPH", acc, "", w1);
		String w2 = waybill(acc, "上海", "0");
		LoadAndDeliverActivity l = open();
		pick(search(l, w2), 0);
		tap(l, 1);
		FillPeihuoInfoActivity p = follow(l, FillPeihuoInfoActivity.class);
		// Tab 1 is the existing-bill form; the touch loads the bills, and the arrival name
		// appearing shows the bill's details were copied into the editable fields.
		tab(p, R.id.th_tabhost, 1);
		touch(p, R.id.spinner_zcd);
		waitForText(p, R.id.et_dhwdmc, "上海快运");
		assertEquals("021-5555", text(p, R.id.et_dhwddh));
		assertEquals("60", text(p, R.id.et_jsfy));
		// A lone space still counts as an empty settlement cost.
		enter(p, R.id.et_jsfy, " ");
		p.findViewById(R.id.btn_additional).performClick();
		assertEquals("结算费用不能为空", ShadowToast.getTextOfLatestToast());
		enter(p, R.id.et_jsfy, "120");
		enter(p, R.id.et_bz, "加一票");
		submitAndWaitForFinish(p);

		JSONObject bill = server.store.loadBills.get(ld);
		// The new waybill is appended after the existing one, and the edited cost and remarks
		// overwrite the bill's values.
		assertEquals("[\"" + w1 + "\",\"" + w2 + "\"]", bill.getJSONArray("w_bill_no").toString());
		assertEquals("120", bill.getString("ld_settlement_cost"));
		assertEquals("加一票", bill.getString("ld_remarks"));
		assertEquals("配货成功", shadowOf(handBack(l, p, ld)).getTitle().toString());
	}

	@Test
	public void job25_removeWaybillsFromALoadBill() throws Exception {
		String arrival = register("上海到货物流");
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		String w2 = waybill(acc, "上海", "0");
		String w3 = waybill(acc, "上海", "0");
		// ld holds three waybills; the second bill with one new waybill gives the bill spinner two
		// entries.
		String ld = loadBill("ZCFH", acc, arrival, w1, w2, w3);
		loadBill("ZCFH", acc, arrival, waybill(acc, "上海", "0"));

		// A controller keeps the lifecycle in the test's hands for the destroy at the end.
		ActivityController<LoadAndDeliverActivity> screen = Robolectric.buildActivity(LoadAndDeliverActivity.class).setup();
		idle();
		LoadAndDeliverActivity l = screen.get();
		// Tab 1 of this screen edits existing load bills, and the touch makes it load the bill
		// list.
		tab(l, R.id.tabhost, 1);
		touch(l, R.id.spinner);
		final ListView list = (ListView) l.findViewById(R.id.lv_listview);
		waitCount(list, 3);
		Spinner bills = (Spinner) l.findViewById(R.id.spinner);
		// The first bill offered is ld, the one with three rows.
		assertEquals(ld, bills.getSelectedItem());
		// Another load bill's rows come without the ticks of the rows before.
		pick(list, 2);
		// Passing false selects without animation; the list reloads with the other bill's single
		// row.
		bills.setSelection(1, false);
		waitCount(list, 1);
		assertEquals(0, list.getCheckedItemCount());
		bills.setSelection(0, false);
		waitCount(list, 3);
		// With no rows ticked, removal is refused by a toast.
		tap(l, 2);
		assertEquals("请选择至少一项运单", ShadowToast.getTextOfLatestToast());
		// Select all ticks all three rows, then clicking row 1 unticks w2, so w1 and w3 are
		// removed.
		l.findViewById(R.id.btn_select_all).performClick();
		pick(list, 1);
		tap(l, 2);
		// Waits for the reload after removal instead of reading the list straight away.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return rows(list).size() == 1;
			}
		});
		assertEquals("移除运单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(w2), rows(list));
		assertEquals(0, list.getCheckedItemCount());
		assertEquals("[\"" + w2 + "\"]", server.store.loadBills.get(ld).getJSONArray("w_bill_no").toString());
		// A removed waybill goes back to status "1" and can be loaded again.
		assertEquals("1", server.store.waybills.get(w1).getString("w_status"));
		// A removal still answered after the user left the screen completes without a crash.
		pick(list, 0);
		tap(l, 2);
		screen.pause().stop().destroy();
		// The success toast still appears after the screen is destroyed, which shows the answer
		// was handled.
		waitToast("移除运单成功");
		// Zero because the last remaining waybill, w2, was removed too.
		assertEquals(0, server.store.loadBills.get(ld).getJSONArray("w_bill_no").length());
	}

	@Test
	public void loadedWaybillIsNotOfferedUntilRemoved() throws Exception {
		String arrival = register("上海到货物流");
		String acc = signInNew("北京发货物流");
		String w1 = waybill(acc, "上海", "0");
		String w2 = waybill(acc, "上海", "0");
		String ld = loadBill("ZCFH", acc, arrival, w1);
		LoadAndDeliverActivity l = open();
		// w2 is ticked before the removal so the check below can show the tick is dropped.
		pick(search(l, w2), 0);
		// Removed as ModifyLoadBillFragment sends YDSC, the waybill is offered again, and the
		// new rows come without the old tick.
		call("YDSC", std(acc).put("ld_bill_no", ld)
				.put("w_bill_no", new JSONArray().put(w1)));
		// After the removal, w1 is listed again ahead of w2, and nothing stays ticked.
		assertEquals(0, search(l, w1, w2).getCheckedItemCount());
	}
}
