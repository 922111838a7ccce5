/*
 * Drives the finance screens end to end against the test server. Each test records waybills, load
 * bills or non-operating items through helper calls, signs in, opens a finance tile, and checks
 * the rows, detail tables, toasts and results the screen shows. Some tests also cross-check the
 * server's state with direct calls. The fields a, b, w1, w2 and ld are filled by loadBill or
 * monthly at the start of a test and read by later helpers and assertions, so those setups must
 * run first. Waits poll the UI through waitUntil because requests finish asynchronously.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Jobs 37-44: the finance tab's settlement, COD, non-operating and monthly screens. */
public class FinanceJobsTest extends FinanceTestBase {

	/** Shipper branch a sends two waybills (到付 100 with COD 200, 现付 50) on a load bill to branch b. */
	private String a, b, w1, w2, ld;

	/**
	 * Builds the shared fixture. w1 is payment type 2 with freight 100, COD 200 and fee 5 on 2
	 * pieces; w2 is payment type 1 with freight 50 on 1 piece; both are shipped now. ld loads both
	 * from a to b with the value 30. The totals checked later (freight 150, to-pay 100, COD 200)
	 * come from these values.
	 */
	private void loadBill() throws Exception {
		a = register("甲物流");
		b = register("乙物流");
		w1 = waybill(a, 2, "100.00", "200", "5", "13800000001", time(Calendar.MONTH, 0));
		w2 = waybill(a, 1, "50.00", "0", "0", "13800000001", time(Calendar.MONTH, 0));
		ld = load(a, b, "30", w1, w2);
	}

	private UnsettleLoadBillActivity unsettled(String user) throws Exception {
		signIn(user, "3", 0, "物流");
		UnsettleLoadBillActivity s = openTile(UnsettleLoadBillActivity.class, R.string.unsettle_loading_bill);
		// The list fills only after a search, so the screen is returned with a query already sent;
		// callers still wait on the rows.
		s.findViewById(R.id.btn_search).performClick();
		return s;
	}

	private UnsettleLoadBillDetailActivity detail(String user) throws Exception {
		UnsettleLoadBillActivity s = unsettled(user);
		// Waits for exactly one unsettled load bill; clicking that row opens the detail screen for
		// it.
		ListView list = list(s, R.id.lv_list, 1);
		list.performItemClick(row(list, 0), 0, 0);
		return next(s, UnsettleLoadBillDetailActivity.class);
	}

	/**
	 * Flattens the details table into one key-plus-value line per row, in row order, so one
	 * substring can match several consecutive rows.
	 */
	private static String table(Activity d) throws Exception {
		StringBuilder b = new StringBuilder();
		TableLayout t = (TableLayout) d.findViewById(R.id.tl_details);
		for (int i = 0; i < t.getChildCount(); i++) {
			b.append(text(t.getChildAt(i), R.id.tv_key)).append(text(t.getChildAt(i), R.id.tv_value)).append('\n');
		}
		return b.toString();
	}

	/**
	 * Polls until the table text contains part, because the detail table fills asynchronously
	 * after the screen opens.
	 */
	private void waitTable(final Activity d, final String part) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return table(d).contains(part);
			}
		});
	}

	@Test
	public void job37_loadBillsAwaitingBranchSettlementAreListedAndSearched() throws Exception {
		loadBill();
		UnsettleLoadBillActivity s = unsettled(a);
		ListView list = list(s, R.id.lv_list, 1);
		View r = row(list, 0);
		assertEquals(ld, text(r, R.id.tv_ld_no));
		assertEquals("始发站：北京", text(r, R.id.tv_ld_start));
		assertEquals("到达站：上海", text(r, R.id.tv_ld_arrival));
		((EditText) s.findViewById(R.id.et_search)).setText(a + "-99999");
		// A bill number that matches nothing must empty the list rather than keep the previous
		// row.
		s.findViewById(R.id.btn_search).performClick();
		waitCount(list, 0);
	}

	@Test
	public void job38_settlementDetailCallsConsigneesThenOtherBranchAgrees() throws Exception {
		loadBill();
		// Only w2 is picked up, so w1 is the one waybill still waiting for its consignee and is
		// the only row listed.
		arriveAndPick(b, ld, w2);
		UnsettleLoadBillDetailActivity d = detail(a);
		ListView waiting = list(d, R.id.lv_waybills, 1);
		View r = row(waiting, 0);
		assertEquals(w1, text(r, R.id.tv_waybill));
		assertEquals("电话：13700000000", text(r, R.id.tv_receiver_phone));
		r.findViewById(R.id.btn_make_call).performClick();
		// The call button starts a dial intent for the listed phone; the SMS intent that follows
		// carries the waybill number in its body.
		assertEquals("tel:13700000000", shadowOf(d).getNextStartedActivity().getData().toString());
		r.findViewById(R.id.btn_send_message).performClick();
		Intent sms = shadowOf(d).getNextStartedActivity();
		assertEquals("smsto:13700000000", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains(w1));

		// Once w1 is picked up too, the detail screen is reopened so it reloads. The totals are
		// then 2 waybills, freight 100 + 50 = 150, to-pay 100 from w1, and COD 200.
		arriveAndPick(b, ld, w1);
		d = detail(a);
		waitTable(d, "托运单总数：2\n运费合计：150\n到付运费合计：100\n代收货款合计：200\n");
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_request_settle).getVisibility());
		// launch sends the request directly rather than through a screen, with cost 10 and balance
		// 290, and the detail table then shows those values back.
		ok(launch(a, ld));

		// The launching branch can't agree to its own request.
		d = detail(a);
		waitTable(d, "结余：290");
		d.findViewById(R.id.btn_agree_settle).performClick();
		waitToast("须由对方网点确认结算");

		d = detail(b);
		// The other branch sees the rule 5 per piece and the cost 10 as launched; the balance 290
		// equals to-pay 100 plus COD 200 less the cost 10.
		waitTable(d, "结算规则：5  每件/元\n结算费用：10\n结余：290\n");
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_settle_btns).getVisibility());
		d.findViewById(R.id.btn_agree_settle).performClick();
		waitToast("处理网点结算成功");
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
	}

	@Test
	public void job39_requestSettlementPerWaybillOrShareOfFreight() throws Exception {
		loadBill();
		arriveAndPick(b, ld, w1, w2);
		// Here the receiving branch b opens the detail screen and makes the request itself.
		UnsettleLoadBillDetailActivity d = detail(b);
		waitTable(d, "托运单总数：2");
		d.findViewById(R.id.btn_request_settle).performClick();
		RequestSettleActivity q = next(d, RequestSettleActivity.class);
		assertEquals(ld, text(q, R.id.tv_ld_no));
		assertEquals("2", text(q, R.id.tv_bills_count));
		// Spinner position 0 is the per-piece rule; position 1 switches the label to a freight
		// percentage.
		assertEquals("每件/元：", text(q, R.id.tv_settle_rule));
		EditText amount = (EditText) q.findViewById(R.id.et_settle_amount);
		// A share of freight above 100 is held at 100.
		((Spinner) q.findViewById(R.id.spinner_settle_rule)).setSelection(1);
		idle();
		assertEquals("运费%：", text(q, R.id.tv_settle_rule));
		// While the percentage rule is selected, the amount field clamps any value above 100.
		amount.setText("150");
		assertEquals("100", amount.getText().toString());
		amount.setText("20");
		// 20% of the 150 freight total gives the cost 30.0. The balance 270.0 is 300 (to-pay 100
		// plus COD 200) less 30.
		q.findViewById(R.id.btn_additional).performClick();
		assertEquals("30.0", text(q, R.id.et_settle_cost));
		assertEquals("270.0", text(q, R.id.et_settle_left));
		waitToast("发起网点结算成功");
		assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
		// Branch a reads the server's detail for the load bill, which confirms the request was
		// stored with mode 2 and the computed cost.
		JSONObject shown = ok(call("WDJSXQ", std(a).put("ld_bill_no", ld))).getJSONObject("res_params");
		assertEquals("1", shown.getString("is_launch_settlement"));
		assertEquals("2", shown.getString("ld_settlement_mode"));
		assertEquals("30.0", shown.getString("ld_settlement_cost"));
	}

	private static ListView items(NonOperatingActivity s) {
		// The inner ListView of the PullToRefreshListView carries a header row, so data rows start
		// at index 1.
		return ((PullToRefreshListView) s.findViewById(R.id.lv_listview)).getRefreshableView();
	}

	private static int count(ListView list) {
		// Counts only data items by unwrapping the HeaderViewListAdapter; the outer adapter's
		// count would include the header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private void waitItems(final ListView list, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(list) == n;
			}
		});
	}

	@Test
	public void job40_collectedCodIsPaidOutToTheShipper() throws Exception {
		loadBill();
		arriveAndPick(b, ld, w1, w2);
		signIn(a, "3", 0, "甲物流");
		CODActivity s = openTile(CODActivity.class, R.string.collection_on_delivery);
		// Settling with nothing checked is refused even before any search has run.
		settleButton(s).performClick();
		waitToast("请至少选择一条运单");
		s.findViewById(R.id.btn_search).performClick();
		ListView list = list(s, R.id.lv_listview, 1);
		View r = row(list, 0);
		assertEquals(w1, text(r, R.id.tv_waybill));
		assertEquals("发货：李四", text(r, R.id.tv_receiver));
		assertEquals("代收货款：200元", text(r, R.id.tv_receiver_phone));
		// A search that finds nothing empties the list and its checks.
		s.findViewById(R.id.btn_select_all).performClick();
		((EditText) s.findViewById(R.id.et_search_content)).setText("999999");
		s.findViewById(R.id.btn_search).performClick();
		// The empty result also clears the earlier select-all, so settling again is refused.
		waitCount(list, 0);
		settleButton(s).performClick();
		waitToast("请至少选择一条运单");
		((EditText) s.findViewById(R.id.et_search_content)).setText("");
		s.findViewById(R.id.btn_search).performClick();
		waitCount(list, 1);
		// Select-all after the reload checks the one COD row; settling it marks w1's COD as paid
		// on the server.
		s.findViewById(R.id.btn_select_all).performClick();
		settleButton(s).performClick();
		waitDialog("放款成功");
		assertEquals("1", ok(call("YDXQ", std(a).put("w_bill_no", w1))).getJSONObject("res_params").getString("w_agency_cost_is_pay"));
	}

	@Test
	public void job41_nonOperatingItemsByTypeAndDates() throws Exception {
		a = register("甲物流");
		// Type "1" items show under the default tab and the type "2" item under rb_yywzc, giving
		// counts of 2 and 1.
		item(a, "1", "房租收入", "300");
		item(a, "1", "废品收入", "20.5");
		item(a, "2", "水电费", "80");
		signIn(a, "3", 0, "甲物流");
		NonOperatingActivity s = openTile(NonOperatingActivity.class, R.string.non_operating);
		s.findViewById(R.id.btn_search).performClick();
		ListView list = items(s);
		waitItems(list, 2);
		// Row 1 is the first data row after the header and holds the 300 item.
		View r = row(list, 1);
		assertEquals("房租收入", text(r, R.id.tv_item_name));
		assertEquals("金额：300", text(r, R.id.tv_item_amount));
		assertEquals("经办人：张三", text(r, R.id.tv_item_operator));
		((RadioGroup) s.findViewById(R.id.rg_sr_or_zc)).check(R.id.rb_yywzc);
		// Switching the type tab clears the list at once, before any search.
		assertEquals(0, count(list));
		s.findViewById(R.id.btn_search).performClick();
		waitItems(list, 1);
		assertEquals("水电费", text(row(list, 1), R.id.tv_item_name));
		// Items of today are not in a range of earlier days.
		pickDate(s.findViewById(R.id.tv_from), 2, R.id.btn_down_day);
		pickDate(s.findViewById(R.id.tv_to), 1, R.id.btn_down_day);
		s.findViewById(R.id.btn_search).performClick();
		waitItems(list, 0);
	}

	@Test
	public void job42_newIncomeItemIsRecordedAndListed() throws Exception {
		a = register("甲物流");
		signIn(a, "3", 0, "甲物流");
		NonOperatingActivity s = openTile(NonOperatingActivity.class, R.string.non_operating);
		s.findViewById(R.id.btn_new_item).performClick();
		Intent started = shadowOf(s).getNextStartedActivity();
		// The captured intent is started by hand to get the new-item screen; its result is later
		// fed back to the list screen.
		NewFinancialItemActivity n = start(NewFinancialItemActivity.class, started);
		assertEquals("新建营业外收入项目", text(n, R.id.tv_title));
		((EditText) n.findViewById(R.id.et_payment_name)).setText("押金退回");
		((EditText) n.findViewById(R.id.et_payment_amount)).setText("500");
		// Without an operator the form is refused and nothing is recorded.
		n.findViewById(R.id.btn_additional).performClick();
		waitToast("项目名称、金额和经办人不能为空");
		((EditText) n.findViewById(R.id.et_payment_operator)).setText("李会计");
		n.findViewById(R.id.btn_additional).performClick();
		confirmDialog("新建营业外收入项目成功");
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		// Delivering RESULT_OK to the list screen makes it reload, so the new item appears without
		// a manual search.
		shadowOf(s).receiveResult(started, Activity.RESULT_OK, null);
		ListView list = items(s);
		waitItems(list, 1);
		assertEquals("押金退回", text(row(list, 1), R.id.tv_item_name));
		assertEquals("经办人：李会计", text(row(list, 1), R.id.tv_item_operator));
	}

	/** Monthly (月结) waybills of shipper 13800000001: two last month, one this month; others of another shipper or type. */
	private void monthly() throws Exception {
		a = register("甲物流");
		w1 = waybill(a, 3, "100.00", "0", "0", "13800000001", time(Calendar.MONTH, -1));
		w2 = waybill(a, 3, "80.00", "0", "0", "13800000001", time(Calendar.MONTH, -1));
		// Only the two last-month waybills of type 3 for 13800000001 count on the monthly tab: 100
		// + 80 = 180. The type 4 waybill is the single receipt row of 70.
		waybill(a, 3, "60.00", "0", "0", "13800000001", time(Calendar.MONTH, 0));
		waybill(a, 3, "40.00", "0", "0", "13800000002", time(Calendar.MONTH, -1));
		waybill(a, 4, "70.00", "0", "0", "13800000001", time(Calendar.MONTH, -1));
		signIn(a, "3", 0, "甲物流");
	}

	private void query(ReceiptMonthlyActivity s, final String count) throws Exception {
		((EditText) s.findViewById(R.id.et_phone)).setText("13800000001");
		// Fills in the shipper phone, queries, and polls the count label until it shows the
		// expected count, because the label fills asynchronously.
		s.findViewById(R.id.btn_query).performClick();
		final TextView total = (TextView) s.findViewById(R.id.tv_total_count);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return total.getText().toString().equals("笔数：" + count + "笔");
			}
		});
	}

	@Test
	public void job43_shipperMonthlyAndReceiptTotalsAreQueriedAndSettled() throws Exception {
		monthly();
		ReceiptMonthlyActivity s = openTile(ReceiptMonthlyActivity.class, R.string.receipt_monthly);
		s.findViewById(R.id.btn_query).performClick();
		// A query with no shipper or phone is refused with a toast.
		waitToast("请填写托运人或电话");
		query(s, "2");
		assertEquals("合计：180元", text(s, R.id.tv_total_money));
		TabHost tabs = (TabHost) s.findViewById(R.id.th_tabhost);
		tabs.setCurrentTabByTag(ReceiptMonthlyActivity.TAB_RECEIPT);
		// The month field is hidden on the receipt tab.
		assertEquals(View.GONE, s.findViewById(R.id.et_month).getVisibility());
		query(s, "1");
		assertEquals("合计：70元", text(s, R.id.tv_total_money));
		tabs.setCurrentTabByTag(ReceiptMonthlyActivity.TAB_MONTHLY);
		query(s, "2");
		// Settling clears the count label at once; a fresh query then finds 0 monthly waybills
		// left for the phone.
		s.findViewById(R.id.btn_settle).performClick();
		waitToast("结算成功");
		assertEquals("", text(s, R.id.tv_total_count));
		query(s, "0");
		assertEquals("合计：0元", text(s, R.id.tv_total_money));
	}

	@Test
	public void job44_waybillsBehindAMonthlyTotalAreListed() throws Exception {
		monthly();
		ReceiptMonthlyActivity s = openTile(ReceiptMonthlyActivity.class, R.string.receipt_monthly);
		s.findViewById(R.id.btn_list_all).performClick();
		// Listing is refused until a query has succeeded.
		waitToast("请先进行一次有效的查询");
		query(s, "2");
		s.findViewById(R.id.btn_list_all).performClick();
		ReceiptMonthlyListActivity l = next(s, ReceiptMonthlyListActivity.class);
		assertEquals("月结列表", text(l, R.id.tv_title));
		// The list screen receives the query as a JSON string extra whose user type is the same
		// "3" passed to signIn.
		assertEquals("3", new JSONObject(l.getIntent().getStringExtra("params")).getString("u_user_type"));
		ListView list = list(l, R.id.lv_list, 2);
		// Row 1 is w2, with both freight and total 80.00.
		View r = row(list, 1);
		assertEquals("运单号:" + w2, text(r, R.id.tv01));
		assertEquals("托运人:李四", text(r, R.id.tv03));
		assertEquals("运费:80.00", text(r, R.id.tv06));
		assertEquals("合计:80.00", text(r, R.id.tv11));
	}

	@Test
	public void itemPagingStopsOnAShortPage() throws Exception {
		a = register("甲物流");
		// 25 income items with amounts 1 to 25 make one full page of 20 and a short page of 5.
		for (int i = 1; i <= 25; i++) {
			item(a, "1", "收入" + i, String.valueOf(i));
		}
		signIn(a, "3", 0, "甲物流");
		NonOperatingActivity s = openTile(NonOperatingActivity.class, R.string.non_operating);
		s.findViewById(R.id.btn_search).performClick();
		ListView list = items(s);
		waitItems(list, 20);
		PullToRefreshListView pull = (PullToRefreshListView) s.findViewById(R.id.lv_listview);
		// A page that fails is asked for again by the next pull-up.
		TextView from = (TextView) s.findViewById(R.id.tv_from);
		String day = from.getText().toString();
		// An unreadable start date makes the server reject the page request with the message
		// checked below.
		from.setText("x");
		s.onPullUpToRefresh(pull);
		waitToast("请求参数有误: 起止时间有误");
		// After the date is restored, the next pull-up loads the page that failed: 20 + 5 = 25
		// rows, the last at row 25 behind the header.
		from.setText(day);
		s.onPullUpToRefresh(pull);
		waitItems(list, 25);
		assertEquals("收入25", text(row(list, 25), R.id.tv_item_name));
		// The short page of 5 marked the end, so another pull-up only shows a toast and leaves 25
		// rows.
		s.onPullUpToRefresh(pull);
		waitToast("已经没有更多页了");
		assertEquals(25, count(list));
		// Another tab pages from its own start: the next page follows the first.
		RadioGroup tabs = (RadioGroup) s.findViewById(R.id.rg_sr_or_zc);
		// Checking the other tab and back resets the list, and the next pull-up loads only page 2,
		// giving 5 rows.
		tabs.check(R.id.rb_yywzc);
		tabs.check(R.id.rb_yywsr);
		s.onPullUpToRefresh(pull);
		waitItems(list, 5);
		// A fresh search pages from the start again.
		s.onPullDownToRefresh(pull);
		waitItems(list, 20);
	}

	@Test
	public void settledRecordsLeaveTheirLists() throws Exception {
		loadBill();
		// Launching a settlement while waybills are not yet picked up is answered with this
		// message.
		assertEquals("装车单还有运单未提货", launch(a, ld).getString("res_msg"));
		arriveAndPick(b, ld, w1, w2);
		ok(launch(a, ld));
		// A refused request can be made again; an agreed one settles the bill for both branches.
		ok(answer(b, ld, "0"));
		// After a refusal the load bill is still listed for b.
		assertEquals(1, ok(call("WDJSCX", std(b).put("ld_bill_no", ""))).getJSONArray("res_params").length());
		ok(launch(a, ld));
		ok(answer(b, ld, "1"));
		assertEquals(0, ok(call("WDJSCX", std(a).put("ld_bill_no", ""))).getJSONArray("res_params").length());
		assertEquals(0, ok(call("WDJSCX", std(b).put("ld_bill_no", ""))).getJSONArray("res_params").length());
		// Agreement also marks each waybill, here w2, as branch-settled.
		assertEquals("1", ok(call("YDXQ", std(a).put("w_bill_no", w2))).getJSONObject("res_params").getString("w_is_branch_settlement"));

		// HKJS takes an array of waybill numbers. Paying w1 empties HKCX's list, and paying it a
		// second time returns res_code "0".
		JSONObject pay = std(a).put("w_bill_no", new org.json.JSONArray().put(w1));
		ok(call("HKJS", pay));
		assertEquals(0, ok(call("HKCX", std(a).put("w_bill_no", "").put("w_shipper", ""))).getJSONArray("res_params").length());
		assertEquals("0", call("HKJS", pay).getString("res_code"));
	}
}
