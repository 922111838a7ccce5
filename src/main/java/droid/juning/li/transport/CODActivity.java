/*
 * Lists waybills found by bill number, each with its shipper and agency cost, and settles the
 * checked ones. onClick handles every control. A search sends a finance request, and its result
 * replaces the rows and their checks. The button added in code with id 0 sends the checked bill
 * numbers; when that result is handled, a dialog appears, and confirming it leaves the screen.
 * Both background tasks show progress before they run and dismiss it in afterAll.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代收货款
 */
public class CODActivity extends CstmActivity implements View.OnClickListener {
	private EditText mSearchInput;
	private ListView mList;
	private CODAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_standard);
		bindViews();
	}

	private void bindViews() {
		// Eight dp in whole pixels for the settle button's padding; e.g. density 3 gives 24.
		int _8dp = (int) (getResources().getDisplayMetrics().density * 8);
		mSearchInput = (EditText) findViewById(R.id.et_search_content);
		mSearchInput.setHint("请输入运单号");
		// Clicks on the input reach onClick but match no case, so they fall to default and do
		// nothing.
		mSearchInput.setOnClickListener(this);
		mAdapter = new CODAdapter(this, null);
		mList = (ListView) findViewById(R.id.lv_listview);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(mAdapter);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
		Button btn = new Button(this);
		// Id 0 routes this button's clicks to the settle case in onClick, so no other view sent to
		// this listener may share that id.
		btn.setId(0);
		btn.setSingleLine();
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setText("确认放款");
		btn.setTextSize(16f);
		btn.setTextColor(Color.BLACK);
		btn.setPadding(_8dp, _8dp, _8dp, _8dp);
		btn.setOnClickListener(this);
		ll.addView(btn);
		((TextView) findViewById(R.id.tv_title)).setText("代收货款");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_all:
			// select all
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mList.setItemChecked(i, true);
			}
			break;
		case R.id.btn_select_invert:
			// select invert
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mList.setItemChecked(i, !mList.isItemChecked(i));
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_search:
			// search
			String billno = getFormattedBillNo(mSearchInput.getText().toString().trim());
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "HKCX");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				// Only the bill number filters this search; the shipper key is always sent empty.
				paramObj.put("w_bill_no", billno);
				paramObj.put("w_shipper", "");
				rootObj.put("req_params", paramObj);
				showProgress();
				new AsyncSearchT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0:
			// settle
			if (mList.getCheckedItemCount() <= 0) {
				Toast.makeText(this, "请至少选择一条运单", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "HKJS");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				JSONArray billArr = new JSONArray();
				// Entries for rows that were checked and then unchecked stay in this array as
				// false, so each value is tested before its bill number is used.
				SparseBooleanArray checkedPos = mList.getCheckedItemPositions();
				if (checkedPos.size() > 0) {
					for (int i = checkedPos.size() - 1; i >= 0; i--) {
						int checkedPostion = checkedPos.keyAt(i);
						if (checkedPos.get(checkedPostion)) {
							billArr.put(mAdapter.getItem(checkedPostion).getString("w_bill_no"));
						}
					}
				}
				// The settle request puts the array of checked bill numbers under the w_bill_no
				// key, in descending row order because of the reverse walk above.
				paramObj.put("w_bill_no", billArr);
				rootObj.put("req_params", paramObj);
				showProgress();
				new AsyncSettleT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Settle.
	 */
	private class AsyncSettleT extends AsyncT {

		public AsyncSettleT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// Both tasks on this screen post through postFinance, while the void screen's tasks
			// use postLogistics.
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			// The response is not read. Confirming the dialog calls onBackPressed, so the screen
			// closes instead of refreshing the list.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			};
			SimpleDialog.show(CODActivity.this, "放款成功", l);
		}

		@Override
		public String getErrorMessage() {
			return "放款失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}

	}

	/**
	 * Search bills.
	 */
	private class AsyncSearchT extends AsyncT {

		public AsyncSearchT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// The single execute argument is the search request built in onClick.
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				JSONArray arr = r.getJSONArray("res_params");
				// The result replaces the rows and their checks, even when empty.
				if (arr != null) {
					mList.clearChoices();
					mAdapter.setDataArr(arr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "查询代收货款失败";
		}

		@Override
		public void afterAll() {
			// Dismisses the progress shown just before this task was executed.
			dismissProgress();
		}

	}

	private class CODAdapter extends BillAdapter {

		public CODAdapter(Context context, JSONArray data) {
			super(context, data);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
			// A null row leaves the recycled view unchanged. A missing key makes getString throw,
			// so fields set before it keep their values and later ones are not updated.
			if (lineData != null) {
				try {
					final String billNo = lineData.getString("w_bill_no");
					String shipTime = lineData.getString("w_shipments_time");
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
					// The second line shows the agency cost between a label and a currency suffix;
					// e.g. a w_agency_cost of 120 appears as the label, 120 and the unit.
					h.receiverPhone.setText("代收货款：" + lineData.getString("w_agency_cost") + "元");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
