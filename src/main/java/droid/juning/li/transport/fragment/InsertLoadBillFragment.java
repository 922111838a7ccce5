/*
 * Lets the user attach a set of waybill numbers, passed in as JSON arguments, to a chosen bill and
 * record its costs. Touching the spinner runs QueryLoadBillsT, whose reply becomes the ZCDHadapter
 * list. Choosing an item runs QueryBillInfoT, which fills the station, vehicle, driver and cost
 * views. onAddButtonClicked checks the four cost fields and the selection, builds the update
 * request and hands it to CommitLoadBillT, which returns the bill number to the host CstmActivity2
 * and finishes it. The tasks only start from listeners on views set up in onCreateView, so the
 * view fields their handleResult methods write are already assigned.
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

public class InsertLoadBillFragment extends Fragment implements IFragmentEvent, View.OnTouchListener, AdapterView.OnItemSelectedListener {

	/**
	 * The selected string here is the bill number used by both the detail query and the commit.
	 */
	private Spinner mZCDH;
	private ZCDHadapter mAdapter;
	private TextView mSFZ;
	private TextView mDDZ;
	private TextView mDHWD;
	private TextView mCPH;
	private TextView mSJXM;
	private TextView mSJDH;
	private EditText mJYF;
	private EditText mZXF;
	private EditText mYF;
	private EditText mGLF;
	private EditText mBZ;
	
	/**
	 * Read once from the arguments and sent back unchanged as w_bill_no in the commit request; it
	 * stays null when parsing throws.
	 */
	private JSONArray mBillArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		try {
			// The argument holds a whole request object, and only its req_params.w_bill_no array
			// is kept: {"req_params":{"w_bill_no":[...]}} yields that inner array.
			mBillArray = new JSONObject(getArguments().getString("billInfo")).getJSONObject("req_params").getJSONArray("w_bill_no");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		View rootView = inflater.inflate(R.layout.f_history_load_bill, null);
		
		// The adapter starts with no array, so getCount is 0 and the spinner shows nothing until
		// the first list query returns.
		mAdapter = new ZCDHadapter();
		mZCDH = (Spinner) rootView.findViewById(R.id.spinner_zcd);
		mZCDH.setAdapter(mAdapter);
		mZCDH.setOnTouchListener(this);
		mZCDH.setOnItemSelectedListener(this);
		
		mSFZ = (TextView) rootView.findViewById(R.id.tv_sfz);
		mDDZ = (TextView) rootView.findViewById(R.id.tv_ddz);
		mDHWD = (TextView) rootView.findViewById(R.id.tv_dhwd);
		mCPH = (TextView) rootView.findViewById(R.id.tv_cph);
		mSJXM = (TextView) rootView.findViewById(R.id.tv_sjxm);
		mSJDH = (TextView) rootView.findViewById(R.id.tv_sjdh);
		
		mJYF = (EditText) rootView.findViewById(R.id.et_jyf);
		mZXF = (EditText) rootView.findViewById(R.id.et_zxf);
		mYF = (EditText) rootView.findViewById(R.id.et_yf);
		mGLF = (EditText) rootView.findViewById(R.id.et_glf);
		mBZ = (EditText) rootView.findViewById(R.id.et_bz);
		
		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The item at the chosen position is the bill number string that QueryBillInfoT.post reads
		// as params[0].
		new QueryBillInfoT(getActivity()).execute(mAdapter.getItem(position));
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	// Reloads the load bill list each time the spinner is touched
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		new QueryLoadBillsT(getActivity()).execute();
		// Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
		// while the list reloads.
		return false;
	}


	@Override
	public void onAddButtonClicked() {
		
		// The two arrays are paired by index: if mZXF is blank after trimming, the loop stops at i
		// = 1, shows the name at index 1 and sends nothing; mBZ is never checked.
		TextView[] nonNulls = new TextView[] {mJYF, mZXF, mYF, mGLF};
		String[] nonNullNames = new String[] {"加油费", "装卸费", "运费", "过路费"};
		
		for (int i = 0; i < nonNulls.length; i++) {
			String str = nonNulls[i].getText().toString().trim();
			if (TextUtils.isEmpty(str)) {
				Toast.makeText(getActivity(), nonNullNames[i]+"不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		JSONObject rootObj = new JSONObject();
		// This is null while the list is empty, until the spinner is touched; nothing is sent
		// without a bill.
		String loadBillNo = (String) mZCDH.getSelectedItem();
		if (loadBillNo == null) {
			Toast.makeText(getActivity(), "请选择装车单", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The request puts the method name at the top and nests the user name and type, bill
		// number, waybill array and five text values under req_params.
		try {
			rootObj.put("method", "LSZCDGX");
			JSONObject paramObj = new JSONObject();

			paramObj.put("u_account", getCstmActivity().getLoginUser().getName());
			paramObj.put("u_user_type", getCstmActivity().getLoginUser().getType());
			
			paramObj.put("ld_bill_no", loadBillNo);
			paramObj.put("w_bill_no", mBillArray);
			// Values are sent untrimmed, so " 12 " passes the check above and goes out with its
			// spaces.
			paramObj.put("ld_oil_cost", mJYF.getText().toString());
			paramObj.put("ld_loading_cost", mZXF.getText().toString());
			paramObj.put("ld_transport_cost", mYF.getText().toString());
			paramObj.put("ld_toll", mGLF.getText().toString());
			paramObj.put("ld_remarks", mBZ.getText().toString());
			
			rootObj.put("req_params", paramObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The bill number is passed second so the task can hand it back to the activity in its
		// result.
		new CommitLoadBillT(getActivity()).execute(rootObj, loadBillNo);
		
	}
	
	
	/**
	 * Returns the host only when it is a CstmActivity2, otherwise null; the instanceof test alone
	 * already rejects null.
	 */
	private CstmActivity2 getCstmActivity() {
		Activity activity = getActivity();
		return (activity != null && activity instanceof CstmActivity2) ? (CstmActivity2) activity : null;
	}
	
	
	/**
	 * Fetches the bill numbers for the spinner, always with ld_type "1", and replaces the
	 * adapter's list with the reply's res_params array.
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
				paramObj.put("ld_type", "1");
				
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
			// optJSONArray gives null when res_params is absent or not an array; setArray accepts
			// that and getCount then reports an empty list.
			JSONArray arr = r.optJSONArray("res_params");
			mAdapter.setArray(arr);
		}

		@Override
		public void afterAll() {
		}
	}
	
	
	/**
	 * Sends a request prepared by onAddButtonClicked, then sets RESULT_OK on the host with the
	 * bill number as the ld_bill_no extra and finishes it.
	 */
	private class CommitLoadBillT extends AsyncT {
		
		private String _ldNo;

		public CommitLoadBillT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// _ldNo is written here and read in handleResult, so execute must receive the request
			// first and the bill number second.
			_ldNo = (String) params[1];
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public String getErrorMessage() {
			return "装车失败";
		}

		@Override
		public void handleResult(JSONObject r) {
			
			Intent data = new Intent();
			data.putExtra("ld_bill_no", _ldNo);
			// The task's own activity, which stays set after the fragment is detached.
			
			((CstmActivity2) getContext()).setResult(Activity.RESULT_OK, data);
			((CstmActivity2) getContext()).finish();
		}

		@Override
		public void afterAll() {
			
		}
		
	}
	
	
	/**
	 * Loads one bill's details by its number and copies them into the fragment's views.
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
				rootObj.put("method", "LSZCDXQ");
				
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
			return "查询装车单详情失败";
		}

		@Override
		public void handleResult(JSONObject r) {
			
			// If res_params is missing or not an object nothing changes. Otherwise every view is
			// overwritten, with optString giving "" for an absent key, so costs typed before
			// picking another bill are replaced.
			JSONObject obj = r.optJSONObject("res_params");
			
			if (obj != null) {
				mSFZ.setText(obj.optString("ld_start_station"));
				mDDZ.setText(obj.optString("ld_arrival_station"));
				mDHWD.setText(obj.optString("ld_arrival_account"));
				mCPH.setText(obj.optString("ld_plate_number"));
				mSJXM.setText(obj.optString("ld_driver_name"));
				mSJDH.setText(obj.optString("ld_driver_phone"));
				mJYF.setText(obj.optString("ld_oil_cost"));
				mZXF.setText(obj.optString("ld_loading_cost"));
				mYF.setText(obj.optString("ld_transport_cost"));
				mGLF.setText(obj.optString("ld_toll"));
				mBZ.setText(obj.optString("ld_remarks"));
			}
		}

		@Override
		public void afterAll() {
			
		}
		
	}
	
	
	/**
	 * Spinner adapter over a JSONArray of bill-number strings, where a position is used directly
	 * as an array index.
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
			// optString turns each element into text, so a number 42 becomes "42", and gives ""
			// for an index outside the array.
			return mLoadBills.optString(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no ids; every position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their style and only get new text; new rows are centred black
			// TextViews with a minimum height of 48 px and 16 sp text.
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
