package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the receipt list for the query passed in the "params" extra. The "title" extra names the
 * list in the header and in the error message.
 */
public class ReceiptMonthlyListActivity extends CstmActivity implements OnClickListener {
	
	private MonthlyAdapter mAdapter;
	private JSONObject mParamObj;
	private ListView mListView;
	private String mTitleText;
	private TextView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "列表" suffix is added once here, and getErrorMessage reuses this text rather than the
		// raw extra.
		mTitleText = getIntent().getStringExtra("title")+"列表";
		try {
			mParamObj = new JSONObject(getIntent().getStringExtra("params"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_receipt_monthly_list);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText(mTitleText);
		mAdapter = new MonthlyAdapter(this);
		mListView = (ListView) findViewById(R.id.lv_list);
		mListView.setAdapter(mAdapter);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),View.INVISIBLE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// The query starts as soon as the views exist. Rows appear later, through
		// ListT.handleResult.
		new ListT(this).execute(mParamObj);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Until setData is called, the list shows no rows, because getCount treats a null array as
	 * zero.
	 */
	private class MonthlyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private JSONArray mArr;

		private MonthlyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public void setData(JSONArray arr){
			mArr = arr;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mArr == null?0:mArr.length();
		}

		@Override
		public JSONObject getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = mArr.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder h;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.listitem_receipt_monthly, null);
				h = new ItemHolder();
				h.tv01 = (TextView) convertView.findViewById(R.id.tv01);
				h.tv02 = (TextView) convertView.findViewById(R.id.tv02);
				h.tv03 = (TextView) convertView.findViewById(R.id.tv03);
				h.tv04 = (TextView) convertView.findViewById(R.id.tv04);
				h.tv05 = (TextView) convertView.findViewById(R.id.tv05);
				h.tv06 = (TextView) convertView.findViewById(R.id.tv06);
				h.tv07 = (TextView) convertView.findViewById(R.id.tv07);
				h.tv08 = (TextView) convertView.findViewById(R.id.tv08);
				h.tv09 = (TextView) convertView.findViewById(R.id.tv09);
				h.tv10 = (TextView) convertView.findViewById(R.id.tv10);
				h.tv11 = (TextView) convertView.findViewById(R.id.tv11);
				// Keeping the holder as the view's tag lets recycled rows skip the eleven
				// findViewById lookups.
				convertView.setTag(h);
			}else{
				h = (ItemHolder) convertView.getTag();
			}
			JSONObject data = getItem(position);
			// optString yields "" for a missing key, so an absent field shows only its label.
			if(data!=null&&data.length()>0){
				h.tv01.setText("运单号:"+data.optString("w_bill_no"));
				h.tv02.setText(Utils.wrapDate(data.optString("w_shipments_time")));
				h.tv03.setText("托运人:"+data.optString("w_shipper"));
				h.tv04.setText("收货人:"+data.optString("w_consignee"));
				h.tv05.setText("到达站:"+data.optString("w_arrival_station"));
				h.tv06.setText("运费:"+data.optString("w_transport_cost"));
				h.tv07.setText("包装费:"+data.optString("w_packing_cost"));
				h.tv08.setText("中转费:"+data.optString("w_transit_cost"));
				h.tv09.setText("其它费用:"+data.optString("w_other_cost"));
				h.tv10.setText("代收保费:"+data.optString("w_agency_insurance_cost"));
				h.tv11.setText("合计:"+data.optString("w_total_cost"));
			}
			return convertView;
		}
		
		/**
		 * Caches the eleven TextViews of one row, tv01 to tv11, in the order getView fills them.
		 */
		private class ItemHolder{
			
			private TextView tv01;
			private TextView tv02;
			private TextView tv03;
			private TextView tv04;
			private TextView tv05;
			private TextView tv06;
			private TextView tv07;
			private TextView tv08;
			private TextView tv09;
			private TextView tv10;
			private TextView tv11;
		}
	}

	private class ListT extends AsyncT{
		
		public ListT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject object = null;
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "HDYJXQ");
				// params[0] is the JSONObject passed to execute in onCreate, and the cast fails
				// for any other type.
				rootObj.put("req_params", (JSONObject)params[0]);
				object = ReqUtils.postFinance(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				// getJSONArray throws when res_params is missing or not an array. That exception
				// is caught, and the list keeps its previous data.
				JSONArray arr = r.getJSONArray("res_params");
				mAdapter.setData(arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void afterAll(){
			
		}

		@Override
		public String getErrorMessage() {
			return "查询"+mTitleText+"失败";
		}

	}
}
