/*
 * Lets the user send one waybill back to its shipper, taking the bill number and transport cost
 * from a JSON string extra. The cost shows in an editable field, and a watcher keeps any entry
 * from going above the original cost. On submit, the trimmed cost and bill number go into a JSON
 * request that AsyncHandleT posts through ReqUtils.postLogistics. When it hands back a result, the
 * activity finishes with RESULT_OK.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnToShipperActivity extends CstmActivity implements View.OnClickListener {

	private String mBillNo;
	/**
	 * Serves as both the starting value of the input and the upper limit the watcher enforces.
	 */
	private float mTransportCost;
	private TextView mBillNoView;
	private EditText mTransportCostInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			JSONObject json = new JSONObject(getIntent().getStringExtra("extra"));
			mBillNo = json.optString("w_bill_no");
			// If the extra is missing, is not JSON, or holds a cost that is not a number, the
			// catch sets the cost to 0, which also makes the limit 0.
			mTransportCost = Float.parseFloat(json.optString("w_transport_cost"));
		} catch (Exception e) {
			e.printStackTrace();
			mTransportCost = 0;
		}
		setContentView(R.layout.activity_return_to_shipper);
		
		((TextView) findViewById(R.id.tv_title)).setText("退回发货人");
		mBillNoView = (TextView) findViewById(R.id.tv_bill_no);
		mBillNoView.setText("运单号：" + mBillNo);
		
		mTransportCostInput = (EditText) findViewById(R.id.et_transport_cost);
		// The field is filled before the watcher is attached, so this first value is not checked
		// against the limit.
		mTransportCostInput.setText(mTransportCost + "");
		mTransportCostInput.addTextChangedListener(mYFAmountWatcher);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_additional).setOnClickListener(this);
	}
	// Keeps the entered cost from exceeding the original transport cost
	private TextWatcher mYFAmountWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// Empty or unparseable text stays at 0 and never goes over the limit, so the user can
			// clear the field.
			float insert = 0;
			try {
				insert = Float.parseFloat(s.toString());
			} catch (Exception e) {}
			// Example: with a limit of 80, typing 95 resets the text to "80.0". The reset calls
			// this watcher again, but 80 is not above 80, so it stops.
			if (insert > mTransportCost) {
				mTransportCostInput.setText(mTransportCost + "");
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			// The trimmed text is sent as typed; only emptiness is checked here.
			String tc = mTransportCostInput.getText().toString().trim();
			if (TextUtils.isEmpty(tc)) {
				Toast.makeText(this, "运费不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "JTHTH");
				
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				paramObj.put("w_bill_no", mBillNo);
				paramObj.put("w_transport_cost", tc);
				
				rootObj.put("req_params", paramObj);
				
				new AsyncHandleT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	/**
	 * Posts the request built in onClick through ReqUtils.postLogistics. handleResult shows a
	 * toast, sets RESULT_OK and finishes the activity. afterAll does nothing, and no progress is
	 * shown.
	 */
	private class AsyncHandleT extends AsyncT {

		public AsyncHandleT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject root = (JSONObject) params[0];
			return ReqUtils.postLogistics(root);
		}

		@Override
		public void handleResult(JSONObject r) {
			Toast.makeText(ReturnToShipperActivity.this, "退回发货人成功", Toast.LENGTH_SHORT).show();
			ReturnToShipperActivity.this.setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "退回发货人失败";
		}

		@Override
		public void afterAll() {
			
		}
	}
}
