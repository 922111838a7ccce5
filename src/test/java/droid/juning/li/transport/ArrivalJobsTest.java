package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.transport.db.ABillDB;
import droid.juning.li.transport.print.PrintDialog;
import droid.juning.li.transport.print.PrintSettings;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Goods tab, arrival side: confirm arrival, text consignees, pick-up or refusal (jobs 26-28, issue 7). */
public class ArrivalJobsTest extends AppTestBase {

	/** Registers a company as RegisterActivity sends YHZC; its account name. */
	static String register(AppTestBase t) throws Exception {
		return t.call("YHZC", new JSONObject().put("company", "物流公司").put("address", "地址").put("linkMan", "联系人")
				.put("linkPhone", "13900000000").put("source", "")).getJSONObject("res_params").getString("u_account");
	}

	/** Records a waybill as BillRecordingActivity sends YDLR; its number. */
	static String waybill(AppTestBase t, String acc, String consignee, String phone, String cod) throws Exception {
		JSONObject good = new JSONObject().put("w_goods_name", "货").put("w_goods_quantity", "2").put("w_goods_packing", "箱")
				.put("w_goods_weight", "10").put("w_goods_cubage", "1").put("w_goods_type", "");
		JSONObject p = new JSONObject().put("u_account", acc).put("u_user_type", "3").put("w_type", "1")
				.put("w_start_station", "北京").put("w_arrival_station", "上海").put("w_shipments_time", "20240301080000")
				.put("w_shipper", "发货人").put("w_shipper_address", "").put("w_shipper_phone", "13700000000")
				.put("w_consignee", consignee).put("w_consignee_address", "上海路1号").put("w_consignee_phone", phone)
				.put("w_goods_info", new JSONArray().put(good)).put("w_take_type", "").put("w_delivery_type", "")
				.put("w_transport_cost", "50").put("w_packing_cost", "0").put("w_transit_cost", "0").put("w_other_cost", "0")
				.put("w_insurance_cost", "0").put("w_agency_insurance_cost", "0").put("w_total_cost", "50.00")
				.put("w_payment_type", 2).put("w_agency_cost", cod).put("w_capital_cost", "").put("w_service_cost", "0")
				.put("w_agency_type", "1").put("w_shipper_bank", "").put("w_payee", "").put("w_shipper_bank_account", "")
				.put("w_arrival_status", "0").put("w_remarks", "");
		return t.call("YDLR", p).getJSONObject("res_params").getString("w_bill_no");
	}

	/** Loads waybills onto a new load bill to the arrival account as NewLoadBillFragment sends ZCFH; its number. */
	static String load(AppTestBase t, String acc, String arrival, String... bills) throws Exception {
		JSONObject p = new JSONObject().put("u_account", acc).put("u_user_type", "3").put("w_bill_no", new JSONArray(bills))
				.put("ld_start_station", "北京").put("ld_arrival_station", "上海").put("ld_arrival_account", arrival)
				.put("ld_plate_number", "京A12345").put("ld_driver_name", "司机").put("ld_driver_phone", "13600000000")
				.put("ld_oil_cost", "0").put("ld_loading_cost", "0").put("ld_transport_cost", "0").put("ld_toll", "0")
				.put("ld_remarks", "");
		return t.call("ZCFH", p).getJSONObject("res_params").getString("ld_bill_no");
	}

	/** Confirms waybills of a load bill at its arrival account as DeliveryConfirmActivity sends DHQR. */
	static JSONObject arrive(AppTestBase t, String acc, String ld, String status, String arrival, String... bills)
			throws Exception {
		JSONArray info = new JSONArray();
		for (String b : bills) {
			info.put(new JSONObject().put("w_bill_no", b).put("w_status", status).put("w_arrival_status", arrival));
		}
		return t.call("DHQR", new JSONObject().put("u_account", acc).put("u_user_type", "3").put("ld_bill_no", ld)
				.put("waybill_info", info));
	}

	/** Picks up (5) or refuses (6) arrived waybills as PickOrReturnConfirmActivity sends TTHQR. */
	static JSONObject take(AppTestBase t, String acc, String status, String... bills) throws Exception {
		JSONArray info = new JSONArray();
		for (String b : bills) {
			info.put(new JSONObject().put("w_bill_no", b).put("w_status", status));
		}
		return t.call("TTHQR", new JSONObject().put("u_account", acc).put("u_user_type", "3").put("waybill_info", info));
	}

	/** The server's waybill as the account sees it (YDXQ). */
	static JSONObject bill(AppTestBase t, String acc, String no) throws Exception {
		return t.call("YDXQ", new JSONObject().put("u_account", acc).put("w_bill_no", no)).getJSONObject("res_params");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/** Waits until the list's adapter holds n rows. */
	static void rows(AppTestBase t, final ListView list, final int n) throws Exception {
		t.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}

	/** Waits for an alert showing the message, then presses its positive button. */
	static void confirmDialog(AppTestBase t, final String message) throws Exception {
		t.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WaybillItem.WaybillHolder row(ListView list, int position) {
		return ((WaybillItem) list.getAdapter().getView(position, null, list)).getViewHolder();
	}

	@Test
	public void job26_confirmArrivalOfIncomingLoad() throws Exception {
		String sender = register(this);
		String receiver = register(this);
		String w1 = waybill(this, sender, "张三", "13811110001", "0");
		String w2 = waybill(this, sender, "李四", "13811110002", "0");
		String ld = load(this, sender, receiver, w1, w2, waybill(this, sender, "王五", "13811110003", "0"));
		String ld2 = load(this, sender, receiver, waybill(this, sender, "赵六", "13811110004", "0"));
		signIn(receiver, "3", 0, "到货物流");

		Activity a = open(DeliveryConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		rows(this, list, 3);
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner_load_number);
		assertEquals(2, spinner.getCount());
		assertEquals(ld, ((JSONObject) spinner.getSelectedItem()).getString("ld_bill_no"));
		assertEquals("收货：李四", row(list, 1).receiver.getText().toString());
		assertEquals("电话：13811110002", row(list, 1).receiverPhone.getText().toString());
		spinner.setSelection(1);
		rows(this, list, 1);
		assertEquals("收货：赵六", row(list, 0).receiver.getText().toString());
		spinner.setSelection(0);
		rows(this, list, 3);

		// Nothing ticked: the code asks for a waybill first.
		a.findViewById(R.id.btn_good_arrival).performClick();
		assertEquals("请至少选择一条运单", ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		a.findViewById(R.id.btn_good_arrival).performClick();
		confirmDialog(this, "您确定要进行正常到货确认吗？");
		confirmDialog(this, "到货确认成功");
		assertTrue(a.isFinishing());

		// The arrived waybills are kept on the phone, with the consignee's phone, for notices.
		List<Map<String, String>> kept = new ABillDB(a).query(ABillDB.TYPE_UNSEND);
		assertEquals(2, kept.size());
		for (Map<String, String> m : kept) {
			assertEquals(m.get("TYDH").equals(w1) ? "张三13811110001" : "李四13811110002", m.get("SHR") + m.get("SHRDH"));
		}
		assertEquals("4", bill(this, receiver, w2).getString("w_status"));
		assertEquals("3", bill(this, receiver, w2).getString("w_arrival_status"));
		assertEquals(ld2, call("ZCDCX", new JSONObject().put("u_account", receiver)).getJSONArray("res_params")
				.getJSONObject(1).getString("ld_bill_no"));
	}

	@Test
	public void job27_textConsigneesOfArrivedWaybillsAndResend() throws Exception {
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
		Button send = (Button) a.findViewById(0);
		assertEquals("发送", send.getText().toString());
		assertEquals(3, list.getAdapter().getCount());
		send.performClick();
		assertEquals("请至少选择一条单据", ShadowToast.getTextOfLatestToast());

		list.setItemChecked(1, true);
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(1);
		send.performClick();
		confirmDialog(this, "短信发送成功");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(row.get("SHRDH"), sms.getDestinationAddress());
		assertEquals("尊敬的" + row.get("SHR") + "，您有到货（单号：" + row.get("TYDH") + "），请尽快提货，谢谢。", sms.getText());
		assertEquals(2, list.getAdapter().getCount());

		// The sent tab resends, and the phone's table counts the notices.
		((TabHost) a.findViewById(R.id.th_tabhost)).setCurrentTab(1);
		assertEquals("重发", send.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		a.findViewById(R.id.btn_select_all).performClick();
		send.performClick();
		confirmDialog(this, "短信发送成功");
		assertEquals(row.get("SHRDH"), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		List<Map<String, String>> sent = bills.query(ABillDB.TYPE_SENT);
		assertEquals(1, sent.size());
		assertEquals("2", sent.get(0).get("TZCS"));
	}

	@Test
	public void job28_confirmPickUpWithReceiptPrintOrRefusal() throws Exception {
		String sender = register(this);
		String receiver = register(this);
		String w1 = waybill(this, sender, "张三", "13811110001", "300");
		String w2 = waybill(this, sender, "李四", "13811110002", "0");
		String w3 = waybill(this, sender, "王五", "13811110003", "0");
		arrive(this, receiver, load(this, sender, receiver, w1, w2, w3), "4", "3", w1, w2, w3);
		signIn(receiver, "3", 0, "到货物流");
		final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		new Thread() {
			@Override
			public void run() {
				try {
					Socket s = printer.accept();
					InputStream in = s.getInputStream();
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) > 0; ) {
						printed.write(b, 0, n);
					}
					s.close();
				} catch (Exception e) {
					// the test fails on what was printed
				}
			}
		}.start();
		PrintSettings ps = new PrintSettings(context());
		ps.set("127.0.0.1", printer.getLocalPort());
		ps.save();

		final Activity a = open(PickOrReturnConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		a.findViewById(R.id.btn_search).performClick();
		rows(this, list, 3);
		assertEquals("收货：张三", row(list, 0).receiver.getText().toString());
		assertEquals("代收货款：300", row(list, 0).receiverPhone.getText().toString());

		// The damage button needs exactly one waybill; with one it opens the claim screen.
		a.findViewById(R.id.btn_confirm_damage).performClick();
		assertEquals("请选择一项运单进行货损处理", ShadowToast.getTextOfLatestToast());
		list.setItemChecked(0, true);
		a.findViewById(R.id.btn_confirm_damage).performClick();
		Intent claim = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodReturnFromReceiver.class.getName(), claim.getComponent().getClassName());
		assertEquals(w1, claim.getStringExtra("w_bill_no"));
		assertEquals("1", claim.getStringExtra("good_status"));
		assertEquals("300", claim.getStringExtra("extra"));

		// One waybill picked up: its receipt is printed.
		a.findViewById(R.id.btn_confirm_pick).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof PrintDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
		Dialog print = ShadowDialog.getLatestDialog();
		assertEquals(w1, ((TextView) print.findViewById(R.id.tv_bill_no)).getText().toString());
		print.findViewById(R.id.btn_print).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
		printer.close();
		assertTrue(new String(printed.toByteArray(), "GB18030").contains("收货人：张三"));
		assertEquals("5", bill(this, receiver, w1).getString("w_status"));

		// One found by its number (13 digits) and refused.
		Activity b = open(PickOrReturnConfirmActivity.class);
		ListView list2 = (ListView) b.findViewById(R.id.lv_listview);
		type(b, R.id.et_load_number, w2.replace("-", ""));
		b.findViewById(R.id.btn_search).performClick();
		rows(this, list2, 1);
		b.findViewById(R.id.btn_select_all).performClick();
		b.findViewById(R.id.btn_confirm_return).performClick();
		confirmDialog(this, "操作成功！");
		assertTrue(b.isFinishing());
		assertEquals("6", bill(this, receiver, w2).getString("w_status"));
	}

	@Test
	public void confirmedWaybillsAreNotOfferedAgainAndTransfersStayOffThePhone() throws Exception {
		String sender = register(this);
		String receiver = register(this);
		String w1 = waybill(this, sender, "张三", "13811110001", "0");
		String w2 = waybill(this, sender, "李四", "13811110002", "0");
		String w3 = waybill(this, sender, "王五", "13811110003", "0");
		String ld = load(this, sender, receiver, w1, w2, w3);
		JSONObject mine = new JSONObject().put("u_account", receiver).put("ld_bill_no", ld).put("w_bill_no", "");
		// Only the arrival account finds the load bill.
		assertEquals(0, call("ZCDCX", new JSONObject().put("u_account", register(this))).getJSONArray("res_params").length());
		assertEquals("0", call("DHCX", new JSONObject(mine.toString()).put("u_account", sender)).getString("res_code"));
		assertEquals("1", arrive(this, receiver, ld, "4", "3", w1).getString("res_code"));
		assertEquals("0", arrive(this, receiver, ld, "4", "3", w1).getString("res_code"));
		signIn(receiver, "3", 0, "到货物流");

		// w1 is no longer offered; w2 is lost, then w3 handed on in transfer.
		confirmFirstRow(R.id.btn_good_damaged, "您确定要进行货丢确认吗？", 2);
		confirmFirstRow(R.id.btn_good_agency, "您确定要进行中转确认吗？", 1);
		List<Map<String, String>> kept = new ABillDB(context()).query(ABillDB.TYPE_UNSEND);
		assertEquals(1, kept.size());
		assertEquals(w2, kept.get(0).get("TYDH"));
		assertEquals("2", bill(this, receiver, w2).getString("w_arrival_status"));
		assertEquals(0, call("ZCDCX", mine).getJSONArray("res_params").length());
		assertEquals(w3, call("ZCCX", mine).getJSONArray("res_params").getJSONObject(0).getString("w_bill_no"));

		// Awaiting pick-up: the arrived two, each confirmed once.
		assertEquals(2, call("TTHCX", mine).getJSONArray("res_params").length());
		assertEquals("1", take(this, receiver, "5", w1).getString("res_code"));
		assertEquals("0", take(this, receiver, "6", w1).getString("res_code"));
		JSONArray waiting = call("TTHCX", mine).getJSONArray("res_params");
		assertEquals(1, waiting.length());
		assertEquals(w2, waiting.getJSONObject(0).getString("w_bill_no"));
	}

	/** Opens the arrival screen, waits for its rows, ticks the first and confirms with the button. */
	private void confirmFirstRow(int button, String question, int rows) throws Exception {
		Activity a = open(DeliveryConfirmActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_listview);
		rows(this, list, rows);
		list.setItemChecked(0, true);
		a.findViewById(button).performClick();
		confirmDialog(this, question);
		confirmDialog(this, "到货确认成功");
	}
}
