/*
 * Shows a form for dispatching the waybills whose numbers arrive as a JSON array string in the
 * "w_bill_no" argument. onAddButtonClicked, called by the host through IFragmentEvent, checks the
 * five required fields and builds a "ZCPH" request holding the host's login user, the bill numbers
 * and the form values. PeihuoT posts that request in the background. On a reply with "res_params",
 * it hands the new "ld_bill_no" back through the host's result and finishes the host. Every step
 * reaches the host through getCstmActivity, so the fragment expects a CstmActivity2 host.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import droid.juning.li.transport.CstmActivity2;
import droid.juning.li.transport.R;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPeihuoFragment extends Fragment implements IFragmentEvent{
	//运单号
	private JSONArray mBillNos;

	//始发站
	private EditText mSFZ;
	//到达站
	private EditText mDDZ;
	//到达网点名称
	private EditText mDHWDMC;
	//到达网点电话
	private EditText mDHWDDH;
	//结算费用
	private EditText mJSFY;
	//备注
	private EditText mBZ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_new_peihuo, null);
		try{
			// The argument must be JSON array text; if parsing fails, only the stack trace is
			// printed and mBillNos is not assigned.
			mBillNos = new JSONArray(getArguments().getString("w_bill_no"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		mSFZ = (EditText)v.findViewById(R.id.et_sfz);
		mDDZ = (EditText)v.findViewById(R.id.et_ddz);
		mDHWDMC = (EditText)v.findViewById(R.id.et_dhwdmc);
		mDHWDDH = (EditText)v.findViewById(R.id.et_dhwddh);
		mJSFY = (EditText)v.findViewById(R.id.et_jsfy);
		mBZ = (EditText)v.findViewById(R.id.et_bz);
		return v;
	}

	/**
	 * Returns null when the fragment is detached or its host is another activity type; callers
	 * below use the result without a null check.
	 */
	private CstmActivity2 getCstmActivity(){
		CstmActivity2 host = null;
		Activity activity = getActivity();
		if(activity != null && activity instanceof CstmActivity2){
			host = (CstmActivity2)activity;
		}
		return host;
	}

	@Override
	public void onAddButtonClicked() {
		String sfz = "始发站";
		String ddz = "到达站";
		String dhwdmc = "到货网点名称";
		String dhwddh = "到货网点电话";
		String jsfy = "结算费用";
		// ets and tips are parallel arrays, so index i pairs a field with its toast label; the
		// remarks field mBZ is left out and may be empty.
		EditText[] ets = new EditText[]{mSFZ, mDDZ, mDHWDMC, mDHWDDH, mJSFY};
		String[] tips = new String[]{sfz, ddz, dhwdmc, dhwddh, jsfy};
		for(int i = 0; i < ets.length; i++){
			// Trimming makes a whitespace-only entry count as empty; only the first empty field is
			// reported (origin and destination both blank gives just the origin toast).
			String text = ets[i].getText().toString().trim();
			if(TextUtils.isEmpty(text)){
				Toast.makeText(getActivity(), tips[i]+"不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		JSONObject jo = new JSONObject();
		try{
			// Request envelope: "method" names the server operation and "req_params" carries its
			// fields.
			jo.put("method", "ZCPH");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("u_account", getCstmActivity().getLoginUser().getName());
			jsonParams.put("u_user_type", getCstmActivity().getLoginUser().getType());
			// The JSONArray is nested as an array value, not re-encoded as a string.
			jsonParams.put("w_bill_no", mBillNos);
			jsonParams.put("ld_start_station", mSFZ.getText().toString().trim());
			jsonParams.put("ld_arrival_station", mDDZ.getText().toString().trim());
			jsonParams.put("ld_settlement_cost", mJSFY.getText().toString().trim());
			jsonParams.put("ld_arrival_name", mDHWDMC.getText().toString().trim());
			jsonParams.put("ld_arrival_phone", mDHWDDH.getText().toString().trim());
			jsonParams.put("ld_remarks", mBZ.getText().toString().trim());
			jo.put("req_params", jsonParams);
		}catch(JSONException e){
			e.printStackTrace();
		}
		new PeihuoT(getActivity()).execute(jo);
	}

	private class PeihuoT extends AsyncT{

		public PeihuoT(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress indicator shown here is dismissed in afterAll.
			getCstmActivity().showProgress();
		}

		@Override
		public JSONObject post(Object... params) {
			// params[0] is the request object passed to execute in onAddButtonClicked.
			return ReqUtils.postLogistics((JSONObject)params[0]);
		}

		@Override
		public void handleResult(JSONObject res) {
			// Only a reply containing "res_params" counts as success; optString yields "" if
			// "ld_bill_no" is absent, and the calling activity reads that extra from RESULT_OK.
			JSONObject jo = res.optJSONObject("res_params");
			if(jo != null){
				Intent i = new Intent();
				i.putExtra("ld_bill_no", jo.optString("ld_bill_no"));
				getCstmActivity().setResult(Activity.RESULT_OK, i);
				getCstmActivity().finish();
			}
		}

		@Override
		public String getErrorMessage() {
			// Failure text handed to AsyncT.
			return "配货失败";
		}

		@Override
		public void afterAll() {
			getCstmActivity().dismissProgress();
		}

	}
}
