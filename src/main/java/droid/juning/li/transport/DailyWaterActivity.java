/*
 * Shows a fixed list of four daily cash-flow categories with summaries fetched from the finance
 * service. onCreate starts AsyncQueryDailyT, which posts the request. Its handleResult builds
 * DailyWaterAdapter from the "res_params" object and attaches it to the list. Each row reads its
 * own sub-object by category key. Tapping a row opens DailyWaterDetailActivity with that key.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyWaterActivity extends CstmActivity implements AdapterView.OnItemClickListener{
	private ListView mList;
	private DailyWaterAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_water);
		
		mList = (ListView) findViewById(R.id.lv_listview);
		mList.setOnItemClickListener(this);
		
		((TextView)findViewById(R.id.tv_title)).setText("每日流水");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		
		
		// The progress shown here is dismissed in the task's afterAll.
		showProgress();
		new AsyncQueryDailyT(this).execute();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// mAdapter is set only in handleResult, and the list has no rows before then, so a click
		// always finds an adapter.
		String type = mAdapter.getType(position);
		Intent intent = new Intent(this, DailyWaterDetailActivity.class);
		// DailyWaterDetailActivity reads this key with getStringExtra("type") to pick the detail
		// category.
		intent.putExtra("type", type);
		startActivity(intent);
		
	}
	
	private class AsyncQueryDailyT extends AsyncT{
		public AsyncQueryDailyT(Context c) {
			super(c);
		}

		@Override
		public JSONObject post(Object... request) {
			try {
				JSONObject outer = new JSONObject();
				outer.put("method", "MRLS");
				JSONObject inner = new JSONObject();
				inner.put("u_account", getLoginUser().getName());
				inner.put("u_user_type", getLoginUser().getType());
				outer.put("req_params", inner);
				return ReqUtils.postFinance(outer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void handleResult(JSONObject data) {
			try {
				// A missing or non-object "res_params" throws JSONException, which is caught here,
				// and the list then keeps no adapter.
				JSONObject res = data.getJSONObject("res_params");
				if (res != null) {
					mAdapter = new DailyWaterAdapter(DailyWaterActivity.this, res);
					mList.setAdapter(mAdapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public String getErrorMessage() {
			return "查询每日流水失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}
	
	private class DailyWaterAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private JSONObject mData;
		/**
		 * The array order fixes row order; getType, getItem, the title and the margins all index
		 * it by list position.
		 */
		private final String[] TYPES = new String[]{
				"deliver_goods",
				"pick_up_goods",
				"nonbusiness_income",
				"nonbusiness_expenditure"
		};
		private DailyWaterAdapter(Context context, JSONObject data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
			// Converts 8 dp to pixels; at density 2.0 this gives 16.
			_8dp = (int) (8 * context.getResources().getDisplayMetrics().density);
		}
		public String getType(int position) {
			// Valid positions are 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
			return TYPES[position];
		}
		private class ViewHolder{
			private TextView title, summary;
			private View inner;
		}
		
		@Override
		public int getCount() {
			// The row count is always four, whatever keys the response holds.
			return TYPES.length;
		}

		@Override
		public JSONObject getItem(int position) {
			try {
				// A category missing from the response throws, is caught, and yields null, so that
				// row shows an empty summary.
				return mData.getJSONObject(TYPES[position]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_daily_water, null);
				h = new ViewHolder();
				h.inner = convertView.findViewById(R.id.ll_inner);
				h.title = (TextView) convertView.findViewById(R.id.tv_title);
				h.summary = (TextView) convertView.findViewById(R.id.tv_summary);
				
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			JSONObject lineData = getItem(position);
			h.title.setText(DailyWater.getTitle(TYPES[position]));
			// A reused row without data of its own shows no summary.
			h.summary.setText(lineData != null ? DailyWater.getSummary(TYPES[position], lineData) : "");
			RelativeLayout.LayoutParams lp;
			// A reused row already has params, which are changed in place; the cast assumes
			// ll_inner sits in a RelativeLayout.
			if (h.inner.getLayoutParams() == null) {
				lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			} else {
				lp = (RelativeLayout.LayoutParams) h.inner.getLayoutParams();
			}
			// Margins are set on every path because recycled rows keep earlier ones; with four
			// rows, row 0 gets an 8 dp top gap and row 3 an 8 dp bottom gap.
			if (position == 0) {
				lp.setMargins(0, _8dp, 0, 0);
			} else if (position == getCount() - 1) {
				lp.setMargins(0, 0, 0, _8dp);
			} else {
				lp.setMargins(0, 0, 0, 0);
			}
			h.inner.setLayoutParams(lp);
			return convertView;
			
		}
		private int _8dp;
		
	}
}
