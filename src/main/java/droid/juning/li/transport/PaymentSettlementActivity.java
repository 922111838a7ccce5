/*
 * Looks up load bills by number and settles the ones the user checks. A search click builds a JSON
 * request with method "YFCX", the login user's name and type and the formatted bill number.
 * AsyncSearchT posts it through ReqUtils.postFinance and puts the returned "res_params" array into
 * the adapter. The settle button gathers the "ld_bill_no" of each checked row into an array and
 * sends it with method "YFJS"; on success a dialog leaves the screen. mList and mAdapter share
 * state: checked positions index into the adapter's current data.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSettlementActivity extends CstmActivity implements
		View.OnClickListener {

	private PaymentSettleAdapter mAdapter;
	private EditText mSearchInput;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_standard);
		bindViews();
	}

	private void bindViews() {
		// Converts 8 dp to pixels for the added button's padding; for example, density 2.0 gives
		// 16 px on each side.
		int _8dp = (int) (8 * getResources().getDisplayMetrics().density);
		mSearchInput = (EditText) findViewById(R.id.et_search_content);
		mSearchInput.setHint("请输入装车单号");
		mSearchInput.setOnClickListener(this);
		// The adapter starts with no data until a search result arrives.
		mAdapter = new PaymentSettleAdapter(this, null);
		mList = (ListView) findViewById(R.id.lv_listview);
		// Multiple choice lets getCheckedItemPositions report several rows to settle at once.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(mAdapter);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
		Button btn = new Button(this);
		// Id 0 is what onClick's case 0 matches to recognise this button, which is built in code
		// rather than in the layout.
		btn.setId(0);
		btn.setSingleLine();
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setText("确认结算");
		btn.setTextSize(16);
		btn.setTextColor(Color.BLACK);
		btn.setPadding(_8dp, _8dp, _8dp, _8dp);
		btn.setOnClickListener(this);
		ll.addView(btn);
		((TextView) findViewById(R.id.tv_title)).setText("营业外支出结算");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// The trimmed input goes through getFormattedBillNo; an empty result only shows a hint
			// toast and sends no request.
			String billNo = getFormattedBillNo(mSearchInput.getText().toString().trim());
			if (!TextUtils.isEmpty(billNo)) {
				try {
					JSONObject rootObj = new JSONObject();
					rootObj.put("method", "YFCX");
					JSONObject paramObj = new JSONObject();
					paramObj.put("u_account", getLoginUser().getName());
					paramObj.put("u_user_type", getLoginUser().getType());
					paramObj.put("ld_bill_no", billNo);
					rootObj.put("req_params", paramObj);
					// The progress indicator is shown before the task starts, and the task's
					// afterAll dismisses it.
					showProgress();
					new AsyncSearchT(this).execute(rootObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "请输入装车单号", Toast.LENGTH_SHORT).show();
			}
			break;
		case 0:
			if (mList.getCheckedItemCount() <= 0) {
				Toast.makeText(this, "请至少选择一条装车单", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "YFJS");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				JSONArray billArr = new JSONArray();
				// The array can hold positions whose value is false, so each key is checked with
				// get. The loop runs from the last key down, so rows 0 and 2 checked give the
				// array [row 2's bill, row 0's bill].
				SparseBooleanArray checkedPos = mList.getCheckedItemPositions();
				if (checkedPos.size() > 0) {
					for (int i = checkedPos.size() - 1; i >= 0; i--) {
						int checkedPostion = checkedPos.keyAt(i);
						if (checkedPos.get(checkedPostion)) {
							billArr.put(mAdapter.getItem(checkedPostion)
									.getString("ld_bill_no"));
						}
					}
				}
				// Settlement sends the bill numbers as a JSON array, while search sends a single
				// string.
				paramObj.put("ld_bill_no", billArr);
				rootObj.put("req_params", paramObj);
				showProgress();
				new AsyncSettleT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_select_all:
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mList.setItemChecked(i, true);
			}
			break;
		case R.id.btn_select_invert:
			for (int i = 0; i < mAdapter.getCount(); i++) {
				mList.setItemChecked(i, !mList.isItemChecked(i));
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}

	private class PaymentSettleAdapter extends BillAdapter {

		public PaymentSettleAdapter(Context context, JSONArray data) {
			super(context, data);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder h,
				JSONObject lineData) {
			// The generic waybill holder is reused: the waybill field shows the bill number,
			// receiver shows the arrival account, and receiverPhone shows the branch settlement.
			// If a key is missing, the JSONException is printed and fields set before it keep
			// their new text.
			if (lineData != null) {
				try {
					AppUtils.setViewVisibility(h.moreView, View.GONE);
					String ldBillNo = lineData.getString("ld_bill_no");
					h.waybill.setText(ldBillNo);
					h.receiver.setText(lineData.getString("ld_arrival_account"));
					h.receiverPhone.setText(lineData.getString("ld_branch_settlement"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private class AsyncSearchT extends AsyncT {
		public AsyncSearchT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// params[0] is the request object that onClick passes to execute.
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				JSONArray arr = r.getJSONArray("res_params");
				// The result replaces the list and its checks, even when empty.
				if (arr != null) {
					// Clearing choices first stops old checked positions from applying to the rows
					// of the new result.
					mList.clearChoices();
					mAdapter.setDataArr(arr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "营业外支出查询失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}
	
	private class AsyncSettleT extends AsyncT {
		public AsyncSettleT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			// Confirming the success dialog leaves the screen through onBackPressed.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			};
			SimpleDialog.show(PaymentSettlementActivity.this, "营业外支出结算成功", l);
		}

		@Override
		public String getErrorMessage() {
			return "营业外支出结算失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}
}
