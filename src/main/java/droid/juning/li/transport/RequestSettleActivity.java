/*
 * Shows the totals of one load bill, passed in as string extras, and lets the user choose a
 * settlement rule and enter an amount for it. calculate() turns the rule and amount into a
 * settlement cost and a remaining balance. It runs whenever the amount field loses focus and again
 * just before submitting. On submit, onClick checks both results, builds a JSON request from the
 * shown values and runs AsyncRequestSettle. That task posts the request and finishes the screen
 * with RESULT_OK when it hands back a result.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSettleActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

	private TextView mTitle;
	private TextView mLoadBillText;
	private TextView mBillsAmount;
	private TextView mArrivalPay;
	private TextView mAgencyCost;
	private Spinner mSettleRules;
	private TextView mSettleRuleText;
	private EditText mSettleAmount;
	private EditText mSettleCost;
	private EditText mSettleLeft;

	/**
	 * Extras are kept as raw text and only parsed through amount(), so a missing or non-numeric
	 * extra counts as 0 in calculations.
	 */
	private String mLoadBillNo;
	private String mWaybillsTotal;
	private String mArrivalPayTotal;
	private String mTransportPayTotal;
	private String mAgencyCostTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadBillNo = getIntent().getStringExtra("ld_bill_no");
		mWaybillsTotal = getIntent().getStringExtra("waybills_total");
		mArrivalPayTotal = getIntent().getStringExtra("arrival_pay_total");
		mTransportPayTotal = getIntent().getStringExtra("transport_cost_total");
		mAgencyCostTotal = getIntent().getStringExtra("agency_cost_total");
		
		setContentView(R.layout.activity_request_settle);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("发起网点结算");
		
		mLoadBillText = (TextView) findViewById(R.id.tv_ld_no);
		mLoadBillText.setText(mLoadBillNo);
		
		mBillsAmount = (TextView) findViewById(R.id.tv_bills_count);
		mBillsAmount.setText(mWaybillsTotal);
		
		mArrivalPay = (TextView) findViewById(R.id.tv_arrival_pay_total);
		mArrivalPay.setText(mArrivalPayTotal);
		
		mAgencyCost = (TextView) findViewById(R.id.tv_agency_cost_total);
		mAgencyCost.setText(mAgencyCostTotal);
		
		mSettleRules = (Spinner) findViewById(R.id.spinner_settle_rule);
		mSettleRuleText = (TextView) findViewById(R.id.tv_settle_rule);
		// Labels the field with the first rule before any selection event arrives, adding a
		// full-width colon.
		mSettleRuleText.setText(mSettleRules.getItemAtPosition(0) + "：");
		mSettleRules.setOnItemSelectedListener(this);
		
		mSettleAmount = (EditText) findViewById(R.id.et_settle_amount);
		// Only the amount field gets the focus listener, so recalculation happens when the user
		// leaves it rather than on each keystroke.
		mSettleAmount.setOnFocusChangeListener(this);
		mSettleCost = (EditText) findViewById(R.id.et_settle_cost);
		mSettleLeft = (EditText) findViewById(R.id.et_settle_left);
		
		findViewById(R.id.btn_additional).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mSettleRuleText.setText(mSettleRules.getItemAtPosition(position) + "：");
		// The old amount is dropped on every rule change, because a per-waybill figure would mean
		// something else under a percentage rule.
		mSettleAmount.setText("");
		// The first rule is per waybill; the others are percentages capped at 100
		if (position == 0) {
			mSettleAmount.removeTextChangedListener(mPercentLimitWatcher);
		} else {
			// Removed first, so picking a second percentage rule does not add it twice.
			mSettleAmount.removeTextChangedListener(mPercentLimitWatcher);
			mSettleAmount.addTextChangedListener(mPercentLimitWatcher);
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			calculate();
		}
	}
	private TextWatcher mPercentLimitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Example: typing "150" under a percentage rule replaces it with "100". That setText
			// calls this watcher again, but 100 is not above 100, so it stops there.
			String samount = mSettleAmount.getText().toString().trim();
			if (!TextUtils.isEmpty(samount)) {
				if (amount(samount) > 100) {
					mSettleAmount.setText(String.valueOf(100));
				}
			}
		}
	};
	/**
	 * Rule position 0 multiplies the waybill count by the amount; any other rule takes that amount
	 * as a percentage of the transport total. For example, 12 waybills at 2.5 give 30.0, and 10
	 * with a transport total of 500 gives 50.0. The balance is arrival pay plus agency cost minus
	 * the settlement cost, so 300 + 50 - 30 gives 320.0.
	 */
	private void calculate() {
		float settleCost;
		String settleAmount = mSettleAmount.getText().toString().trim();
		// Adding 1 makes this the same 1-based mode number that onClick sends, so the test is true
		// only for position 0.
		if (mSettleRules.getSelectedItemPosition() + 1 == 1) {
			settleCost = amount(mWaybillsTotal) * amount(settleAmount);
		} else {
			settleCost = ((amount(settleAmount) / 100) * amount(mTransportPayTotal));
		}
		String settleTotal = mSettleCost.getText().toString().trim();
		// A cost the user typed in is kept; only an empty or zero field is overwritten with the
		// computed value.
		if (TextUtils.isEmpty(settleTotal) || amount(settleTotal) == 0) {
			mSettleCost.setText(String.valueOf(settleCost));
		}
		// Reads the cost back from the field, so a manually entered cost, not the computed one,
		// drives the balance.
		mSettleLeft.setText(String.valueOf(amount(mArrivalPayTotal)
				+ amount(mAgencyCostTotal)
				- amount(mSettleCost.getText().toString().trim())));
	}
	/**
	 * Empty text, the literal "null" in any case, and anything Float.parseFloat rejects (such as
	 * "abc") all give 0 instead of throwing.
	 */
	private float amount(String amount) {
		if (TextUtils.isEmpty(amount) || "null".equalsIgnoreCase(amount)) {
			return 0;
		}
		float result = 0;
		try {
			result = Float.parseFloat(amount);
		} catch (Exception e) {
		}
		return result;
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			// Recomputes first, so the request reflects the latest amount even if the amount field
			// never lost focus.
			calculate();
			final String settleCost = mSettleCost.getText().toString().trim();
			if (TextUtils.isEmpty(settleCost)) {
				Toast.makeText(this, "结算费用不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			String settleLeft = mSettleLeft.getText().toString().trim();
			if (TextUtils.isEmpty(settleLeft)) {
				Toast.makeText(this, "结余不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "WDJSFQQR");
				
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				paramObj.put("ld_bill_no", mLoadBillNo);
				// The spinner position is sent 1-based, matching the mode test in calculate().
				paramObj.put("ld_settlement_mode", String.valueOf(mSettleRules.getSelectedItemPosition() + 1));
				paramObj.put("ld_settlement_rule", mSettleAmount.getText().toString().trim());
				// The cost and balance are sent as the exact text shown in their fields.
				paramObj.put("ld_settlement_cost", settleCost);
				paramObj.put("ld_after_settlement", settleLeft);
				
				rootObj.put("req_params", paramObj);
				new AsyncRequestSettle(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	/**
	 * Shows progress before the request, posts it through ReqUtils.postFinance, and dismisses
	 * progress in afterAll. handleResult shows a toast, sets RESULT_OK for the caller and finishes
	 * the activity.
	 */
	private class AsyncRequestSettle extends AsyncT {

		public AsyncRequestSettle(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		@Override
		public JSONObject post(Object... params) {
			// params[0] is the root JSON object that onClick passes to execute().
			JSONObject root = (JSONObject) params[0];
			return ReqUtils.postFinance(root);
		}

		@Override
		public void handleResult(JSONObject r) {
			Toast.makeText(RequestSettleActivity.this, "发起网点结算成功", Toast.LENGTH_SHORT).show();
			RequestSettleActivity.this.setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "发起网点结算失败";
		}
		@Override
		public void afterAll() {
			dismissProgress();
		}
	}
}
