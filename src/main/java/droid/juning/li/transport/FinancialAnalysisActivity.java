/*
 * Lets the user pick a month and shows that month's statistics from the finance service as text:
 * order counts, then receivable amounts, payable amounts and collected or paid agency sums.
 * Clicking search turns the chosen year and month into a start and end timestamp covering the
 * whole month. It shows progress and runs AsyncReqAnalysisT, which posts the range with the
 * logged-in user's account and type. handleResult builds the text, using one Accounty to format
 * each amount and to total the first two money sections. afterAll hides the progress again.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancialAnalysisActivity extends CstmActivity implements View.OnClickListener {

	private Spinner mYear;
	private Spinner mMonth;
	private TextView mAnalysisResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_analysis);

		mYear = (Spinner) findViewById(R.id.spinner_year);
		mMonth = (Spinner) findViewById(R.id.spinner_month);
		mAnalysisResult = (TextView) findViewById(R.id.tv_financical_analysis);

		((TextView) findViewById(R.id.tv_title)).setText("统计分析");
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ib_search).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);

		// 动态获取当前年份
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
		// "MM" yields 1 to 12, so the spinner selection below subtracts one to get the 0-based
		// position.
		int currentYear = Integer.parseInt(sdfYear.format(new Date(System.currentTimeMillis())));
		int currentMonth = Integer.parseInt(sdfMonth.format(new Date(System.currentTimeMillis())));

		List<String> months = new ArrayList<String>();
		months.add("一月");
		months.add("二月");
		months.add("三月");
		months.add("四月");
		months.add("五月");
		months.add("六 月");
		months.add("七月");
		months.add("八月");
		months.add("九月");
		months.add("十月");
		months.add("十一月");
		months.add("十二月");
		mMonth.setAdapter(new SimpleSpinnerAdapter(FinancialAnalysisActivity.this, months));
		mMonth.setSelection(currentMonth - 1);

		List<String> years = new ArrayList<String>();
		// Five entries in descending order: for current year Y the list is Y, Y-1, … Y-4, so
		// position 0 selected below is the current year.
		for (int i = currentYear; i > currentYear - 5; i--) {
			years.add(i + "年");
		}

		mYear.setAdapter(new SimpleSpinnerAdapter(FinancialAnalysisActivity.this, years));
		mYear.setSelection(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;

		case R.id.ib_search:
			String year = (String) mYear.getSelectedItem();
			int yyyy = Integer.parseInt(year.subSequence(0, year.indexOf("年")).toString());
			// The spinner position is already 0-based, the same numbering Calendar.MONTH uses, so
			// it is set without conversion.
			int MM = mMonth.getSelectedItemPosition(); // 0 - 11

			Calendar c = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

			c.set(Calendar.YEAR, yyyy);
			c.set(Calendar.MONTH, MM);

			c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
			// The day part is padded with a time of day so the range starts at midnight; e.g.
			// month position 3 gives start yyyy0401000000 and end yyyy0430235959.
			String start = format.format(c.getTime()) + "000000";

			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			String end = format.format(c.getTime()) + "235959";

			// Dismissed in afterAll of the task started on the next line.
			showProgress();
			new AsyncReqAnalysisT(FinancialAnalysisActivity.this).execute(start, end);
			break;
		}
	}

	/**
	 * Backs both spinners with plain centred text rows. BaseAdapter's dropdown view defaults to
	 * getView, so the popup rows look the same.
	 */
	private class SimpleSpinnerAdapter extends BaseAdapter {
		private List<String> mData;
		private Context mContext;
		private int itemHeight;

		private SimpleSpinnerAdapter(Context context, List<String> data) {
			mContext = context;
			mData = data;
			// 48 density-independent pixels converted to pixels, e.g. density 2.0 gives 96.
			itemHeight = (int) (context.getResources().getDisplayMetrics().density * 48);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public String getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built only when there is no recycled view; the text is set on
			// every call.
			if (convertView == null) {
				TextView tv = new TextView(mContext);
				tv.setTextSize(16);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.BLACK);
				tv.setSingleLine();

				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
				tv.setLayoutParams(lp);
				convertView = tv;
			}

			((TextView) convertView).setText(getItem(position));

			return convertView;
		}

	}

	private class AsyncReqAnalysisT extends AsyncT {

		public AsyncReqAnalysisT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject root = null;
			try {
				JSONObject jo = new JSONObject();
				jo.put("method", "TJFX");

				JSONObject jo_param = new JSONObject();
				jo_param.put("u_account", getLoginUser().getName());
				jo_param.put("u_user_type", getLoginUser().getType());
				jo_param.put("start_date", params[0]);
				jo_param.put("end_date", params[1]);

				jo.put("req_params", jo_param);
				root = ReqUtils.postFinance(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return root;
		}

		@Override
		public void handleResult(JSONObject result) {
			if (result != null) {
				StringBuilder builder = new StringBuilder();
				try {
					// A missing key throws JSONException; the catch below still lets the text
					// built up to that point be shown.
					JSONObject out = result.getJSONObject("res_params");

					builder.append("发货数量(单)：").append(out.getString("deliver_goods_quantity"));
					builder.append("\n").append("收货数量(单)：").append(out.getString("receive_goods_quantity"));
					builder.append("\n").append("货损数量(单)：").append(out.getString("demage_goods_quantity"));
					builder.append("\n").append("丢货数量(单)：").append(out.getString("lost_goods"));

					// One Accounty serves every section; clear() before each section makes each
					// total cover only that section's lines.
					Accounty accounty = new Accounty();
					accounty.clear();
					JSONObject in = out.getJSONObject("receivable");
					builder.append("\n");
					builder.append("\n").append("现付(元)：").append(accounty.addTo(in.getString("has_paid")));
					builder.append("\n").append("到付(元)：").append(accounty.addTo(in.getString("arrive_pay")));
					builder.append("\n").append("月结(元)：").append(accounty.addTo(in.getString("monthly_pay")));
					builder.append("\n").append("回单付(元)：").append(accounty.addTo(in.getString("return_pay")));

					builder.append("\n").append("网点结算(元)：").append(accounty.addTo(in.getString("w_branch_settlement")));
					builder.append("\n").append("代收货款手续费(元)：").append(accounty.addTo(in.getString("w_service_cost")));

					builder.append("\n").append("其它收入(元)：").append(accounty.addTo(in.getString("nonbusiness_income")));

					builder.append("\n").append("合计(元)：").append(accounty.sumup());

					accounty.clear();
					JSONObject zhichu = out.getJSONObject("payable");
					builder.append("\n");
					builder.append("\n").append("加油费(元)：").append(accounty.addTo(zhichu.getString("ld_oil_cost")));
					builder.append("\n").append("装卸费(元)：").append(accounty.addTo(zhichu.getString("ld_loading_cost")));
					builder.append("\n").append("运费(元)：").append(accounty.addTo(zhichu.getString("ld_transport_cost")));
					builder.append("\n").append("过路费(元)：").append(accounty.addTo(zhichu.getString("ld_toll")));
					builder.append("\n").append("罚款(元)：").append(accounty.addTo(zhichu.getString("ld_forfeit")));
					builder.append("\n").append("网点结算(元)：").append(accounty.addTo(zhichu.getString("ld_branch_settlement")));

					builder.append("\n").append("其它支出(元)：")
							.append(accounty.addTo(zhichu.getString("nonbusiness_expenditure")));

					builder.append("\n").append("合计(元)：").append(accounty.sumup());

					accounty.clear();
					JSONObject daishou = out.getJSONObject("agency_cost");
					builder.append("\n");
					// This section prints its two amounts with no total line.
					builder.append("\n").append("已收合计(元)：")
							.append(accounty.addTo(daishou.getString("has_received")));
					builder.append("\n").append("已付合计(元)：").append(accounty.addTo(daishou.getString("has_paid")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mAnalysisResult.setText(builder.toString());
			}
		}

		@Override
		public String getErrorMessage() {
			return "获取统计分析失败";
		}

		@Override
		public void afterAll() {
			// Empties the text when the result was not handled, so an earlier month's figures are
			// not left on screen.
			if (!isResultHandled()) {
				mAnalysisResult.setText("");
			}
			dismissProgress();
		}

	}

	/**
	 * Keeps a running total of the amounts passed to addTo and returns each one formatted. Input
	 * that does not parse counts as 0 and prints as 00.00.
	 */
	public class Accounty {
		private double sumup = 0.00;
		/**
		 * At least two integer digits and exactly two decimals: 5 becomes "05.00", 123.456 becomes
		 * "123.46".
		 */
		private DecimalFormat formatter = new DecimalFormat("00.00");

		public String addTo(String value) {
			double d = 0.00;
			try {
				// A null value throws NullPointerException, which the catch of Exception also
				// covers, leaving d at 0.
				d = Double.parseDouble(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sumup += d;
			return formatter.format(d);
		}

		/**
		 * Returned unformatted, so a total prints like 12.5 rather than 12.50. It is rounded to
		 * cents, so 0.1 + 0.2 gives 0.3.
		 */
		public double sumup() {
			return Math.round(sumup * 100) / 100.0;
		}

		public void clear() {
			sumup = 0.00;
		}
	}

}
