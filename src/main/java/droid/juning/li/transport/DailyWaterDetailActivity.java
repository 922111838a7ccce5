/*
 * Lists the detail records of one cash-flow category, 10 at a time. The category comes from the
 * "type" extra. loadPage marks a load in progress and starts AsyncQueryDailyT with offset, page
 * size and an append flag. handleResult advances mStart, clears or extends mListData, and
 * refreshes the adapter. Stopping a scroll on the last row calls loadPage for the next page.
 * mLoading blocks overlapping loads until afterAll clears it.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyWaterDetailActivity extends CstmActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * This is both the rows requested per call and the step added to mStart after each result.
	 */
	private static final int ITEMS_PER_PAGE = 10;
	private String mType;
	private ListView mList;
	private DailyWaterDetailAdapter mAdapter;
	private ArrayList<JSONObject> mListData = new ArrayList<JSONObject>();
	/**
	 * This is the offset of the next page to request; only handleResult advances it.
	 */
	private int mStart = 0;
	private boolean mLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = getIntent().getStringExtra("type");
		setContentView(R.layout.activity_daily_water_detail);
		mAdapter = new DailyWaterDetailAdapter(this);
		mList = (ListView) findViewById(R.id.lv_details);
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(this);
		((TextView)findViewById(R.id.tv_title)).setText(DailyWater.getTitle(mType));
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		
		mStart = 0;
		// The first load does not append, so handleResult clears any earlier rows.
		loadPage(mStart, false);
		
	}
	@Override
	public void onClick(View v) {
		onBackPressed();
		
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A scroll that stops on the last row loads the next page, unless one is loading.
		if (scrollState == SCROLL_STATE_IDLE && !mLoading
				&& view.getLastVisiblePosition() == mAdapter.getCount() - 1) {
			// After the first page mStart is 10, so this sends start_row "10" and adds the rows to
			// the list.
			loadPage(mStart, true);
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	private void loadPage(int start, boolean append) {
		// The flag is set before the task starts, so another idle scroll during the request cannot
		// start a second load.
		mLoading = true;
		showProgress();
		// The argument order must match the casts in post: Integer, Integer, Boolean.
		new AsyncQueryDailyT(this).execute(start, ITEMS_PER_PAGE, append);
	}
	
	private class DailyWaterDetailAdapter extends BaseAdapter{
		private DailyWaterDetailAdapter(Context context) {
			mContext = context;
			_48dp = (int) (48 * getResources().getDisplayMetrics().density);
			_8dp = (int) (8 * getResources().getDisplayMetrics().density);
		}
		private Context mContext;
		@Override
		public int getCount() {
			return mListData == null? 0 :mListData.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews built in code; a recycled row keeps its styling and only
			// gets new text.
			if (convertView == null) {
				TextView tv = new TextView(mContext);
				tv.setMinHeight(_48dp);

				tv.setTextSize(16);
				
				// Adds 8 dp of extra spacing between lines, with a multiplier of 1.
				tv.setLineSpacing(_8dp, 1);
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				convertView = tv;
			}
			((TextView)convertView).setText(DailyWater.getDetail(mType, getItem(position)));
			return convertView;
		}

		private int _48dp,_8dp;
		
	}
	
	private class AsyncQueryDailyT extends AsyncT{
		public AsyncQueryDailyT(Context c) {
			super(c);
		}
		private boolean mAppend;
		@Override
		public JSONObject post(Object... request) {
			
			int start = (Integer) request[0], rows = (Integer)request[1];
			// Kept on the task so handleResult knows whether to replace or extend the list; each
			// load creates its own task.
			mAppend = (Boolean) request[2];
			try {
				JSONObject outer = new JSONObject();
				outer.put("method", "MRLSXQ");
				JSONObject inner = new JSONObject();
				inner.put("u_account", getLoginUser().getName());
				inner.put("u_user_type", getLoginUser().getType());
				inner.put("detail_type", DailyWater.getTypeCode(mType));

				// Offset and row count are sent as strings.
				inner.put("start_row", String.valueOf(start));
				inner.put("rows", String.valueOf(rows));
				outer.put("req_params", inner);
				return ReqUtils.postFinance(outer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void handleResult(JSONObject data) {
			// The offset moves by a full page before parsing, however many entries arrive, so
			// requests go 0, 10, 20 and so on.
			mStart += ITEMS_PER_PAGE;
			if (!mAppend) {
				mListData.clear();
			}
			try {
				
				// If "res_params" is missing or is not an array, the exception is caught and the
				// adapter is still notified.
				JSONArray res = data.getJSONArray("res_params");
				if (res != null && res.length() > 0) {
					for (int i = 0 ; i < res.length() ; i++) {
						JSONObject entry = res.getJSONObject(i);
						// Empty objects are skipped, so a page can add fewer than 10 rows.
						if (entry.length() > 0 ){
							mListData.add(entry);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public String getErrorMessage() {
			return "查询每日流水详情失败";
		}

		@Override
		public void afterAll() {
			// Clearing the flag lets the next idle scroll on the last row load again.
			mLoading = false;
			dismissProgress();
		}
	}
}
