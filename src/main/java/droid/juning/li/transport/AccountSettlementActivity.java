/*
 * Screen that searches records and settles the checked ones. The spinner decides which input the
 * search reads: the ld bill number field at position 0, the waybill number field otherwise. The
 * search button posts a "YSCX" request and the returned array fills a multi-choice list. The
 * generated button posts a "YSJS" request carrying the waybill numbers of the checked rows. Both
 * requests go through ReqUtils.postFinance on an AsyncT subclass: progress is shown before execute
 * and dismissed in afterAll. A successful settlement opens a dialog whose button leaves the
 * screen.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.DialogInterface;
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
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettlementActivity extends CstmActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner mSpinner;
	private EditText mBillNoInput;
	private EditText mLdBillNoInput;
	private int mSearchType;
	private AccSettleAdapter mAdapter;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_spinner);
		bindViews();
	}

	private void bindViews() {
		// Converts 8dp to pixels for the button padding; at density 2.0 this gives 16 px.
		int _8dp = (int) (8F * getResources().getDisplayMetrics().density);

		// Starts at 0 to match the spinner's first position, so searches read the ld bill number
		// field until another item is picked.
		mSearchType = 0;
		mSpinner = (Spinner) findViewById(R.id.spinner_search_type);
		mSpinner.setOnItemSelectedListener(this);
		mBillNoInput = (EditText) findViewById(R.id.et_w_bill_no);
		mLdBillNoInput = (EditText) findViewById(R.id.et_ld_bill_no);

		mAdapter = new AccSettleAdapter(this, null);
		mList = (ListView) findViewById(R.id.lv_listview);
		// Multiple choice mode is what lets getCheckedItemPositions, select all and invert track
		// several rows at once.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(mAdapter);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
		Button btn = new Button(this);
		// onClick recognises the settlement button by id 0, so no other view wired to this
		// listener may carry that id.
		btn.setId(0);
		btn.setSingleLine();
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setText("确认结算");
		btn.setTextSize(16F);
		btn.setTextColor(Color.BLACK);
		btn.setPadding(_8dp, _8dp, _8dp, _8dp);
		btn.setOnClickListener(this);
		ll.addView(btn);
		((TextView) findViewById(R.id.tv_title)).setText("营业外收入结算");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ib_search).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions other than 0 and 1 leave visibility unchanged, yet the search then reads the
		// waybill field because it takes the else branch.
		mSearchType = position;
		if (mSearchType == 0) {
			AppUtils.setViewVisibility(mBillNoInput, View.GONE);
			AppUtils.setViewVisibility(mLdBillNoInput, View.VISIBLE);
		} else if (mSearchType == 1) {
			AppUtils.setViewVisibility(mLdBillNoInput, View.GONE);
			AppUtils.setViewVisibility(mBillNoInput, View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			// The count check keeps a settlement request with an empty waybill array from being
			// sent.
			if (mList.getCheckedItemCount() <= 0) {
				Toast.makeText(this, "请至少选择一条运单", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject rootObj = new JSONObject();
					rootObj.put("method", "YSJS");
					JSONObject paramObj = new JSONObject();
					paramObj.put("u_account", getLoginUser().getName());
					paramObj.put("u_user_type", getLoginUser().getType());
					JSONArray billArr = new JSONArray();

					// The sparse array can keep rows that were unchecked with a false value, so
					// each entry's value is tested. Walking keys from high to low lists waybill
					// numbers in descending row order; checked rows 0 and 3 give [row 3, row 0].
					SparseBooleanArray checkedPos = mList
							.getCheckedItemPositions();
					if (checkedPos.size() > 0) {
						for (int i = checkedPos.size() - 1; i >= 0; i--) {
							int checkedPostion = checkedPos.keyAt(i);
							if (checkedPos.get(checkedPostion)) {
								billArr.put(mAdapter.getItem(checkedPostion)
										.getString("w_bill_no"));
							}
						}
					}

					paramObj.put("w_bill_no", billArr);
					rootObj.put("req_params", paramObj);
					// Progress is shown before execute so that afterAll has a dialog to dismiss.
					showProgress();
					new AsyncSettleT(this).execute(rootObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
		case R.id.ib_search:
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "YSCX");
				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());

				// The number from the chosen field is sent, and the other key is sent as an empty
				// string, so both keys are always present.
				if (mSearchType == 0) {
					String billNo = getFormattedBillNo(mLdBillNoInput.getText()
							.toString().trim());
					paramObj.put("ld_bill_no", billNo);
					paramObj.put("w_bill_no", "");
				} else {
					String billNo = getFormattedBillNo(mBillNoInput.getText()
							.toString().trim());
					paramObj.put("w_bill_no", billNo);
					paramObj.put("ld_bill_no", "");
				}
				rootObj.put("req_params", paramObj);
				showProgress();
				new AsyncSearchT(this).execute(rootObj);
			} catch (JSONException e) {
				// Can not be reached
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
				// Toggles every row, so rows checked before become unchecked and the rest become
				// checked.
				mList.setItemChecked(i, !mList.isItemChecked(i));
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private class AsyncSettleT extends AsyncT {

		public AsyncSettleT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// params[0] must be the JSONObject passed to execute; any other type fails the cast.
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AccountSettlementActivity.this.onBackPressed();
				}
			};
			// The dialog's button calls onBackPressed, so the screen closes only after the success
			// message is acknowledged.
			SimpleDialog.show(AccountSettlementActivity.this, "营业外收入结算成功", l);
		}

		@Override
		public String getErrorMessage() {
			return "营业外收入结算失败";
		}

		@Override
		public void afterAll() {
			AccountSettlementActivity.this.dismissProgress();
		}

	}

	private class AsyncSearchT extends AsyncT {

		public AsyncSearchT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				JSONArray arr = r.getJSONArray("res_params");
				// The result replaces the rows, even when empty, and old checks are cleared. A
				// missing res_params throws and is only printed, keeping them.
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
			return "查询营业外收入结算失败";
		}

		@Override
		public void afterAll() {
			AccountSettlementActivity.this.dismissProgress();
		}

	}

	/**
	 * Fills each waybill row: the waybill slot gets w_bill_no, the receiver slot the shipper and
	 * the phone slot the service cost, and the more button opens BillInfoActivity for that
	 * waybill.
	 */
	private class AccSettleAdapter extends BillAdapter {

		public AccSettleAdapter(Context context, JSONArray data) {
			super(context, data);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder h,
				final JSONObject lineData) {
			if (lineData != null) {
				try {
					// A missing key throws before the remaining fields are set, and the exception
					// is only printed.
					final String billNo = lineData.getString("w_bill_no");
					h.more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// mContext comes from BillAdapter; the bill number is passed under the
							// same "w_bill_no" key the list data uses.
							Intent intent = new Intent(mContext,
									BillInfoActivity.class);
							intent.putExtra("w_bill_no", billNo);
							mContext.startActivity(intent);
						}
					});
					h.waybill.setText(billNo);
					h.receiver.setText(lineData.getString("w_shipper"));
					h.receiverPhone.setText(lineData.getString("w_service_cost"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
