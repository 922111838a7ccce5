/*
 * Reassigns a waybill to a new buyer. onCreate reads the bill number and the original agency
 * amount from the JSON string in the "extra" intent value and shows the bill number. A text
 * watcher stops the entered collection amount from exceeding the original. The additional button
 * checks the required fields, then posts a JTHXMJ request through AsyncFindNewBuyerT. On success
 * it returns RESULT_OK and closes.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FindNewBuyerActivity extends CstmActivity implements View.OnClickListener{
	
	private String mBillNo;
	private TextView mBillNoInput;
	
	private EditText mXMJ, mDZ, mDH, mDSHK;
	private String mAgencyCost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If the extra is not valid JSON, the exception is caught and both fields stay null.
			JSONObject json = new JSONObject(getIntent().getStringExtra("extra"));
			mBillNo = json.optString("w_bill_no");
			mAgencyCost = json.optString("w_agency_cost");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_find_new_buyer);
		((TextView)findViewById(R.id.tv_title)).setText("找到新买家");
		
		mBillNoInput = (TextView)findViewById(R.id.tv_bill_no);
		mBillNoInput.setText(mBillNo);
		mXMJ = (EditText)findViewById(R.id.et_xmj);
		mDZ = (EditText)findViewById(R.id.et_dz);
		mDH = (EditText)findViewById(R.id.et_dh);
		mDSHK = (EditText)findViewById(R.id.et_dshk);
		mDSHK.addTextChangedListener(mAgencyCostWatcher);
		
		findViewById(R.id.btn_additional).setOnClickListener(this);
	}
	
	private TextWatcher mAgencyCostWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			float oldAgencyCost = Utils.parseFloat(mAgencyCost);
			float ac = Utils.parseFloat(s.toString().trim());
			// 避免超出代收货款，
			// 超出则设置为代收货款金额
			if (ac > oldAgencyCost) {
				mDSHK.setText(String.valueOf(oldAgencyCost));
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			// The address field is optional. The first empty required field shows a toast and
			// aborts the submit.
			EditText[] inputs = new EditText[] { mXMJ, mDH, mDSHK };
			String[] names = new String[] { "新买家", "新买家电话", "代收货款" };
			for (int i = 0; i < inputs.length; i++) {
				String val = inputs[i].getText().toString().trim();
				if (TextUtils.isEmpty(val)) {
					Toast.makeText(FindNewBuyerActivity.this, names[i] + "不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			try {
				JSONObject jo = new JSONObject();
				jo.put("method", "JTHXMJ");

				JSONObject jo_param = new JSONObject();
				jo_param.put("u_account", getLoginUser().getName());
				jo_param.put("u_user_type", getLoginUser().getType());
				jo_param.put("w_bill_no", mBillNo);
				
				jo_param.put("w_consignee", mXMJ.getText().toString().trim());
				jo_param.put("w_consignee_address", mDZ.getText().toString().trim());
				jo_param.put("w_consignee_phone", mDH.getText().toString().trim());
				
				jo_param.put("w_agency_cost", Utils.wrapNumber(mDSHK.getText().toString().trim()));
				
				jo_param.put("w_capital_cost", "");
				jo.put("req_params", jo_param);

				new AsyncFindNewBuyerT(FindNewBuyerActivity.this).execute(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	private class AsyncFindNewBuyerT extends AsyncT {
		
		public AsyncFindNewBuyerT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			Toast.makeText(FindNewBuyerActivity.this, "转给新买家成功 ", Toast.LENGTH_SHORT).show();
			
			setResult(RESULT_OK);
			
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "转给新买家失败";
		}

		@Override
		public void afterAll() {
		}

	}

}
