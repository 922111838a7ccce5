/*
 * Shows a waybill list fetched once when the screen opens. The intent's "json" extra is parsed
 * into a request body and posted through ReqUtils.postFinance. The res_params array from the reply
 * fills a BillAdapter subclass that maps waybill fields onto its row holder.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonOperationListActivity extends CstmActivity implements
		View.OnClickListener {

	private TextView mTitle;
	private ListView mListView;
	private MyBillAdapter mAdapter;
	private JSONObject mObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If parsing fails, mObject stays null and that null is still passed to AsyncQueryT.
			mObject = new JSONObject(getIntent().getStringExtra("json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_simple_list);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("运单列表");

		mAdapter = new MyBillAdapter(this, null);
		mListView = (ListView) findViewById(R.id.lv_listview);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);

		new AsyncQueryT(this).execute(mObject);
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any click leaves the screen.
		onBackPressed();
	}

	private class MyBillAdapter extends BillAdapter {

		public MyBillAdapter(Context context, JSONArray data) {
			super(context, data);
		}

		@Override
		public void adjustConvertView(int position, WaybillItem.WaybillHolder h,
				JSONObject lineData) {
			try {
				// Holder slots take other fields: the arrival station goes into receiver and the
				// goods quantity into receiverPhone.
				h.waybill.setText(lineData.getString("w_bill_no"));
				h.date.setText(lineData.getString("w_shipments_time"));
				h.receiver.setText(lineData.getString("w_arrival_station"));
				h.receiverPhone.setText(lineData.getString("goods_quantity"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private class AsyncQueryT extends AsyncT {

		public AsyncQueryT(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			// Progress appears before the request runs, and afterAll dismisses it.
			showProgress();
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				// The list is only filled when the reply carries res_params; otherwise the
				// exception is printed and the list stays empty.
				JSONArray arr = r.getJSONArray("res_params");
				mAdapter.setDataArr(arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "获取运单列表失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}

	}

}
