package droid.juning.li.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** Records made with the app's own request JSON, and the finance tab's ways in, for the finance jobs. */
public abstract class FinanceTestBase extends AppTestBase {

	/** A new company account (YHZC as RegisterActivity sends it). */
	protected String register(String company) throws Exception {
		JSONObject r = call("YHZC", new JSONObject().put("company", company).put("address", "北京")
				.put("linkMan", "张三").put("linkPhone", "13900000000").put("source", "wx"));
		return r.getJSONObject("res_params").getString("u_account");
	}

	protected static JSONObject std(String acc) throws Exception {
		return new JSONObject().put("u_account", acc).put("u_user_type", "3");
	}

	/** A waybill of one good (YDLR as BillRecordingActivity sends it) shipped at time; its number. */
	protected String waybill(String acc, int pay, String freight, String cod, String fee, String shipperPhone,
			String time) throws Exception {
		JSONObject good = new JSONObject().put("w_goods_name", "布匹").put("w_goods_quantity", "3")
				.put("w_goods_packing", "箱").put("w_goods_weight", "10").put("w_goods_cubage", "1").put("w_goods_type", "");
		JSONObject p = std(acc).put("w_type", "1").put("w_start_station", "北京").put("w_arrival_station", "上海")
				.put("w_shipments_time", time).put("w_shipper", "李四").put("w_shipper_address", "北京")
				.put("w_shipper_phone", shipperPhone).put("w_consignee", "王五").put("w_consignee_address", "上海")
				.put("w_consignee_phone", "13700000000").put("w_goods_info", new JSONArray().put(good))
				.put("w_take_type", "").put("w_delivery_type", "").put("w_transport_cost", freight)
				.put("w_packing_cost", "0").put("w_transit_cost", "0").put("w_other_cost", "0")
				.put("w_insurance_cost", "0").put("w_agency_insurance_cost", "0").put("w_total_cost", freight)
				.put("w_payment_type", pay).put("w_agency_cost", cod).put("w_capital_cost", "").put("w_service_cost", fee)
				.put("w_agency_type", "1").put("w_shipper_bank", "").put("w_payee", "").put("w_shipper_bank_account", "")
				.put("w_arrival_status", "0").put("w_remarks", "");
		return call("YDLR", p).getJSONObject("res_params").getString("w_bill_no");
	}

	/** A load bill from acc to the arrival account (ZCFH as NewLoadBillFragment sends it); its number. */
	protected String load(String acc, String to, String oil, String... bills) throws Exception {
		JSONObject p = std(acc).put("w_bill_no", new JSONArray(bills)).put("ld_start_station", "北京")
				.put("ld_arrival_station", "上海").put("ld_arrival_account", to).put("ld_plate_number", "京A12345")
				.put("ld_driver_name", "赵六").put("ld_driver_phone", "13600000000").put("ld_oil_cost", oil)
				.put("ld_loading_cost", "0").put("ld_transport_cost", "0").put("ld_toll", "0").put("ld_remarks", "");
		return call("ZCFH", p).getJSONObject("res_params").getString("ld_bill_no");
	}

	/** Arrival at acc (DHQR "4"/"3"), then pick-up (TTHQR "5") of the same waybills. */
	protected void arriveAndPick(String acc, String ld, String... bills) throws Exception {
		JSONArray arrived = new JSONArray(), picked = new JSONArray();
		for (String no : bills) {
			arrived.put(new JSONObject().put("w_bill_no", no).put("w_status", "4").put("w_arrival_status", "3"));
			picked.put(new JSONObject().put("w_bill_no", no).put("w_status", "5"));
		}
		ok(call("DHQR", std(acc).put("ld_bill_no", ld).put("waybill_info", arrived)));
		ok(call("TTHQR", std(acc).put("waybill_info", picked)));
	}

	/** acc asks 5 a waybill (cost 10, balance 290) for the load bill (WDJSFQQR as RequestSettleActivity sends it). */
	protected JSONObject launch(String acc, String ld) throws Exception {
		return call("WDJSFQQR", std(acc).put("ld_bill_no", ld).put("ld_settlement_mode", "1").put("ld_settlement_rule", "5")
				.put("ld_settlement_cost", "10").put("ld_after_settlement", "290"));
	}

	/** acc answers a launched settlement (DFWDQR, "1" agree or "0" disagree). */
	protected JSONObject answer(String acc, String ld, String agree) throws Exception {
		return call("DFWDQR", std(acc).put("ld_bill_no", ld).put("ld_is_confirm_settlement", agree));
	}

	/** A non-operating item (YYWSZXZ as NewFinancialItemActivity sends it). */
	protected void item(String acc, String type, String name, String amount) throws Exception {
		JSONObject ie = new JSONObject().put("ie_name", name).put("ie_type", type).put("ie_amount", amount)
				.put("ie_operator", "张三").put("ie_remarks", "");
		ok(call("YYWSZXZ", std(acc).put("ie_info", new JSONArray().put(ie))));
	}

	protected static JSONObject ok(JSONObject r) throws Exception {
		if (!"1".equals(r.getString("res_code"))) {
			throw new AssertionError(r.toString());
		}
		return r;
	}

	/** Now moved by n of the Calendar field, as yyyyMMddHHmmss. */
	protected static String time(int field, int n) {
		Calendar c = Calendar.getInstance();
		c.add(field, n);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
	}

	/** Signs in, opens the main menu's finance tab and taps the tile titled title; the screen it starts. */
	protected <T extends Activity> T openTile(Class<T> screen, int title) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.th_system)).setCurrentTabByTag("tab_finance");
		idle();
		GridView grid = (GridView) find(main.getWindow().getDecorView(), GridView.class);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (main.getString(title).equals(((TextView) tile.findViewById(R.id.tv_grid_title)).getText().toString())) {
				grid.performItemClick(tile, i, 0);
				return start(screen, shadowOf(main).getNextStartedActivity());
			}
		}
		throw new AssertionError("no tile " + main.getString(title));
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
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

	/** Row position of a list as it shows it. */
	protected static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the app's date picker by a click on v, moves it by the given days (or months), and confirms. */
	protected void pickDate(View v, int downs, int button) {
		v.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < downs; i++) {
			d.findViewById(button).performClick();
		}
		d.findViewById(R.id.btn_confirm).performClick();
	}

	protected void waitToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected void waitDialog(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});
	}

	/** The confirm button a screen adds to its ll_buttons. */
	protected static View settleButton(Activity s) {
		LinearLayout ll = (LinearLayout) s.findViewById(R.id.ll_buttons);
		return ll.getChildAt(ll.getChildCount() - 1);
	}

	/** The list of a screen, once it shows n rows. */
	protected ListView list(Activity s, int id, int n) throws Exception {
		ListView list = (ListView) s.findViewById(id);
		waitCount(list, n);
		return list;
	}

	protected void waitCount(final AdapterView<?> list, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}
}
