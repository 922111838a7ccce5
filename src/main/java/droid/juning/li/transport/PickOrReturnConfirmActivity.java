/*
 * Screen where an operator looks up waybills by number, ticks them in a multi-choice list, and
 * then either confirms pickup or return for all ticked bills in one TTHQR request, or sends
 * exactly one ticked bill to a damage flow. A search builds a TTHCX request, and
 * AsyncSearchLoadBillT loads the returned array into the adapter. A confirm runs
 * AsyncPickOrReturnT. When a single pickup is confirmed, its bill number rides along as a second
 * parameter, and on success AsyncPrintT fetches the bill's YDXQ details for a PrintDialog. The
 * damage flow starts GoodReturnFromReceiver with request code 0, and a RESULT_OK reply closes this
 * screen. The shared progress dialog is shown before each search or confirm and dismissed in the
 * tasks' afterAll.
 */
package droid.juning.li.transport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.print.PrintDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickOrReturnConfirmActivity extends CstmActivity implements View.OnClickListener
{

	private ListView mList;
	private MyBillAdapter mAdapter;

	private EditText mLoadNoInput;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_or_return_confirm);

		mLoadNoInput = (EditText) findViewById(R.id.et_load_number);
		mLoadNoInput.setHint("请输入运单号");
		// The adapter starts with null data, and only a successful search fills it.
		mAdapter = new MyBillAdapter(this, null);
		mList = (ListView) findViewById(R.id.lv_listview);
		mList.setAdapter(mAdapter);
		// Multiple choice mode is what makes getCheckedItemCount and getCheckedItemPositions work,
		// and the confirm, damage and select buttons all depend on them.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.pick_or_return_confirm);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_confirm_pick).setOnClickListener(this);
		findViewById(R.id.btn_confirm_return).setOnClickListener(this);
		findViewById(R.id.btn_confirm_damage).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the damage flow is started with request code 0, so a successful damage handling
		// also ends this screen.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				onBackPressed();
				break;

			case R.id.btn_search:
				// method TTHCX
				String loadNo = getFormattedBillNo(mLoadNoInput.getText().toString().trim());
				try
				{
					JSONObject rootObj = new JSONObject();
					rootObj.put("method", "TTHCX");

					JSONObject paramObj = new JSONObject();
					paramObj.put("u_account", getLoginUser().getName());
					paramObj.put("u_user_type", getLoginUser().getType());
					paramObj.put("w_bill_no", loadNo);
					// Only the bill number narrows the search, because consignee and consignee
					// phone are sent as empty strings.
					paramObj.put("w_consignee", "");
					paramObj.put("w_consignee_phone", "");
					rootObj.put("req_params", paramObj);

					showProgress();
					new AsyncSearchLoadBillT(this).execute(rootObj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;

			case R.id.btn_confirm_return:
			// Both confirm buttons share one path, and only the status differs: pickup sends "5"
			// and return sends "6".
			case R.id.btn_confirm_pick:
				int count = mList.getCheckedItemCount();
				if (count <= 0)
				{
					Toast.makeText(this, "请至少选择一条运单", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// method TTHQR
					String status = v.getId() == R.id.btn_confirm_pick ? "5" : "6";
					doConfirm(status);
				}
				break;

			case R.id.btn_select_all:
				// Each row the adapter holds is checked, not just the visible ones.
				for (int i = 0; i < mAdapter.getCount(); i++)
				{
					mList.setItemChecked(i, true);
				}
				break;

			case R.id.btn_select_invert:
				for (int i = 0; i < mAdapter.getCount(); i++)
				{
					// Flips each row, so with rows 0 and 2 of three checked, only row 1 is checked
					// afterwards.
					mList.setItemChecked(i, !mList.isItemChecked(i));
				}
				break;

			case R.id.btn_confirm_damage:
				// Damage handling works on exactly one bill, so zero or several checks only show a
				// toast.
				if (mList.getCheckedItemCount() != 1)
				{
					Toast.makeText(this, "请选择一项运单进行货损处理", Toast.LENGTH_SHORT).show();
				}
				else
				{

					String whichBillToDamage = null;
					String agencyCost = null;
					SparseBooleanArray checkedPos = mList.getCheckedItemPositions();
					if (checkedPos.size() > 0)
					{
						// The checked-position array can keep entries whose value is false after a
						// row is unchecked, so get() filters those out, and the first true entry
						// is the single checked row.
						for (int i = checkedPos.size() - 1; i >= 0; i--)
						{
							int checkedPostion = checkedPos.keyAt(i);
							if (checkedPos.get(checkedPostion))
							{
								// optString yields an empty string when the key is missing, so the
								// intent never carries a missing value from a row that lacks the
								// field.
								whichBillToDamage = mAdapter.getItem(checkedPostion).optString("w_bill_no");
								agencyCost = mAdapter.getItem(checkedPostion).optString("w_agency_cost");
								break;
							}
						}
					}

					// 进入货损流程
					Intent intent = new Intent(this, GoodReturnFromReceiver.class);
					intent.putExtra("w_bill_no", whichBillToDamage);
					// The damage screen receives the fixed good status "1", and the bill's agency
					// cost under the key "extra".
					intent.putExtra("good_status", "1");
					intent.putExtra("extra", agencyCost);
					// Request code 0 is the one onActivityResult checks before finishing.
					startActivityForResult(intent, 0);
				}
				break;
		}
	}

	/**
	 * Builds one TTHQR request that lists every checked bill with the given status, then starts
	 * the confirm task.
	 */
	private void doConfirm(String status)
	{
		try
		{
			JSONObject rootObj = new JSONObject();
			rootObj.put("method", "TTHQR");

			JSONObject paramObj = new JSONObject();
			paramObj.put("u_account", getLoginUser().getName());
			paramObj.put("u_user_type", getLoginUser().getType());
			JSONArray arr = new JSONArray();
			String whichBillToDetail = null;

			SparseBooleanArray checkedPos = mList.getCheckedItemPositions();
			if (checkedPos.size() > 0)
			{
				// The loop runs from the highest key down, so the checked rows 0 and 3 put bill 3
				// first, and whichBillToDetail ends on the lowest checked bill. That value is only
				// used when a single bill is checked.
				for (int i = checkedPos.size() - 1; i >= 0; i--)
				{
					int checkedPostion = checkedPos.keyAt(i);
					if (checkedPos.get(checkedPostion))
					{
						JSONObject billObj = new JSONObject();
						// getString throws when a row lacks w_bill_no, which abandons the whole
						// request before the progress dialog is shown.
						whichBillToDetail = mAdapter.getItem(checkedPostion).getString("w_bill_no");
						billObj.put("w_bill_no", whichBillToDetail);
						billObj.put("w_status", status);
						arr.put(billObj);
					}
				}
			}

			paramObj.put("waybill_info", arr);
			rootObj.put("req_params", paramObj);

			showProgress();
			// A voucher print is only set up for a pickup of exactly one bill. Returns and
			// multi-bill pickups go to the plain success dialog.
			if ("5".equals(status) && mList.getCheckedItemCount() == 1)
			{
				// 如果提货只单独进行一件，则打印凭证
				new AsyncPickOrReturnT(this).execute(rootObj, whichBillToDetail);
			}
			else
			{
				new AsyncPickOrReturnT(this).execute(rootObj);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private class AsyncSearchLoadBillT extends AsyncT
	{

		public AsyncSearchLoadBillT(Context context)
		{
			super(context);
		}

		@Override
		public JSONObject post(Object... params)
		{
			JSONObject obj = (JSONObject) params[0];
			return ReqUtils.postLogistics(obj);
		}

		@Override
		public void handleResult(JSONObject result)
		{
			if (result != null)
			{
				try
				{
					JSONArray arr = result.getJSONArray("res_params");
					// The result replaces the list and its checks, even when empty. A missing
					// one keeps the list that is already shown.
					if (arr != null)
					{
						mList.clearChoices();
						mAdapter.setDataArr(arr);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public String getErrorMessage()
		{
			return "查询运单失败";
		}

		@Override
		public void afterAll()
		{
			dismissProgress();
		}
	}


	private class AsyncPickOrReturnT extends AsyncT
	{

		/**
		 * Set in post only when a second parameter was passed, so an empty value selects the
		 * dialog branch in handleResult.
		 */
		private String _printBillNo;

		public AsyncPickOrReturnT(Context context)
		{
			super(context);
		}

		@Override
		public JSONObject post(Object... params)
		{
			JSONObject obj = (JSONObject) params[0];
			// The second parameter is optional, and only doConfirm's single-pickup branch supplies
			// it.
			if (params != null && params.length >= 2)
			{
				_printBillNo = (String) params[1];
			}
			return ReqUtils.postLogistics(obj);
		}

		@Override
		public void handleResult(JSONObject result)
		{
			if (!TextUtils.isEmpty(_printBillNo))
			{
				Toast.makeText(PickOrReturnConfirmActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
				// The print task opens its own progress dialog, because this task's afterAll
				// dismisses the shared one.
				new AsyncPrintT(PickOrReturnConfirmActivity.this).execute(_printBillNo);
			}
			else
			{
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onBackPressed();
					}
				};
				// Tapping the success dialog's button leaves the screen through onBackPressed.
				SimpleDialog.show(PickOrReturnConfirmActivity.this, "操作成功！", l);
			}
		}

		@Override
		public String getErrorMessage()
		{
			return "提退货确认失败";
		}

		@Override
		public void afterAll()
		{
			dismissProgress();
		}
	}

	private class AsyncPrintT extends AsyncT
	{

		private String billNo;
		private ProgressDialog progress;

		public AsyncPrintT(Context context)
		{
			super(context);
			// The print step keeps its own cancellable ProgressDialog instead of the activity's
			// shared progress.
			progress = new ProgressDialog(context);
			progress.setMessage("请稍候...");
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(true);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progress.show();
		}

		@Override
		public JSONObject post(Object... params)
		{
			// billNo is kept on the task so that handleResult can pass it to the print dialog.
			billNo = (String) params[0];
			JSONObject object = null;
			try
			{
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "YDXQ");

				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				paramObj.put("w_bill_no", billNo);
				rootObj.put("req_params", paramObj);

				object = ReqUtils.postLogistics(rootObj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// This is null when building the JSON fails, so no request is sent in that case.
			return object;
		}

		@Override
		public void handleResult(JSONObject result)
		{
			JSONObject obj = result.optJSONObject("res_params");
			// The print dialog opens only when a bill number is known and res_params is a JSON
			// object.
			if (!TextUtils.isEmpty(billNo) && obj != null)
			{
				PrintDialog pd = new PrintDialog(PickOrReturnConfirmActivity.this);
				pd.setBill(billNo, obj);
				pd.setActivity(PickOrReturnConfirmActivity.this);
				pd.show();
			}
		}

		@Override
		public String getErrorMessage()
		{
			return null;
		}

		@Override
		public void afterAll()
		{
			progress.dismiss();
		}
	}

	private class MyBillAdapter extends BillAdapter
	{
		public MyBillAdapter(Context context, JSONArray data)
		{
			super(context, data);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder holder, JSONObject lineData)
		{
			if (lineData != null)
			{
				// Declared final so the click listener below can capture it.
				final String billNo = lineData.optString("w_bill_no");
				String shipTime = lineData.optString("w_shipments_time");
				holder.more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(mContext, BillInfoActivity.class);
						intent.putExtra("w_bill_no", billNo);
						mContext.startActivity(intent);
					}
				});
				holder.waybill.setText("发货：" + lineData.optString("w_shipper"));
				holder.date.setText(Utils.wrapDate(shipTime));
				holder.receiver.setText("收货：" + lineData.optString("w_consignee"));
				// The view named for the receiver phone shows the w_agency_cost value.
				holder.receiverPhone.setText("代收货款：" + lineData.optString("w_agency_cost"));
			}
		}
	}
}
