package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import backend.StandInServer;

import droid.juning.li.transport.print.PrintSettings;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in backend and lets tests wait for AsyncT results on the main looper; records made with
 * the app's own request JSON, and the ways tests open, fill and read the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class})
public abstract class AppTestBase {

	/**
	 * The platform's TabHost in place of Robolectric's legacy shadow, which calls the tab listener
	 * even when the current tab is selected again (the screens select their first tab that way).
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores the signed-in user as LoginActivity stores it. */
	protected void signIn(String username, String usertype, int node, String company) {
		context().getSharedPreferences(context().getPackageName(), 0).edit()
				.putString("username", username).putString("usertype", usertype)
				.putInt("node", node).putString("company", company).commit();
		TransportApplication.getInstance().setUser(null);
	}

	/** Calls the backend directly, as the app's request JSON does. */
	protected JSONObject call(String method, Object params) throws Exception {
		return server.handle(new JSONObject().put("method", method).put("req_params", params));
	}

	/** Idles the main looper until the condition holds (background requests included), at most 10 s. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Records on the stand-in, as the screens send them.

	protected static JSONObject std(String acc) throws Exception {
		return new JSONObject().put("u_account", acc).put("u_user_type", "3");
	}

	protected static JSONObject ok(JSONObject r) throws Exception {
		if (!"1".equals(r.getString("res_code"))) {
			throw new AssertionError(r.toString());
		}
		return r;
	}

	/** A new company account (YHZC as RegisterActivity sends it): {u_account, u_password}. */
	protected JSONObject account(String company) throws Exception {
		return call("YHZC", new JSONObject().put("company", company).put("address", "北京朝阳")
				.put("linkMan", "张三").put("linkPhone", "13800000000").put("source", "wx"))
				.getJSONObject("res_params");
	}

	/** A new company account; its name. */
	protected String register(String company) throws Exception {
		return account(company).getString("u_account");
	}

	/** Signs in as a newly registered company; its account name. */
	protected String signInNew(String company) throws Exception {
		String acc = register(company);
		signIn(acc, "3", 0, company);
		return acc;
	}

	/** A waybill of one good from 北京 to 上海 (YDLR as BillRecordingActivity sends it); callers put what differs. */
	protected static JSONObject waybillRequest(String acc) throws Exception {
		JSONObject good = new JSONObject().put("w_goods_name", "布匹").put("w_goods_quantity", "3")
				.put("w_goods_packing", "箱").put("w_goods_weight", "10").put("w_goods_cubage", "1").put("w_goods_type", "");
		return std(acc).put("w_type", "1").put("w_start_station", "北京").put("w_arrival_station", "上海")
				.put("w_shipments_time", "20240301080000").put("w_shipper", "李四").put("w_shipper_address", "北京")
				.put("w_shipper_phone", "13700000000").put("w_consignee", "王五").put("w_consignee_address", "上海")
				.put("w_consignee_phone", "13700000000").put("w_goods_info", new JSONArray().put(good))
				.put("w_take_type", "").put("w_delivery_type", "").put("w_transport_cost", "50")
				.put("w_packing_cost", "0").put("w_transit_cost", "0").put("w_other_cost", "0")
				.put("w_insurance_cost", "0").put("w_agency_insurance_cost", "0").put("w_total_cost", "50.00")
				.put("w_payment_type", 1).put("w_agency_cost", "0").put("w_capital_cost", "").put("w_service_cost", "0")
				.put("w_agency_type", "1").put("w_shipper_bank", "").put("w_payee", "").put("w_shipper_bank_account", "")
				.put("w_arrival_status", "0").put("w_remarks", "");
	}

	/** Records the waybill; its number. */
	protected String waybill(JSONObject request) throws Exception {
		return call("YDLR", request).getJSONObject("res_params").getString("w_bill_no");
	}

	/** A 到付 waybill to the consignee, with the COD; its number. */
	protected String waybill(String acc, String consignee, String phone, String cod) throws Exception {
		return waybill(waybillRequest(acc).put("w_consignee", consignee).put("w_consignee_phone", phone)
				.put("w_agency_cost", cod).put("w_payment_type", 2));
	}

	/** A load bill of the waybills from acc to the arrival account (ZCFH as NewLoadBillFragment sends it); callers put what differs. */
	protected static JSONObject loadRequest(String acc, String to, String... bills) throws Exception {
		return std(acc).put("w_bill_no", new JSONArray(bills)).put("ld_start_station", "北京")
				.put("ld_arrival_station", "上海").put("ld_arrival_account", to).put("ld_plate_number", "京A12345")
				.put("ld_driver_name", "赵六").put("ld_driver_phone", "13600000000").put("ld_oil_cost", "0")
				.put("ld_loading_cost", "0").put("ld_transport_cost", "0").put("ld_toll", "0").put("ld_remarks", "");
	}

	/** Makes the bill (ZCFH a load bill, ZCPH a peihuo bill); its number. */
	protected String load(String method, JSONObject request) throws Exception {
		return call(method, request).getJSONObject("res_params").getString("ld_bill_no");
	}

	/** A load bill with the oil cost; its number. */
	protected String load(String acc, String to, String oil, String... bills) throws Exception {
		return load("ZCFH", loadRequest(acc, to, bills).put("ld_oil_cost", oil));
	}

	/** Confirms waybills of a load bill at its arrival account as DeliveryConfirmActivity sends DHQR. */
	protected JSONObject arrive(String acc, String ld, String status, String arrival, String... bills) throws Exception {
		JSONArray info = new JSONArray();
		for (String b : bills) {
			info.put(new JSONObject().put("w_bill_no", b).put("w_status", status).put("w_arrival_status", arrival));
		}
		return call("DHQR", std(acc).put("ld_bill_no", ld).put("waybill_info", info));
	}

	/** Picks up (5) or refuses (6) arrived waybills as PickOrReturnConfirmActivity sends TTHQR. */
	protected JSONObject take(String acc, String status, String... bills) throws Exception {
		JSONArray info = new JSONArray();
		for (String b : bills) {
			info.put(new JSONObject().put("w_bill_no", b).put("w_status", status));
		}
		return call("TTHQR", std(acc).put("waybill_info", info));
	}

	/** The server's waybill as the account sees it (YDXQ). */
	protected JSONObject bill(String acc, String no) throws Exception {
		return call("YDXQ", new JSONObject().put("u_account", acc).put("w_bill_no", no)).getJSONObject("res_params");
	}

	/** A non-operating item (YYWSZXZ as NewFinancialItemActivity sends it). */
	protected void item(String acc, String type, String name, String amount) throws Exception {
		JSONObject ie = new JSONObject().put("ie_name", name).put("ie_type", type).put("ie_amount", amount)
				.put("ie_operator", "张三").put("ie_remarks", "");
		ok(call("YYWSZXZ", std(acc).put("ie_info", new JSONArray().put(ie))));
	}

	// Screens.

	protected static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Starts the screen of an intent, which must name it. */
	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen an activity started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		return start(screen, shadowOf(from).getNextStartedActivity());
	}

	/** Shows a tab of MainActivity and answers its tile grid. */
	protected static GridView menu(MainActivity main, int tab) {
		TabHost host = (TabHost) main.findViewById(R.id.th_system);
		host.getTabWidget().getChildTabViewAt(tab).performClick();
		idle();
		return (GridView) find(main.findViewById(R.id.fl_fragment_container), GridView.class);
	}

	/** Taps a tile as the user does and answers the intent it started (or null). */
	protected static Intent tapTile(MainActivity main, GridView grid, int position) {
		grid.performItemClick(row(grid, position), position, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	/** The first view of the type in the tree, or null. */
	protected static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types into a field after focusing it, as a user going through a form does (the forms act on focus changes). */
	protected static void enter(Activity a, int id, String text) {
		View field = a.findViewById(id);
		field.requestFocus();
		((TextView) field).setText(text);
	}

	/** Row position of a list as it shows it. */
	protected static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The views of a waybill row. */
	protected static WaybillItem.WaybillHolder holder(ListView list, int position) {
		return ((WaybillItem) row(list, position)).getViewHolder();
	}

	/** Opens the app's date picker by a click on v, moves it by the given days (or months), and confirms. */
	protected static void pickDate(View v, int downs, int button) {
		v.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < downs; i++) {
			d.findViewById(button).performClick();
		}
		d.findViewById(R.id.btn_confirm).performClick();
	}

	/** Presses the positive button of the latest alert. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// Waits.

	protected void waitToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for a shown alert with the message. */
	protected void waitDialog(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
			}
		});
	}

	/** Waits until the latest dialog is one of the type, shown. */
	protected void waitDialog(final Class<? extends Dialog> type) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** Waits for a shown alert with the message, then presses its positive button. */
	protected void confirmDialog(String message) throws Exception {
		waitDialog(message);
		confirm();
	}

	protected void waitFinishing(final Activity a) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits until the view shows some text. */
	protected void waitFilled(final TextView v) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return v.getText().length() > 0;
			}
		});
	}

	protected void waitCount(final AdapterView<?> list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Waits until no row of the list is ticked. */
	protected void waitUnchecked(final ListView list) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCheckedItemCount() == 0;
			}
		});
	}

	/** The list of a screen, once it shows n rows. */
	protected ListView list(Activity s, int id, int n) throws Exception {
		ListView list = (ListView) s.findViewById(id);
		waitCount(list, n);
		return list;
	}

	/** A printer on this machine, set in PrintSettings: records the bytes of a connection until closed. */
	static class Printer extends Thread {
		final ServerSocket socket;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Printer(Context c) throws Exception {
			socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			PrintSettings ps = new PrintSettings(c);
			ps.set("127.0.0.1", socket.getLocalPort());
			ps.save();
			start();
		}

		@Override
		public void run() {
			try {
				Socket s = socket.accept();
				InputStream in = s.getInputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) {
					bytes.write(b, 0, n);
				}
				s.close();
				socket.close();
			} catch (Exception e) {
				// the test reads what arrived
			}
		}

		/** The GB18030 text received, once the app has closed the connection. */
		String text() throws Exception {
			join(10000);
			return new String(bytes.toByteArray(), "GB18030");
		}
	}
}
