package droid.juning.li.transport;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Records made with the app's own request JSON, and the finance tab's ways in, for the finance jobs. */
public abstract class FinanceTestBase extends AppTestBase {

	/** A waybill of one good (YDLR as BillRecordingActivity sends it) shipped at time; its number. */
	protected String waybill(String acc, int pay, String freight, String cod, String fee, String shipperPhone,
			String time) throws Exception {
		return waybill(waybillRequest(acc).put("w_shipments_time", time).put("w_shipper_phone", shipperPhone)
				.put("w_transport_cost", freight).put("w_total_cost", freight).put("w_payment_type", pay)
				.put("w_agency_cost", cod).put("w_service_cost", fee));
	}

	/** Arrival at acc (DHQR "4"/"3"), then pick-up (TTHQR "5") of the same waybills. */
	protected void arriveAndPick(String acc, String ld, String... bills) throws Exception {
		ok(arrive(acc, ld, "4", "3", bills));
		ok(take(acc, "5", bills));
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

	/** Now moved by n of the Calendar field, as yyyyMMddHHmmss. */
	protected static String time(int field, int n) {
		Calendar c = Calendar.getInstance();
		c.add(field, n);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
	}

	/** Opens the main menu's finance tab and taps the tile titled title; the screen it starts. */
	protected <T extends Activity> T openTile(Class<T> screen, int title) throws Exception {
		MainActivity main = open(MainActivity.class);
		GridView grid = menu(main, 2);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (main.getString(title).equals(text(row(grid, i), R.id.tv_grid_title))) {
				return start(screen, tapTile(main, grid, i));
			}
		}
		throw new AssertionError("no tile " + main.getString(title));
	}

	/** The confirm button a screen adds to its ll_buttons. */
	protected static View settleButton(Activity s) {
		LinearLayout ll = (LinearLayout) s.findViewById(R.id.ll_buttons);
		return ll.getChildAt(ll.getChildCount() - 1);
	}
}
