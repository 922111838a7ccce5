/*
 * Shows the loss or damage claim details for one waybill and lets the shipping branch agree or
 * disagree with returning the goods. onCreate reads the waybill number and claim id from the
 * intent and starts AsyncQueryT, which posts HSHDQRXQ and fills the views. The same reply also
 * stores the agency cost, the goods-returned flag and the transport cost, and confirmReturn sends
 * these back unchanged with HSHDQR. AsyncHandleT posts that request, and on success sets RESULT_OK
 * and closes the screen. The list screen reruns its query when it gets RESULT_OK.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发货网点退货确认
 * 
 */
public class GoodReturnShipperCheck extends CstmActivity implements View.OnClickListener {

	private String mBillNo;
	private String mId;

	private TextView mDSHK;
	private TextView mSFWDPC;
	private TextView mSHWDPC;
	private TextView mPCZE;
	private TextView mPCSM;
	private TextView mHWSFTH;

	/**
	 * Filled only by the detail reply; until it arrives this and the two fields below are still
	 * null.
	 */
	private String mDSHKval;

	private String mGoodIsReturn;
	private String mTransportCost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBillNo = getIntent().getStringExtra("w_bill_no");
		// The list screen passes the claim's dl_id under "extra"; it is sent as dl_id in both
		// requests.
		mId = getIntent().getStringExtra("extra");

		setContentView(R.layout.activity_good_return_shipper_check);

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("发货网点退货确认");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),
				View.INVISIBLE);

		mDSHK = (TextView) findViewById(R.id.tv_dshk);
		mSFWDPC = (TextView) findViewById(R.id.tv_sfwdpc);
		mSHWDPC = (TextView) findViewById(R.id.tv_shwdpc);
		mPCZE = (TextView) findViewById(R.id.tv_pcze);
		mPCSM = (TextView) findViewById(R.id.tv_pcsm);
		mHWSFTH = (TextView) findViewById(R.id.tv_hwsfth);

		findViewById(R.id.btn_bill_info).setOnClickListener(this);
		findViewById(R.id.btn_disagree_return).setOnClickListener(this);
		findViewById(R.id.btn_agree_return).setOnClickListener(this);

		new AsyncQueryT(this).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_bill_info:
			Intent intent = new Intent(GoodReturnShipperCheck.this,
					BillInfoActivity.class);
			intent.putExtra("w_bill_no", mBillNo);
			startActivity(intent);

			break;
		case R.id.btn_disagree_return:
			// "0" and "1" become dl_start_is_agree_return: disagree and agree.
			confirmReturn("0");
			break;
		case R.id.btn_agree_return:
			confirmReturn("1");
			break;
		}
	}

	private void confirmReturn(String agree) {
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("method", "HSHDQR");

			JSONObject paramObj = new JSONObject();
			paramObj.put("u_account", getLoginUser().getName());
			paramObj.put("u_user_type", getLoginUser().getType());
			paramObj.put("w_bill_no", mBillNo);
			paramObj.put("dl_id", mId);
			// These three values come from the detail reply, so a confirm sent before the reply
			// arrives carries them as null.
			paramObj.put("w_transport_cost", mTransportCost);
			paramObj.put("dl_goods_is_return", mGoodIsReturn);
			paramObj.put("dl_start_is_agree_return", agree);
			paramObj.put("dl_new_agency_cost", mDSHKval);

			rootObj.put("req_params", paramObj);

			new AsyncHandleT(this).execute(rootObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class AsyncQueryT extends AsyncT {
		public AsyncQueryT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {

			JSONObject result = null;

			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "HSHDQRXQ");

				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());

				paramObj.put("w_bill_no", mBillNo);
				paramObj.put("dl_id", mId);

				rootObj.put("req_params", paramObj);

				result = ReqUtils.postLogistics(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				// getJSONObject throws if res_params is missing or not an object; the exception is
				// caught and the views keep whatever they showed before.
				JSONObject resObj = r.getJSONObject("res_params");

				mDSHKval = resObj.optString("dl_new_agency_cost");
				mDSHK.setText(mDSHKval);
				mSFWDPC.setText(resObj.optString("dl_start_compensation"));
				mSHWDPC.setText(resObj.optString("dl_arrival_compensation"));
				mPCZE.setText(resObj.optString("dl_total_compensation"));
				mPCSM.setText(resObj.optString("dl_compensation_explan"));

				mGoodIsReturn = resObj.optString("dl_goods_is_return");
				// Only the exact string "1" shows yes; any other value, including the empty string
				// optString gives for a missing key, shows no.
				mHWSFTH.setText("1".equals(mGoodIsReturn) ? "是" : "否");

				mTransportCost = resObj.optString("w_transport_cost");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "查询货损、货丢单据详情失败";
		}

		@Override
		public void afterAll() {
			// If the detail query produced no handled result there is nothing to confirm, so the
			// screen closes.
			if (!isResultHandled())
				finish();
		}
	}

	private class AsyncHandleT extends AsyncT {
		public AsyncHandleT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// params[0] is the HSHDQR request object built by confirmReturn.
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			Toast.makeText(GoodReturnShipperCheck.this, "发货网点确认成功",
					Toast.LENGTH_SHORT).show();
			// The list screen receives RESULT_OK in onActivityResult and reruns its query to
			// refresh the rows.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "发货网点确认失败";
		}

		/**
		 * Nothing is done here, so after a failed confirm the screen stays open and either button
		 * can be pressed again.
		 */
		@Override
		public void afterAll() {
		}
	}

}
