/*
 * Lets the logged-in user find waybills, either by bill number or by a start and arrival station
 * pair, and void a checked subset of them. Every click goes through one onClick. A search builds a
 * request that doQuery remembers in mLastQuery and sends on a background task, and the task's
 * result replaces the list rows and clears old checks. The void button, created in code with id 0,
 * posts the checked bill numbers; when that result is handled, the remembered search runs again so
 * the list refreshes. Each task shows progress before it starts and dismisses it in afterAll.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessReceiptVoidActivity extends CstmActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private View mBillNoView, mStationsView;
	private EditText mBillNoInput;
	private EditText mSStationInput;
	private EditText mAStationInput;
	private Spinner mSearchType;
	private ListView mWaybillList;
	private MyBillAdapter mAdapter;
	private LinearLayout mLLButtons;
	/**
	 * Eight density-independent pixels converted to whole pixels, used for the void button's
	 * padding and left margin; e.g. density 1.5 gives 12, and density 2.75 gives 22 after the cast
	 * truncates.
	 */
	private int _8dp;
	/**
	 * Request of the most recent search, kept so doQuery(null) can send it again after a void; it
	 * stays null until the first search.
	 */
	private JSONObject mLastQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_receipt_void);

		mBillNoView = findViewById(R.id.fl_bill_input);
		mBillNoInput = (EditText) findViewById(R.id.et_bill_no);
		mStationsView = findViewById(R.id.ll_stations_input);
		mSearchType = (Spinner) findViewById(R.id.spinner_search_type);
		mSStationInput = (EditText) findViewById(R.id.et_start_station);
		mAStationInput = (EditText) findViewById(R.id.et_arrival_station);
		mSearchType.setOnItemSelectedListener(this);
		mAdapter = new MyBillAdapter(this, null);
		mWaybillList = (ListView) findViewById(R.id.lv_listview);
		mWaybillList.setAdapter(mAdapter);
		// Multiple choice keeps per-row checked state in the list itself, which the select-all,
		// invert and void handlers read and change.
		mWaybillList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_8dp = (int) (getResources().getDisplayMetrics().density * 8);
		mLLButtons = (LinearLayout) findViewById(R.id.ll_buttons);
		Button ok2voidBtn = new Button(this);
		// onClick tells this button apart from the layout's views by id 0, so no other view routed
		// to the same listener may use that id.
		ok2voidBtn.setId(0);
		ok2voidBtn.setSingleLine();
		ok2voidBtn.setBackgroundColor(Color.TRANSPARENT);
		ok2voidBtn.setText(R.string.ok_to_void);
		ok2voidBtn.setTextSize(16f);
		ok2voidBtn.setTextColor(Color.BLACK);
		ok2voidBtn.setPadding(_8dp, _8dp, _8dp, _8dp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = _8dp;
		ok2voidBtn.setLayoutParams(lp);
		ok2voidBtn.setOnClickListener(this);
		mLLButtons.addView(ok2voidBtn);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.business_receipt_void);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ib_search).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The same rule is used in onClick: position 0 means search by bill number, and any other
		// position means search by stations.
		if (position == 0) {
			// bill no
			AppUtils.setViewVisibility(mStationsView, View.GONE);
			AppUtils.setViewVisibility(mBillNoView, View.VISIBLE);
		} else {
			// stations
			AppUtils.setViewVisibility(mBillNoView, View.GONE);
			AppUtils.setViewVisibility(mStationsView, View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		String billNumber;
		String startStation;
		String arrivalStation;
		int selected;
		switch (v.getId()) {
		case R.id.ib_search:
			// search bills
			selected = mSearchType.getSelectedItemPosition();
			// Inputs not used by the chosen mode are sent as empty strings, so the request always
			// carries all three keys.
			startStation = "";
			arrivalStation = "";
			billNumber = "";
			if (selected == 0) {
				// search with bill no
				billNumber = getFormattedBillNo(mBillNoInput.getText().toString().trim());
			} else {
				// search with stations
				startStation = mSStationInput.getText().toString().trim();
				arrivalStation = mAStationInput.getText().toString().trim();

			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "YDCX");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				paramObj.put("w_start_station", startStation);
				paramObj.put("w_arrival_station", arrivalStation);
				paramObj.put("w_bill_no", billNumber);
				rootObj.put("req_params", paramObj);
				// doQuery stores this request before sending it, so a later void can repeat
				// exactly this search.
				doQuery(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_select_all:
			// select all
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mWaybillList.setItemChecked(i, true);
			}
			break;
		case R.id.btn_select_invert:
			// select invert
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Each row is flipped on its own; e.g. with rows 0 and 2 of three checked,
				// afterwards only row 1 is checked.
				mWaybillList.setItemChecked(i, !mWaybillList.isItemChecked(i));
			}
			break;
		case 0:
			// void some bills
			int checkedCount = mWaybillList.getCheckedItemCount();
			// With nothing checked, no request is sent and no progress is shown; break leaves the
			// switch.
			if (checkedCount <= 0) {
				Toast.makeText(this, "请选择至少一项运单", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "YDZF");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				JSONArray billArr = new JSONArray();
				// getCheckedItemPositions can also hold false entries for rows that were checked
				// and then unchecked, so each entry's value is tested before that row's bill
				// number is added.
				SparseBooleanArray checkedPos = mWaybillList.getCheckedItemPositions();
				if (checkedPos.size() > 0) {
					// Walking the keys from last to first puts bill numbers in descending row
					// order; e.g. checking rows 1 and 4 sends row 4's number and then row 1's.
					for (int i = checkedPos.size() - 1; i >= 0; i--) {
						int checkedPostion = checkedPos.keyAt(i);
						if (checkedPos.get(checkedPostion)) {
							billArr.put(mAdapter.getItem(checkedPostion).getString("w_bill_no"));
						}
					}
				}
				paramObj.put("waybills", billArr);
				rootObj.put("req_params", paramObj);
				showProgress();
				new VoidT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * A non-null argument becomes the remembered query. Null sends the remembered one again, as
	 * VoidT does after a void to refresh the list.
	 */
	private void doQuery(JSONObject obj) {
		if (obj != null) {
			mLastQuery = obj;
		}
		showProgress();
		new AsyncSearchBillsT(this).execute(mLastQuery);
	}

	/**
	 * Search bills.
	 */
	private class AsyncSearchBillsT extends AsyncT {

		public AsyncSearchBillsT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// The single execute argument is the request object built in onClick or remembered by
			// doQuery.
			JSONObject obj = (JSONObject) params[0];
			return ReqUtils.postLogistics(obj);
		}

		@Override
		public void handleResult(JSONObject r) {
			if (r != null) {
				try {
					JSONArray arr = r.getJSONArray("res_params");
					if (arr != null) {
						// Old checks are cleared before the rows are replaced, so checked
						// positions don't carry over to different bills. An empty result array
						// empties the list.
						mWaybillList.clearChoices();
						mAdapter.setDataArr(arr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public String getErrorMessage() {
			return "查询运单失败";
		}

		@Override
		public void afterAll() {
			// Dismisses the progress shown just before this task was executed, so each
			// showProgress is matched by one dismiss.
			dismissProgress();
		}

	}

	/**
	 * Void bills.
	 */
	private class VoidT extends AsyncT {

		public VoidT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject obj = (JSONObject) params[0];
			return ReqUtils.postLogistics(obj);
		}

		@Override
		public void handleResult(JSONObject r) {
			// The response body is not read; a toast confirms the void, and the last search is
			// repeated so the list shows the server's current bills.
			Toast.makeText(getContext(), "运单作废成功", Toast.LENGTH_SHORT).show();
			doQuery(null);
		}

		@Override
		public String getErrorMessage() {
			return "作废运单失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}

	}

	private class MyBillAdapter extends BillAdapter {

		public MyBillAdapter(Context context, JSONArray arr) {
			super(context, arr);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
			// A null row leaves the recycled view unchanged. If a key is missing, getString
			// throws: fields set before it keep their new values, and later fields are not
			// updated.
			if (lineData != null) {
				try {
					final String billNo = lineData.getString("w_bill_no");
					String shipTime = lineData.getString("w_shipments_time");
					// The listener captures this row's bill number and is set again on every bind,
					// so a recycled view always opens the details screen for the row it currently
					// shows.
					h.more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, BillInfoActivity.class);
							intent.putExtra("w_bill_no", billNo);
							mContext.startActivity(intent);
						}
					});
					h.waybill.setText(billNo);
					h.date.setText(Utils.wrapDate(shipTime));
					h.receiver.setText("发货："+lineData.getString("w_shipper"));
					h.receiverPhone.setText("收货：" + lineData.getString("w_consignee"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
