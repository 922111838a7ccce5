/*
 * Lets the user assign waybill numbers, passed in as a JSON array argument, to a chosen bill and
 * record a settlement cost and remarks. Touching the spinner runs QueryLoadBillsT to fill
 * ZCDHadapter. Choosing an item runs QueryBillInfoT to fill the stations, arrival name and phone,
 * cost and remarks. onAddButtonClicked validates the input, builds the request and runs CommitT,
 * which sets RESULT_OK with the bill number on the host CstmActivity2 and finishes it. The tasks
 * write view fields that onCreateView assigns before any listener can start them.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.CstmActivity2;
import droid.juning.li.transport.R;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertPeihuoFragment extends Fragment implements IFragmentEvent, View.OnTouchListener, AdapterView.OnItemSelectedListener {

	private Spinner mZCDH;
	private ZCDHadapter mAdapter;
	private TextView mSFZ;
	private TextView mDDZ;
	private TextView mDHWDMC;
	private TextView mDHWDDH;
	private EditText mJSFY;
	private EditText mBZ;
	/**
	 * Parsed from the w_bill_no argument, which here is already a JSON array string. It is sent
	 * back unchanged in the commit and stays null if parsing throws.
	 */
	private JSONArray mBillNos;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		View rootView = inflater.inflate(R.layout.f_history_peihuo, null);
		
		try {
			mBillNos = new JSONArray(getArguments().getString("w_bill_no"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With no array yet, getCount is 0, so the spinner is empty until the first list query
		// returns.
		mAdapter = new ZCDHadapter();
		mZCDH = (Spinner) rootView.findViewById(R.id.spinner_zcd);
		mZCDH.setAdapter(mAdapter);
		mZCDH.setOnTouchListener(this);
		mZCDH.setOnItemSelectedListener(this);
		
		mSFZ = (TextView) rootView.findViewById(R.id.et_sfz);
		mDDZ = (TextView) rootView.findViewById(R.id.et_ddz);
		mDHWDMC = (TextView) rootView.findViewById(R.id.et_dhwdmc);
		mDHWDDH = (TextView) rootView.findViewById(R.id.et_dhwddh);
		
		mJSFY = (EditText) rootView.findViewById(R.id.et_jsfy);
		mBZ = (EditText) rootView.findViewById(R.id.et_bz);
		
		return rootView;
	}
	
	
	/**
	 * Gives the host only when it is a CstmActivity2, otherwise null.
	 */
	private CstmActivity2 getCstmActivity() {
		Activity activity = getActivity();
		return (activity != null && activity instanceof CstmActivity2) ? (CstmActivity2) activity : null;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The chosen item is the bill number string handed to QueryBillInfoT as params[0].
		new QueryBillInfoT(getActivity()).execute(mAdapter.getItem(position));
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	// Reloads the load bill list each time the spinner is touched
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		new QueryLoadBillsT(getActivity()).execute();
		// Not consuming the touch lets the spinner open its dropdown as usual while the list is
		// fetched.
		return false;
	}

	@Override
	public void onAddButtonClicked() {
		
		// Only the settlement cost is required. Trimming makes a value of only spaces count as
		// empty, while the untrimmed text is what gets sent.
		String jsfy = mJSFY.getText().toString().trim();
		
		// The empty case shows a message and ends without a request; the else branch is the only
		// path that sends one.
		if (TextUtils.isEmpty(jsfy)) {
			Toast.makeText(getActivity(), "结算费用不能为空", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject rootObj = new JSONObject();
			// This is null while the list is empty, until the spinner is touched; nothing is sent
			// without a bill.
			String loadBillNo = (String) mZCDH.getSelectedItem();
			if (loadBillNo == null) {
				Toast.makeText(getActivity(), "请选择配货单", Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				// The method name sits at the top, and the user name and type, bill number,
				// waybill array, cost and remarks go under req_params.
				rootObj.put("method", "LSPHDGX");
				JSONObject paramObj = new JSONObject();
				
				paramObj.put("u_account", getCstmActivity().getLoginUser().getName());
				paramObj.put("u_user_type", getCstmActivity().getLoginUser().getType());
				
				paramObj.put("ld_bill_no", loadBillNo);
				paramObj.put("w_bill_no", mBillNos);
				paramObj.put("ld_settlement_cost", mJSFY.getText().toString());
				paramObj.put("ld_remarks", mBZ.getText().toString());
				
				rootObj.put("req_params", paramObj);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The bill number rides along as the second argument so CommitT can return it to the
			// host.
			new CommitT(getActivity()).execute(rootObj, loadBillNo);
		}
		
	}
	
	
	/**
	 * Requests the bill number list with ld_type "2" and replaces the adapter's array with the
	 * reply's res_params.
	 */
	private class QueryLoadBillsT extends AsyncT {

		public QueryLoadBillsT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			
			JSONObject rootObj = new JSONObject();
			try {
				rootObj.put("method", "YZCCX");
				
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", ((CstmActivity2) getContext()).getLoginUser().getName());
				paramObj.put("u_user_type", ((CstmActivity2) getContext()).getLoginUser().getType());
				paramObj.put("ld_type", "2");
				
				rootObj.put("req_params", paramObj);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return ReqUtils.postLogistics(rootObj);
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public void handleResult(JSONObject r) {
			// A missing or non-array res_params becomes null, which the adapter shows as an empty
			// list.
			JSONArray arr = r.optJSONArray("res_params");
			mAdapter.setArray(arr);
		}

		@Override
		public void afterAll() {
		}
		
	}
	
	
	/**
	 * Fetches one bill's details by number and writes them into the views.
	 */
	private class QueryBillInfoT extends AsyncT {

		public QueryBillInfoT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			String ldBill = (String) params[0];
			
			JSONObject rootObj = new JSONObject();
			try {
				rootObj.put("method", "LSPHDXQ");
				
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", ((CstmActivity2) getContext()).getLoginUser().getName());
				paramObj.put("u_user_type", ((CstmActivity2) getContext()).getLoginUser().getType());
				paramObj.put("ld_bill_no", ldBill);
				
				rootObj.put("req_params", paramObj);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return ReqUtils.postLogistics(rootObj);
		}

		@Override
		public String getErrorMessage() {
			return "查询配货详情失败";
		}

		@Override
		public void handleResult(JSONObject r) {
			
			// A missing or non-object res_params leaves the views as they are. Otherwise absent
			// keys become "", and the editable cost and remarks are replaced by the stored values.
			JSONObject obj = r.optJSONObject("res_params");
			
			if (obj != null) {
				mSFZ.setText(obj.optString("ld_start_station"));
				mDDZ.setText(obj.optString("ld_arrival_station"));
				mDHWDMC.setText(obj.optString("ld_arrival_name"));
				mDHWDDH.setText(obj.optString("ld_arrival_phone"));
				mJSFY.setText(obj.optString("ld_settlement_cost"));
				mBZ.setText(obj.optString("ld_remarks"));
			}
		}

		@Override
		public void afterAll() {
		}
		
	}
	
	
	/**
	 * Posts the prepared request and passes the bill number back to the host as the ld_bill_no
	 * extra with RESULT_OK before finishing it.
	 */
	private class CommitT extends AsyncT {
		
		private String _ldNo;

		public CommitT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// handleResult reads _ldNo, so it is taken from params[1] before the request in
			// params[0] is posted.
			_ldNo = (String) params[1];
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public String getErrorMessage() {
			return "配货失败";
		}

		@Override
		public void handleResult(JSONObject r) {
			
			Intent data = new Intent();
			data.putExtra("ld_bill_no", _ldNo);
			
			((CstmActivity2) getContext()).setResult(Activity.RESULT_OK, data);
			((CstmActivity2) getContext()).finish();
		}

		@Override
		public void afterAll() {
			
		}
		
	}
	
	/**
	 * Adapter over a JSONArray of bill-number strings, indexed directly by spinner position.
	 */
	private class ZCDHadapter extends BaseAdapter {

		private JSONArray mLoadBills;
		
		private void setArray(JSONArray array) {
			mLoadBills = array;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mLoadBills == null) ? 0 : mLoadBills.length();
		}

		@Override
		public String getItem(int position) {
			// optString converts any element to text and returns "" for an index outside the
			// array.
			return mLoadBills.optString(position);
		}

		@Override
		public long getItemId(int position) {
			// No stable ids are kept; each position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are centred black TextViews at least 48 px high with 16 sp text; reused
			// rows only get their text replaced.
			if (convertView == null) {
				TextView tv = new TextView(getActivity());
				tv.setGravity(Gravity.CENTER);
				tv.setMinHeight(48);
				tv.setTextSize(16);
				tv.setTextColor(Color.BLACK);
				convertView = tv;
			}
			((TextView) convertView).setText(getItem(position));
			return convertView;
		}
		
	}

}
