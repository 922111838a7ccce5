/*
 * Screen for querying and then settling a shipper's total for one month under one of two payment
 * types. Tabs pick the type, and each tab's tag is sent as w_payment_type. A query (HDYJCX) checks
 * the phone and month, runs QueryT, and stores the returned count and money through setResults.
 * The queried phone and month, together with those totals, form the state that canListOrSettle
 * checks before listing or settling. Listing hands the same parameters as a JSON string to
 * ReceiptMonthlyListActivity, while settling posts HDYJJS. A tab change and a successful settle
 * both reset the form and that state through initInputs.
 */
package droid.juning.li.transport;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptMonthlyActivity extends CstmActivity implements View.OnClickListener, TabHost.OnTabChangeListener
{

	/**
	 * The tab tags double as the w_payment_type values sent to the server.
	 */
	public static final String TAB_MONTHLY = "3";
	public static final String TAB_RECEIPT = "4";

	private TabHost mTabHost;

	private String mTab = TAB_MONTHLY;
	/**
	 * Each tab gets a blank view, so one set of inputs outside the tab contents serves both tabs.
	 */
	private TabHost.TabContentFactory mTabContentFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag)
		{
			return new View(ReceiptMonthlyActivity.this);
		}
	};

	/**
	 * Pads months to two digits, so 3 becomes "03" and month texts read as six-digit yyyyMM.
	 */
	private NumberFormat mNF = new DecimalFormat("00");

	private EditText mPhoneInput;
	private TextView mMonthInput;
	private View mQueryBtn;
	private TextView mTotalCount;
	private TextView mTotalMoney;
	private Button mListAllBtn;
	private Button mSettleBtn;

	private String mQueryPhone, mQueryMonth;
	private String mTotalCountString, mTotalMoneyString;

	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// monthOfYear is zero-based, so a value of 2 (March) appends "03" to the year.
			mMonthInput.setText(year + mNF.format(monthOfYear + 1));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_monthly);
		((TextView) findViewById(R.id.tv_title)).setText("回单月结");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);

		mTabHost = (TabHost) findViewById(R.id.th_tabhost);
		// setup() is required before addTab when the TabHost is looked up with findViewById.
		mTabHost.setup();

		mTabHost.addTab(mTabHost.newTabSpec(TAB_MONTHLY).setIndicator(getIndicator(TAB_MONTHLY))
				.setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_RECEIPT).setIndicator(getIndicator(TAB_RECEIPT))
				.setContent(mTabContentFactory));
		mTabHost.setOnTabChangedListener(this);

		mPhoneInput = (EditText) findViewById(R.id.et_phone);
		mMonthInput = (TextView) findViewById(R.id.et_month);
		mQueryBtn = findViewById(R.id.btn_query);

		mTotalCount = (TextView) findViewById(R.id.tv_total_count);
		mTotalMoney = (TextView) findViewById(R.id.tv_total_money);

		mListAllBtn = (Button) findViewById(R.id.btn_list_all);
		mSettleBtn = (Button) findViewById(R.id.btn_settle);

		findViewById(R.id.btn_back).setOnClickListener(this);
		mMonthInput.setOnClickListener(this);
		mQueryBtn.setOnClickListener(this);
		mListAllBtn.setOnClickListener(this);
		mSettleBtn.setOnClickListener(this);
		// This runs last because initInputs writes to every input and result view found above.
		initInputs();
	}

	/**
	 * Resets the form for the current tab. The month field shows only on the monthly tab, and the
	 * month defaults to the previous month. All query state is cleared, so canListOrSettle fails
	 * until a new query succeeds.
	 */
	private void initInputs()
	{
		mPhoneInput.setText(null);
		if (mTab.equals(TAB_MONTHLY))
		{
			AppUtils.setViewVisibility(mMonthInput, View.VISIBLE);
		}
		else
		{
			AppUtils.setViewVisibility(mMonthInput, View.GONE);
		}
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls the year over, so in January this yields December of the previous
		// year.
		c.add(Calendar.MONTH, -1);
		mMonthInput.setText(c.get(Calendar.YEAR) + mNF.format(c.get(Calendar.MONTH) + 1));
		mTotalCount.setText(null);
		mTotalMoney.setText(null);
		mQueryMonth = null;
		mQueryPhone = null;
		mTotalCountString = null;
		mTotalMoneyString = null;
	}

	/**
	 * Keeps the raw strings for canListOrSettle and shows them formatted.
	 */
	private void setResults(String count, String money)
	{
		mTotalCountString = count;
		mTotalMoneyString = money;
		mTotalCount.setText(String.format("笔数：%s笔", count));
		mTotalMoney.setText(String.format("合计：%s元", money));
	}

	private View getIndicator(String tab)
	{
		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_tab_indicator2, null);
		if (tab.equals(TAB_MONTHLY))
		{
			tv.setText("月结");
		}
		else if (tab.equals(TAB_RECEIPT))
		{
			tv.setText("回单付");
		}
		return tv;
	}

	@Override
	public void onTabChanged(String tabId)
	{
		mTab = tabId;
		initInputs();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				onBackPressed();
				break;

			case R.id.btn_query:
				// method HDYJCX
				mQueryPhone = mPhoneInput.getText().toString().trim();
				if (TextUtils.isEmpty(mQueryPhone))
				{
					Toast.makeText(this, "请填写托运人或电话", Toast.LENGTH_SHORT).show();
					mQueryPhone = null;
					return;
				}

				Calendar c = Calendar.getInstance();
				// Both values are six-digit yyyyMM strings, so string order matches date order.
				// Because ">=" is used, the current month is rejected as well, and only earlier
				// months are accepted.
				String now = "" + c.get(Calendar.YEAR) + mNF.format(c.get(Calendar.MONTH) + 1);
				mQueryMonth = mMonthInput.getText().toString().trim();
				// On the receipt tab the month field is hidden but still holds initInputs'
				// default, so this check passes and that month is sent.
				if (mQueryMonth.compareTo(now) >= 0)
				{
					Toast.makeText(this, "发生月份不能超过当月", Toast.LENGTH_SHORT).show();
					mQueryMonth = null;
					return;
				}

				try
				{
					JSONObject rootObj = new JSONObject();
					rootObj.put("method", "HDYJCX");

					JSONObject paramObj = new JSONObject();
					paramObj.put("u_account", getLoginUser().getName());
					paramObj.put("u_user_type", getLoginUser().getType());
					paramObj.put("w_shipper_phone", mQueryPhone);
					paramObj.put("settlement_month", mQueryMonth);
					paramObj.put("w_payment_type", mTab);
					rootObj.put("req_params", paramObj);

					showProgress();
					new QueryT(this).execute(rootObj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;

			case R.id.et_month:
				// This is the app's own picker with the day column hidden. The chosen year and
				// month come back through mDateListener.
				droid.juning.li.transport.view.DatePickerDialog dialog = new droid.juning.li.transport.view.DatePickerDialog(this);
				dialog.setOnDateSetListener(mDateListener);
				dialog.setShowDay(false);
				dialog.show();
				break;

			case R.id.btn_list_all:
				if (canListOrSettle())
				{
					// Puts the inputs back to the queried values, so the form shows what is listed
					// even if the fields were edited after the query.
					mMonthInput.setText(mQueryMonth);
					mPhoneInput.setText(mQueryPhone);

					Intent intent = new Intent(this, ReceiptMonthlyListActivity.class);
					JSONObject paramObj = new JSONObject();
					try
					{
						paramObj.put("u_account", getLoginUser().getName());
						paramObj.put("u_user_type", getLoginUser().getType());
						paramObj.put("w_shipper_phone", mQueryPhone);
						paramObj.put("settlement_month", mQueryMonth);
						paramObj.put("w_payment_type", mTab);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					intent.putExtra("title", TAB_MONTHLY.equals(mTab) ? "月结" : "回单付");
					// The parameters travel as a string without a method key.
					intent.putExtra("params", paramObj.toString());
					startActivity(intent);
				}
				break;

			case R.id.btn_settle:
				// method HDYJJS
				if (canListOrSettle())
				{
					mMonthInput.setText(mQueryMonth);
					mPhoneInput.setText(mQueryPhone);

					try
					{
						JSONObject rootObj = new JSONObject();
						rootObj.put("method", "HDYJJS");

						JSONObject paramObj = new JSONObject();
						paramObj.put("u_account", getLoginUser().getName());
						paramObj.put("u_user_type", getLoginUser().getType());
						paramObj.put("w_shipper_phone", mQueryPhone);
						paramObj.put("settlement_month", mQueryMonth);
						paramObj.put("w_payment_type", mTab);
						rootObj.put("req_params", paramObj);

						showProgress();
						new SettleT(this).execute(rootObj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				break;
		}
	}

	private boolean canListOrSettle()
	{
		// Month, phone, count and money must all be non-empty. Because count and money are
		// compared as text, only a literal "0" is rejected.
		boolean valid = !(TextUtils.isEmpty(mQueryMonth) || TextUtils.isEmpty(mQueryPhone)
				|| TextUtils.isEmpty(mTotalCountString) || "0".equals(mTotalCountString)
				|| TextUtils.isEmpty(mTotalMoneyString) || "0".equals(mTotalMoneyString));
		if (!valid)
			Toast.makeText(this, "请先进行一次有效的查询", Toast.LENGTH_SHORT).show();
		return valid;
	}

	private class QueryT extends AsyncT
	{

		public QueryT(Context context)
		{
			super(context);
		}

		@Override
		public JSONObject post(Object... params)
		{
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject result)
		{
			try
			{
				// getJSONObject and getString throw when a field is missing, and then the totals
				// are not set.
				JSONObject resObj = result.getJSONObject("res_params");
				String count = resObj.getString("total_num");
				String money = resObj.getString("total_money");

				setResults(count, money);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage()
		{
			return "查询失败";
		}

		@Override
		public void afterAll()
		{
			// After an unhandled result, the totals are blanked and the query keys cleared, so
			// list and settle stay blocked until a good query.
			if (!isResultHandled())
			{
				setResults("", "");
				mQueryMonth = null;
				mQueryPhone = null;
			}
			dismissProgress();
		}
	}

	private class SettleT extends AsyncT
	{

		public SettleT(Context context)
		{
			super(context);
		}

		@Override
		public JSONObject post(Object... params)
		{
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject result)
		{
			Toast.makeText(ReceiptMonthlyActivity.this, "结算成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public String getErrorMessage()
		{
			return "结算失败";
		}

		@Override
		public void afterAll()
		{
			dismissProgress();
			// A successful settle resets the form, so the same totals can't be listed or settled
			// again without a new query.
			if (isResultHandled())
				initInputs();
		}
	}
}
