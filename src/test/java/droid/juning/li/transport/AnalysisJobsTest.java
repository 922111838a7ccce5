/*
 * Drives the statistics screens under Robolectric against the backend that AppTestBase starts,
 * with the records made by direct backend calls. today() builds the fixture most tests share, and
 * analysis() picks a date, searches and waits for both pages. Drill-downs are followed by clicking
 * list rows or the clickable amounts in the totals, then starting the activity each one launched.
 * The last test checks the period figures on the backend itself, without a screen.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Jobs 45-51: the statistics screens and the screens no menu starts. */
public class AnalysisJobsTest extends FinanceTestBase {

	/** Branch a: today 现付 50 and 到付 100 (COD 200, fee 5) loaded to b with oil 30, income 300, expense 80. */
	private String a, b, w1, w2, ld;

	/**
	 * Both waybills, the load bill and the two items are dated today. The user signed in is a,
	 * with user type 3 and node 0, so the screens query a's figures.
	 */
	private void today() throws Exception {
		a = register("甲物流");
		b = register("乙物流");
		w1 = waybill(a, 1, "50.00", "0", "0", "13800000001", time(Calendar.DATE, 0));
		w2 = waybill(a, 2, "100.00", "200", "5", "13800000001", time(Calendar.DATE, 0));
		ld = load(a, b, "30", w1, w2);
		// Type 1 counts as non-operating income and type 2 as expense, as the totals in job45
		// show.
		item(a, "1", "房租收入", "300");
		item(a, "2", "水电费", "80");
		signIn(a, "3", 0, "甲物流");
	}

	/** The row of the business statistics list whose text starts with label. */
	private static int rowOf(ListView list, String label) {
		// Rows are matched by prefix because each row reads label, colon, count; a missing label
		// fails the test with its name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(row(list, i)).startsWith(label)) {
				return i;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Taps the amount after label in a statistics text. */
	private static void tap(TextView tv, String label) {
		Spanned s = (Spanned) tv.getText();
		// Points at the first character after the label: "现付（收）：50元" gives index 6, the start of
		// "50". Every ClickableSpan covering that character is then clicked.
		int at = s.toString().indexOf(label) + label.length();
		for (ClickableSpan c : s.getSpans(at, at + 1, ClickableSpan.class)) {
			c.onClick(tv);
		}
	}

	/** Picks a date in the analysis screen and searches, until both pages show. */
	private void analysis(final AnalysisActivity s, int downs, int button) throws Exception {
		// Each of the downs presses of button moves the picker one step before confirming; zero
		// presses keeps its starting date.
		pickDate(s.findViewById(R.id.btn_select_date), downs, button);
		s.findViewById(R.id.ib_search).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The totals text and a count list of more than ten rows appear only when both
				// requests have answered.
				return text(s, R.id.tv_hj).startsWith("收入合计")
						&& ((ListView) find(s.findViewById(R.id.viewpager), ListView.class)).getAdapter().getCount() > 10;
			}
		});
	}

	@Test
	public void job45_dayStatisticsAndTheirDrillDowns() throws Exception {
		today();
		// Yesterday's waybill of 30 must stay out of today's figures, so the entry count stays at
		// 2.
		waybill(a, 1, "30.00", "0", "0", "13800000001", time(Calendar.DATE, -1));
		DayAnalysisActivity s = openTile(DayAnalysisActivity.class, R.string.analysis_by_day);
		// One step up from today is tomorrow, which the screen refuses.
		pickDate(s.findViewById(R.id.btn_select_date), 1, R.id.btn_up_day);
		waitToast("选择日期不能超过今天");
		analysis(s, 0, 0);
		ListView counts = (ListView) find(s.findViewById(R.id.viewpager), ListView.class);
		assertEquals("运单录入：2", text(row(counts, rowOf(counts, "运单录入"))));
		// Both of today's waybills are on the load bill, so none is left unloaded.
		assertEquals("未装车：0", text(row(counts, rowOf(counts, "未装车"))));
		int p = rowOf(counts, "装车单据");
		assertEquals("装车单据：1", text(row(counts, p)));
		counts.performItemClick(row(counts, p), p, 0);
		AnalysisLoadbillsActivity loads = next(s, AnalysisLoadbillsActivity.class);
		ListView l = list(loads, R.id.lv_listview, 1);
		assertEquals(ld, text(row(l, 0), R.id.tv_waybill));
		l.performItemClick(row(l, 0), 0, 0);
		AnalysisWaybillsActivity bills = next(loads, AnalysisWaybillsActivity.class);
		l = list(bills, R.id.lv_listview, 2);
		assertEquals("件数：3", text(row(l, 0), R.id.tv_receiver_phone));

		String shipper = text(s, R.id.tv_bddj);
		// The 100 到付 of w2 is not counted as received at the shipping branch.
		assertTrue(shipper, shipper.startsWith("现付（收）：50元\n到付（收）：0元"));
		assertTrue(shipper, shipper.contains("代收货款手续费（收）：5元"));
		assertEquals("营业外收入：300元\n营业外支出：80元", text(s, R.id.tv_yywsz));
		// Income is 50 现付 + 5 fee + 300 other = 355; expense is 30 oil + 80 other = 110; the
		// balance is 245.
		assertEquals("收入合计：355.0\n支出合计：110.0\n结余：245.0", text(s, R.id.tv_hj));
		// Each tapped amount opens the records behind it: only w1 for 现付, the 300 item for other
		// income, and the load bill to 上海 for oil.
		tap((TextView) s.findViewById(R.id.tv_bddj), "现付（收）：");
		bills = next(s, AnalysisWaybillsActivity.class);
		assertEquals(w1, text(row(list(bills, R.id.lv_listview, 1), 0), R.id.tv_waybill));
		tap((TextView) s.findViewById(R.id.tv_yywsz), "营业外收入：");
		AnalysisNonOpeartionActivity items = next(s, AnalysisNonOpeartionActivity.class);
		assertEquals("房租收入", text(row(list(items, R.id.lv_listview, 1), 0), R.id.tv_item_name));
		tap((TextView) s.findViewById(R.id.tv_cgzc), "加油费：");
		AnalysisFinanceLoadbillsActivity costs = next(s, AnalysisFinanceLoadbillsActivity.class);
		assertEquals("目的地：上海", text(row(list(costs, R.id.lv_listview, 1), 0), R.id.tv_receiver_phone));
	}

	@Test
	public void job46_monthStatisticsWithoutDrillDown() throws Exception {
		a = register("甲物流");
		// One waybill last month and one this month tell the two periods apart.
		waybill(a, 1, "40.00", "0", "0", "13800000001", time(Calendar.MONTH, -1));
		waybill(a, 1, "60.00", "0", "0", "13800000001", time(Calendar.MONTH, 0));
		signIn(a, "3", 0, "甲物流");
		MonthAnalysisActivity s = openTile(MonthAnalysisActivity.class, R.string.analysis_by_month);
		pickDate(s.findViewById(R.id.btn_select_date), 0, 0);
		// Confirming the picker unmoved is refused; one step down then selects last month, which
		// shows only its 40.
		waitToast("选择月分不能超过本月");
		analysis(s, 1, R.id.btn_down_month);
		ListView counts = (ListView) find(s.findViewById(R.id.viewpager), ListView.class);
		int p = rowOf(counts, "运单录入");
		assertEquals("运单录入：1", text(row(counts, p)));
		assertTrue(text(s, R.id.tv_bddj).startsWith("现付（收）：40元"));
		counts.performItemClick(row(counts, p), p, 0);
		tap((TextView) s.findViewById(R.id.tv_bddj), "现付（收）：");
		// Neither the count row nor the amount opens a screen on the month view.
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void job47_dailyCashFlowAndItsDetail() throws Exception {
		today();
		// Twelve more income items of 10 raise other income to 300 + 120 = 420 and give the detail
		// 13 rows, more than its first page of 10.
		for (int i = 0; i < 12; i++) {
			item(a, "1", "收入" + i, "10");
		}
		DailyWaterActivity s = open(DailyWaterActivity.class);
		ListView rows = list(s, R.id.lv_listview, 4);
		assertEquals("发货账目", text(row(rows, 0), R.id.tv_title));
		assertEquals("发货数量（单位：单）：2\n现付（单位：元）：50", text(row(rows, 0), R.id.tv_summary));
		assertEquals("营业外收入（单位：元）420", text(row(rows, 2), R.id.tv_summary));
		rows.performItemClick(row(rows, 2), 2, 0);
		DailyWaterDetailActivity d = next(s, DailyWaterDetailActivity.class);
		assertEquals("营业外收入", text(d, R.id.tv_title));
		ListView detail = list(d, R.id.lv_details, 10);
		assertEquals("项目名称：房租收入\n金额（单位：元）：300\n经办人：张三", text(row(detail, 0)));
		// Scrolling to the last row brings the next page.
		detail.smoothScrollToPosition(9);
		// Rows keep the order the items were made in, so row 12 is the last extra item.
		waitCount(detail, 13);
		assertEquals("项目名称：收入11\n金额（单位：元）：10\n经办人：张三", text(row(detail, 12)));
		// A type extra given as a string, not a known type, ends in the unknown-type toast.
		Intent unknown = new Intent(context(), DailyWaterDetailActivity.class).putExtra("type", "cash");
		Robolectric.buildActivity(DailyWaterDetailActivity.class, unknown).setup();
		waitToast("未知的流水类型: 0");
	}

	@Test
	public void job48_monthFinancialAnalysis() throws Exception {
		today();
		FinancialAnalysisActivity s = open(FinancialAnalysisActivity.class);
		s.findViewById(R.id.ib_search).performClick();
		final TextView out = (TextView) s.findViewById(R.id.tv_financical_analysis);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return out.getText().toString().startsWith("发货数量(单)：2");
			}
		});
		String t = out.getText().toString();
		// Amounts show at least two integer digits, hence 00.00 and 05.00; the totals are 50 + 5 +
		// 300 and 30 + 80.
		assertTrue(t, t.contains("现付(元)：50.00\n到付(元)：00.00"));
		assertTrue(t, t.contains("代收货款手续费(元)：05.00\n其它收入(元)：300.00\n合计(元)：355.0"));
		assertTrue(t, t.contains("加油费(元)：30.00"));
		assertTrue(t, t.contains("其它支出(元)：80.00\n合计(元)：110.0"));
		// A month with no records of this branch.
		Spinner year = (Spinner) s.findViewById(R.id.spinner_year);
		// The spinner's last year holds none of a's records, so the shipment count reads 0.
		year.setSelection(year.getCount() - 1);
		s.findViewById(R.id.ib_search).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return out.getText().toString().startsWith("发货数量(单)：0");
			}
		});
	}

	@Test
	public void job49_serviceFeeReceivablesAreSettled() throws Exception {
		today();
		AccountSettlementActivity s = open(AccountSettlementActivity.class);
		// Settling with nothing ticked is refused.
		settleButton(s).performClick();
		waitToast("请至少选择一条运单");
		((Spinner) s.findViewById(R.id.spinner_search_type)).setSelection(1);
		idle();
		((EditText) s.findViewById(R.id.et_w_bill_no)).setText(w2.substring(w2.length() - 6));
		s.findViewById(R.id.ib_search).performClick();
		ListView l = list(s, R.id.lv_listview, 1);
		assertEquals(w2, text(row(l, 0), R.id.tv_waybill));
		// The column shows the service fee of w2, which is 5.
		assertEquals("5", text(row(l, 0), R.id.tv_receiver_phone));
		// A search that finds nothing empties the list and its checks.
		s.findViewById(R.id.btn_select_all).performClick();
		((EditText) s.findViewById(R.id.et_w_bill_no)).setText("999999");
		s.findViewById(R.id.ib_search).performClick();
		waitCount(l, 0);
		settleButton(s).performClick();
		waitToast("请至少选择一条运单");
		((EditText) s.findViewById(R.id.et_w_bill_no)).setText(w2.substring(w2.length() - 6));
		s.findViewById(R.id.ib_search).performClick();
		waitCount(l, 1);
		s.findViewById(R.id.btn_select_all).performClick();
		settleButton(s).performClick();
		waitDialog("营业外收入结算成功");
		// After settlement YSCX finds no receivable left for the load bill.
		JSONObject byLoad = std(a).put("ld_bill_no", ld).put("w_bill_no", "");
		assertEquals(0, ok(call("YSCX", byLoad)).getJSONArray("res_params").length());
	}

	@Test
	public void job50_branchSettlementPayablesAreSettled() throws Exception {
		today();
		// b takes both waybills, and the settlement requests for ld are made on the backend before
		// b signs in.
		arriveAndPick(b, ld, w1, w2);
		ok(launch(a, ld));
		ok(answer(b, ld, "1"));
		signIn(b, "3", 0, "乙物流");
		PaymentSettlementActivity s = open(PaymentSettlementActivity.class);
		s.findViewById(R.id.btn_search).performClick();
		waitToast("请输入装车单号");
		((EditText) s.findViewById(R.id.et_search_content)).setText(ld.replace("-", ""));
		s.findViewById(R.id.btn_search).performClick();
		ListView l = list(s, R.id.lv_listview, 1);
		assertEquals(ld, text(row(l, 0), R.id.tv_waybill));
		assertEquals(b, text(row(l, 0), R.id.tv_receiver));
		assertEquals("290", text(row(l, 0), R.id.tv_receiver_phone));
		// A new search replaces the row and its check.
		s.findViewById(R.id.btn_select_all).performClick();
		s.findViewById(R.id.btn_search).performClick();
		waitUnchecked(l);
		s.findViewById(R.id.btn_select_all).performClick();
		settleButton(s).performClick();
		waitDialog("营业外支出结算成功");
		// Afterwards YFCX lists no payable for ld.
		assertEquals(0, ok(call("YFCX", std(b).put("ld_bill_no", ld))).getJSONArray("res_params").length());
	}

	private NonOperationListActivity listOf(String type) throws Exception {
		// The first eight characters of the time, the day, combined with 000000 and 235959 span
		// the whole of today.
		String day = time(Calendar.DATE, 0).substring(0, 8);
		JSONObject req = new JSONObject().put("method", "YWDJCX").put("req_params", std(a)
				.put("startTime", day + "000000").put("endTime", day + "235959").put("type", type));
		Intent i = new Intent(context(), NonOperationListActivity.class).putExtra("json", req.toString());
		// The screen is built from a ready request JSON passed in the json extra.
		return Robolectric.buildActivity(NonOperationListActivity.class, i).setup().get();
	}

	@Test
	public void job51_waybillsOfAHandedInRequestAreListed() throws Exception {
		today();
		// YDLR lists today's entered waybills, w1 and w2, with w2 second.
		NonOperationListActivity s = listOf("YDLR");
		ListView l = list(s, R.id.lv_listview, 2);
		assertEquals(w2, text(row(l, 1), R.id.tv_waybill));
		assertEquals("3", text(row(l, 1), R.id.tv_receiver_phone));
		assertTrue(!ShadowProgressDialog.getLatestDialog().isShowing());
		listOf("XX");
		// An unknown type is reported by a toast that names the type itself.
		waitToast("未知的统计类型: XX");
	}

	@Test
	public void periodFiguresCountOnlyThatPeriodsRecordsOfTheBranch() throws Exception {
		today();
		// Yesterday holds only a's waybill of 30: one entry, nothing loaded, 30 paid, and no item
		// or oil, all of which are today's.
		waybill(a, 1, "30.00", "0", "0", "13800000001", time(Calendar.DATE, -1));
		arriveAndPick(b, ld, w1, w2);
		String day = time(Calendar.DATE, -1).substring(0, 8);
		JSONObject yesterday = std(a).put("startTime", day + "000000").put("endTime", day + "235959");
		JSONObject r = ok(call("YWTJ", yesterday)).getJSONObject("res_params");
		assertEquals("1", r.getJSONObject("shipper").getString("waybills"));
		assertEquals("0", r.getJSONObject("shipper").getString("loading_delivery"));
		r = ok(call("CWTJ", yesterday)).getJSONObject("res_params");
		assertEquals("30", r.getJSONObject("shipper").getString("has_paid"));
		assertEquals("0", r.getJSONObject("income_expenditure").getString("income"));
		assertEquals("0", r.getJSONObject("other_cost").getString("oil_cost"));

		// In today's figures b shipped nothing but took both waybills, receiving the 100 到付 and
		// 200 COD of w2.
		day = time(Calendar.DATE, 0).substring(0, 8);
		JSONObject arrival = std(b).put("startTime", day + "000000").put("endTime", day + "235959");
		r = ok(call("YWTJ", arrival)).getJSONObject("res_params");
		assertEquals("0", r.getJSONObject("shipper").getString("waybills"));
		assertEquals("2", r.getJSONObject("consignee").getString("taked"));
		JSONObject c = ok(call("CWTJ", arrival)).getJSONObject("res_params").getJSONObject("consignee");
		assertEquals("100", c.getJSONObject("arrival_pay").getString("received"));
		assertEquals("200", c.getJSONObject("c_agency_cost").getString("received"));
		JSONArray taken = ok(call("YWDJCX", arrival.put("type", "YTH"))).getJSONArray("res_params");
		assertEquals(2, taken.length());
	}
}
