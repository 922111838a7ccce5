/*
 * Lets the arrival branch confirm a return and compensation for a bill. It reads the bill number,
 * the original agency amount and the goods status from the intent. The radio group decides whether
 * the agency amount can be edited: rb_no enables it, any other choice forces it to 0 and disables
 * it. A watcher caps that amount at the original. The compensation total is recomputed as the sum
 * of the two compensation fields whenever either watched field gains or loses focus, and again
 * before submit. Confirm checks that all five fields are filled, then posts an HSHDCL request
 * through AsyncReturnT; success returns RESULT_OK and closes.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodReturnFromReceiver extends CstmActivity implements View.OnClickListener, View.OnFocusChangeListener,
		RadioGroup.OnCheckedChangeListener {

	private Button mBillDetailBtn;
	private Button mConfirmBtn;
	private RadioGroup mReturnGoods;

	private EditText mDSHKInput;
	private EditText mSFWDPCInput;
	private EditText mSHWDPCInput;
	private EditText mPCZE;
	private EditText mPCSM;

	private TextView mTitle;

	private String mBillNo;
	private float mDSHK;
	private String mGoodStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBillNo = getIntent().getStringExtra("w_bill_no");
		String dshk = getIntent().getStringExtra("extra");
		try {
			// Any exception while parsing leaves the cap at 0, so any positive entry is then reset
			// to "0.0".
			mDSHK = Utils.parseFloat(dshk);
		} catch (Exception e) {
			mDSHK = 0f;
		}
		mGoodStatus = getIntent().getStringExtra("good_status");

		setContentView(R.layout.activity_return_from_receiver);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("到货网点发起确认");
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);

		mDSHKInput = (EditText) findViewById(R.id.et_dshk);
		// 是否可编辑，取决于是否可退货
		mDSHKInput.setEnabled(false);

		mDSHKInput.addTextChangedListener(mAgencyAmountWatcher);
		mSFWDPCInput = (EditText) findViewById(R.id.et_sfwdpc);
		mSHWDPCInput = (EditText) findViewById(R.id.et_shwdpc);
		mPCZE = (EditText) findViewById(R.id.et_pcze);
		mPCSM = (EditText) findViewById(R.id.et_pcsm);

		mReturnGoods = (RadioGroup) findViewById(R.id.rg_return_goods);
		mReturnGoods.setOnCheckedChangeListener(this);
		// Applies the state for the initially checked button. With nothing checked the id is -1,
		// which takes the else branch.
		onCheckedChanged(mReturnGoods, mReturnGoods.getCheckedRadioButtonId());

		mBillDetailBtn = (Button) findViewById(R.id.btn_bill_detail);
		mConfirmBtn = (Button) findViewById(R.id.btn_confrm);

		mBillDetailBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		mSHWDPCInput.setOnFocusChangeListener(this);
		mPCZE.setOnFocusChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_no) {
			mDSHKInput.setEnabled(true);
		} else {
			mDSHKInput.setText("0");
			mDSHKInput.setEnabled(false);
		}
	}
	
	private TextWatcher mAgencyAmountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 当代收货款数值大于 初始的从单据内获取的代收货款数值时
			// 重新设置为原始数值
			float amount = 0f;
			try {
				// Empty or non-numeric text throws and leaves amount at 0, so clearing the field
				// is never reset.
				amount = Float.parseFloat(s.toString());
			} catch (Exception e) {
			}

			if (amount > mDSHK) {
				// Writing the cap fires this watcher again with an equal value, which is not
				// greater, so it does not loop.
				mDSHKInput.setText("" + mDSHK);
			}
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs on both focus gain and focus loss of the two watched fields. Because mPCZE is
		// overwritten, a hand-typed total is replaced by the sum.
		sumup();
	}

	private void sumup() {
		// E.g. 30 and 20.5 give "50.5".
		float total = Utils.parseFloat(mSFWDPCInput.getText().toString()) + Utils.parseFloat(mSHWDPCInput.getText().toString());
		mPCZE.setText(String.valueOf(total));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;

		case R.id.btn_bill_detail:
			Intent intent = new Intent(GoodReturnFromReceiver.this, BillInfoActivity.class);
			intent.putExtra("w_bill_no", mBillNo);
			startActivity(intent);
			break;

		case R.id.btn_confrm:
			// Recomputes first so the total sent matches the two compensation fields even when no
			// focus change happened.
			sumup();
			EditText[] inputs = { mDSHKInput, mSFWDPCInput, mSHWDPCInput, mPCZE, mPCSM };
			String[] names = { "代收货款输入 ", "始发网点赔偿 ", "代收网点赔偿 ", "赔偿总额 ", "赔偿说明 " };
			for (int i = 0; i < inputs.length; i++) {
				String text = inputs[i].getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(GoodReturnFromReceiver.this, names[i] + "不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("method", "HSHDCL");

				JSONObject jo_param = new JSONObject();
				jo_param.put("u_account", getLoginUser().getName());
				jo_param.put("u_user_type", getLoginUser().getType());
				jo_param.put("w_bill_no", mBillNo);
				jo_param.put("w_arrival_status", mGoodStatus);

				jo_param.put("w_agency_cost", Utils.wrapNumber(mDSHKInput.getText().toString().trim()));
				jo_param.put("dl_start_compensation", mSFWDPCInput.getText().toString().trim());
				jo_param.put("dl_arrival_compensation", mSHWDPCInput.getText().toString().trim());
				jo_param.put("dl_total_compensation", mPCZE.getText().toString().trim());
				jo_param.put("dl_compensation_explan", mPCSM.getText().toString().trim());
				// The original amount is sent as a number next to the possibly edited
				// w_agency_cost.
				jo_param.put("dl_oraginal_agency_cost", mDSHK);
				jo_param.put("dl_goods_is_return",
						mReturnGoods.getCheckedRadioButtonId() == R.id.rb_no ? "0" : "1");
				jo.put("req_params", jo_param);

				new AsyncReturnT(GoodReturnFromReceiver.this).execute(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	private class AsyncReturnT extends AsyncT {

		public AsyncReturnT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject result) {
			Toast.makeText(GoodReturnFromReceiver.this, "发起退货成功", Toast.LENGTH_SHORT).show();

			setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "发起退货失败";
		}

		@Override
		public void afterAll() {
		}

	}

}
