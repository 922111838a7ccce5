/*
 * Exercises the waybill recording form, its print dialog and the waybill details screen against
 * the test server. fillWaybill fills the form for one good with the caller's fees, and submit
 * waits for the PrintDialog that appears once the server returns a number. The tests then read
 * that number and check the server store, the client database on the device, the text a Printer
 * captures, or toasts. One test points the print settings at a closed local port to drive the
 * print failure path.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.print.PrintDialog;
import droid.juning.li.transport.print.PrintSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/** Goods tab: record, print and view a waybill (jobs 17-19, issue 5). */
public class GoodsJobsTest extends AppTestBase {

	/** Fills BillRecordingActivity's form with one good; the fees as given. */
	private BillRecordingActivity fillWaybill(String transport, String packing, String cod) {
		// Each call opens a fresh recording screen. The shipper and receiver phones set here are
		// the ones job17 later types to refill names and addresses.
		BillRecordingActivity a = open(BillRecordingActivity.class);
		enter(a, R.id.et_start_address, "北京");
		enter(a, R.id.et_end_address, "上海");
		enter(a, R.id.et_shipper, "张三");
		enter(a, R.id.et_shipper_telephone, "13911110000");
		enter(a, R.id.et_shipper_address, "北京路8号");
		enter(a, R.id.et_receiver, "李四");
		enter(a, R.id.et_receiver_telephone, "13822220000");
		enter(a, R.id.et_receiver_address, "上海路9号");
		// The good fields sit inside the included first-good layout, so they are looked up through
		// it.
		EditText name = (EditText) a.findViewById(R.id.include_good_one).findViewById(R.id.et_good_name);
		name.setText("电视机");
		((EditText) a.findViewById(R.id.include_good_one).findViewById(R.id.et_good_quantity)).setText("2");
		enter(a, R.id.et_fee_transport, transport);
		enter(a, R.id.et_fee_package, packing);
		enter(a, R.id.et_money_amount, cod);
		enter(a, R.id.et_shipper_bank, "工商银行");
		return a;
	}

	/** Submits the form and waits for the PrintDialog the server's number opens. */
	private PrintDialog submit(BillRecordingActivity a) throws Exception {
		// Submission is asynchronous, and the dialog appears only after the server answers with a
		// number.
		a.findViewById(R.id.btn_additional).performClick();
		waitDialog(PrintDialog.class);
		return (PrintDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void job17_recordWaybillSavesClientsAndRefillsThemByPhone() throws Exception {
		String acc = signInNew("顺达物流");
		BillRecordingActivity a = fillWaybill("100", "5", "500");
		// Adds the second good block; its fields are then reached through ll_good_two.
		a.findViewById(R.id.btn_add_remove_good_two).performClick();
		((EditText) a.findViewById(R.id.ll_good_two).findViewById(R.id.et_good_name)).setText("冰箱");
		((Spinner) a.findViewById(R.id.spinner_pay_method)).setSelection(1);
		((Spinner) a.findViewById(R.id.spinner_cod_method)).setSelection(1);
		enter(a, R.id.et_fee_other, "3");
		enter(a, R.id.et_payee, "张三");
		// The sum is transport 100 + packing 5 + other 3 = 108.00; the COD of 500 is not part of
		// it.
		assertEquals("108.00", ((EditText) a.findViewById(R.id.et_fee_sumup)).getText().toString());

		PrintDialog d = submit(a);
		String no = ((TextView) d.findViewById(R.id.tv_bill_no)).getText().toString();
		// The first waybill of a fresh account is numbered with the account, the two-digit year,
		// then a six-digit counter starting at 000001.
		assertEquals(acc + "-" + new SimpleDateFormat("yy").format(new Date()) + "-000001", no);
		JSONObject w = server.store.waybills.get(no);
		// Spinner position 1 is sent as "2" for both the payment type and the COD type.
		assertEquals("2", w.getString("w_payment_type"));
		assertEquals("2", w.getString("w_agency_type"));
		assertEquals("500", w.getString("w_agency_cost"));
		assertEquals("冰箱", w.getJSONArray("w_goods_info").getJSONObject(1).getString("w_goods_name"));
		assertEquals("1", w.getString("w_status"));
		// Cancelling the print dialog finishes the recording screen.
		d.findViewById(R.id.btn_cancel).performClick();
		assertTrue(a.isFinishing());

		// Both clients are on the phone under the server's ids; a new waybill fills them in by phone.
		Map<String, String> consignee = new ClientDB(a).queryByPhoneNumber(acc, "2", "13822220000");
		assertEquals("李四", consignee.get("c_name"));
		// The local consignee's c_id must equal the id the server stored for this account's type
		// "2" client.
		for (JSONObject c : server.store.clients) {
			if (acc.equals(c.getString("u_account")) && "2".equals(c.getString("c_type"))) {
				assertEquals(c.getString("c_id"), consignee.get("c_id"));
			}
		}
		// A second screen starts with the previous route, and typing both phones fills names,
		// addresses and bank from the saved clients.
		BillRecordingActivity b = open(BillRecordingActivity.class);
		assertEquals("北京", ((EditText) b.findViewById(R.id.et_start_address)).getText().toString());
		assertEquals("上海", ((EditText) b.findViewById(R.id.et_end_address)).getText().toString());
		enter(b, R.id.et_shipper_telephone, "13911110000");
		enter(b, R.id.et_receiver_telephone, "13822220000");
		enter(b, R.id.et_fee_transport, "");
		assertEquals("张三", ((EditText) b.findViewById(R.id.et_shipper)).getText().toString());
		assertEquals("北京路8号", ((EditText) b.findViewById(R.id.et_shipper_address)).getText().toString());
		assertEquals("工商银行", ((EditText) b.findViewById(R.id.et_shipper_bank)).getText().toString());
		assertEquals("李四", ((EditText) b.findViewById(R.id.et_receiver)).getText().toString());
		assertEquals("上海路9号", ((EditText) b.findViewById(R.id.et_receiver_address)).getText().toString());
	}

	@Test
	public void job18_printWaybillCopiesToThePrinterOfPrintSettings() throws Exception {
		signInNew("顺达物流");
		BillRecordingActivity a = fillWaybill("100", "", "500");
		// The Printer is created before submitting so that it receives what the dialog prints.
		Printer printer = new Printer(a);
		PrintDialog d = submit(a);
		String no = ((TextView) d.findViewById(R.id.tv_bill_no)).getText().toString();
		EditText count = (EditText) d.findViewById(R.id.et_print_count);
		assertEquals("1", count.getText().toString());
		// A count of 2 prints two copies, so the bill number and the sequence checked below each
		// appear exactly twice.
		count.setText("2");
		d.findViewById(R.id.btn_print).performClick();
		waitFinishing(a);
		String text = printer.text();
		assertEquals(2, text.split(no, -1).length - 1);
		assertEquals(2, text.split("\u001dV", -1).length - 1);
		for (String s : new String[] {"顺达物流", "货物托（配）运单", "出发站：北京", "张三", "13911110000", "上海路9号",
				"电视机", "运费：100", "付款方式：现付", "代收货款：500", "代收方式：提付货款", "银行：工商银行"}) {
			assertTrue(s, text.contains(s));
		}
		// The chosen count of 2 is saved in PrintSettings.
		assertEquals(2, new PrintSettings(a).getCount());
	}

	@Test
	public void job19_waybillDetailsFromRowArrowAndReprint() throws Exception {
		signInNew("顺达物流");
		PrintDialog d = submit(fillWaybill("100", "5", "0"));
		String no = ((TextView) d.findViewById(R.id.tv_bill_no)).getText().toString();
		d.findViewById(R.id.btn_cancel).performClick();

		LoadAndDeliverActivity l = open(LoadAndDeliverActivity.class);
		idle();
		((EditText) l.findViewById(R.id.et_bill_no)).setText(no.substring(no.length() - 6));
		l.findViewById(R.id.ib_search).performClick();
		ListView list = (ListView) l.findViewById(R.id.lv_listview);
		waitCount(list, 1);
		// The row's more arrow starts the details screen with w_bill_no as an extra; the test
		// starts that intent by hand.
		holder(list, 0).more.performClick();
		Intent intent = shadowOf(l).getNextStartedActivity();
		assertEquals(no, intent.getStringExtra("w_bill_no"));

		BillInfoActivity b = start(BillInfoActivity.class, intent);
		TextView info = (TextView) b.findViewById(R.id.tv_bill_info);
		waitFilled(info);
		for (String s : new String[] {"运单号：" + no, "单据状态：运单录入", "始发站：北京", "托运人：张三",
				"收货人电话：13822220000", "费用合计：105.00", "付款方式：现付", "名称：电视机"}) {
			assertTrue(s, info.getText().toString().contains(s));
		}

		Printer printer = new Printer(b);
		b.findViewById(R.id.btn_additional).performClick();
		PrintDialog reprint = (PrintDialog) ShadowDialog.getLatestDialog();
		assertEquals(no, ((TextView) reprint.findViewById(R.id.tv_bill_no)).getText().toString());
		// Reprinting from the details screen prints the number but, unlike the recording screen,
		// does not finish it.
		reprint.findViewById(R.id.btn_print).performClick();
		assertTrue(printer.text().contains("托运单号：" + no));
		assertFalse(b.isFinishing());
	}

	@Test
	public void billNumbersExpandFromTheShortFormsTyped() throws Exception {
		String acc = signInNew("顺达物流");
		BillRecordingActivity a = fillWaybill("10", "", "");
		String no = ((TextView) submit(a).findViewById(R.id.tv_bill_no)).getText().toString();
		// Six digits expand to this account and year; the dash-free full form and the full form
		// itself map to the same number.
		assertEquals(no, a.getFormattedBillNo("000001"));
		assertEquals(no, a.getFormattedBillNo(no.replace("-", "")));
		// An account followed by five digits only gains a dash, and a seven-digit input is
		// returned as typed.
		assertEquals(acc + "-00001", a.getFormattedBillNo(acc + "00001"));
		assertEquals("1234567", a.getFormattedBillNo("1234567"));
		assertEquals(no, a.getFormattedBillNo(no));
	}

	@Test
	public void unreachablePrinterGivesTheFailureMessage() throws Exception {
		signInNew("顺达物流");
		// Binding port 0 takes a free port; closing it after the settings are saved leaves a local
		// address that refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final BillRecordingActivity a = fillWaybill("100", "", "");
		PrintSettings ps = new PrintSettings(a);
		ps.set("127.0.0.1", closed.getLocalPort());
		ps.save();
		closed.close();
		PrintDialog d = submit(a);
		String no = ((TextView) d.findViewById(R.id.tv_bill_no)).getText().toString();
		d.findViewById(R.id.btn_print).performClick();
		// After the failure alert the recording screen stays open until the alert's positive
		// button is pressed.
		AlertDialog failed = failure();
		assertFalse(a.isFinishing());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());

		// A reprint from the details screen fails the same way and leaves the details open.
		BillInfoActivity b = Robolectric.buildActivity(BillInfoActivity.class,
				new Intent().putExtra("w_bill_no", no)).setup().get();
		waitFilled((TextView) b.findViewById(R.id.tv_bill_info));
		b.findViewById(R.id.btn_additional).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_print).performClick();
		failure().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(b.isFinishing());
	}

	/**
	 * Waits for the print failure alert, then checks that no progress dialog is still showing
	 * behind it.
	 */
	private AlertDialog failure() throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && "打印出错，请重试！".equals(shadowOf((AlertDialog) d).getMessage());
			}
		});
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void blankFeesAreRefusedOrSentAsZero() throws Exception {
		String acc = signInNew("顺达物流");
		BillRecordingActivity a = fillWaybill("", "", "");
		a.findViewById(R.id.btn_additional).performClick();
		// A blank freight is refused first, before the address check.
		assertEquals("运费不能为空！", ShadowToast.getTextOfLatestToast());
		// An address of a single space counts as blank.
		enter(a, R.id.et_end_address, " ");
		enter(a, R.id.et_fee_transport, "5");
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals(a.getString(R.string.end_address) + "不能为空！", ShadowToast.getTextOfLatestToast());
		// Neither refused submission stored a waybill under this account.
		for (String no : server.store.waybills.keySet()) {
			assertFalse(no.startsWith(acc + "-"));
		}

		enter(a, R.id.et_end_address, "上海");
		String no = ((TextView) submit(a).findViewById(R.id.tv_bill_no)).getText().toString();
		JSONObject w = server.store.waybills.get(no);
		// Blank optional fees are sent as "0", and a freight of 5 is stored with the total
		// "05.00".
		for (String k : new String[] {"w_packing_cost", "w_transit_cost", "w_other_cost", "w_insurance_cost",
				"w_agency_insurance_cost", "w_agency_cost", "w_service_cost"}) {
			assertEquals(k, "0", w.getString(k));
		}
		assertEquals("05.00", w.getString("w_total_cost"));
	}
}
