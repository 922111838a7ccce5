/*
 * Lists non-operating income or expense entries for a chosen date range and lets the user check
 * several of them and void them through finance requests. Search, pull-down and a successful void
 * call loadData(false). Pull-up calls loadData(true), which pages by ITEMS_PER_PAGE. mStartRow and
 * mHasMorePages are shared between loadData, AsyncGetItemsT and the pull handlers. The spinner
 * sets mTab, which the next load sends as ie_type. The void button gathers the ie_id of each
 * checked row, adjusting for the header row, and VoidT posts them, then clears the checks and
 * reloads from row 0.
 */
package droid.juning.li.transport;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.adapter.FinancialItemAdapter;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作废营业外收支
 * 
 */
public class NonOperatingVoidActivity extends CstmActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * Values sent as ie_type; getTabBySpinner maps spinner position 1 to TAB_PAYMENT and any other
	 * position to TAB_ACCOUNTS.
	 */
	public static final String TAB_ACCOUNTS = "1";
	public static final String TAB_PAYMENT = "2";

	/**
	 * Only read when a load starts, so changing the spinner does not refresh an already shown list
	 * until the next search or pull.
	 */
	private String mTab = TAB_ACCOUNTS;

	private SimpleDateFormat mDateFormat;
	private TextView mFromDate;
	private TextView mToDate;
	private FinancialItemAdapter mAdapter;
	private Spinner mSpinner;
	private PullToRefreshListView mList;

	/**
	 * Sent as "rows" in each request and compared with the length of an appended page to decide
	 * whether more pages exist.
	 */
	private static final int ITEMS_PER_PAGE = 20;
	/**
	 * Only an appended page's result can set this to false; a fresh load sets it back to true.
	 */
	private boolean mHasMorePages = true;
	/**
	 * Offset of the most recently requested page, sent as start_row.
	 */
	private int mStartRow = 0;
	private NumberFormat mNumberFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_items);
		((TextView) findViewById(R.id.tv_title)).setText("营业外收支作废");

		mSpinner = (Spinner) findViewById(R.id.spinner_srzc);
		mSpinner.setAdapter(new MySpinnerAdapter(this));
		mSpinner.setOnItemSelectedListener(this);

		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Pads month and day to two digits, so month index 2 is shown as "03", keeping the
		// yyyy-MM-dd shape whose hyphens loadData strips.
		mNumberFormat = new DecimalFormat("00");
		mFromDate = (TextView) findViewById(R.id.tv_from);
		mToDate = (TextView) findViewById(R.id.tv_to);
		// Both ends start at today, so a first search covers today from 000000 to 235959.
		Date today = new Date(System.currentTimeMillis());
		mFromDate.setText(mDateFormat.format(today));
		mToDate.setText(mDateFormat.format(today));

		mFromDate.setOnClickListener(this);
		mToDate.setOnClickListener(this);

		mAdapter = new FinancialItemAdapter(this, null);
		mAdapter.setCheckVis(true);

		mList = (PullToRefreshListView) findViewById(R.id.lv_listview);
		mList.setMode(PullToRefreshBase.Mode.BOTH);
		mList.setOnRefreshListener(this);
		// Multiple-choice mode is what lets the void handler read back the checked positions,
		// which count the pull-to-refresh header as position 0.
		mList.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
		AppUtils.setViewVisibility(findViewById(R.id.select_buttons), View.VISIBLE);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
		Button voidBtn = new Button(this);
		// This fixed id is matched by the 0x2766 case in onClick, because the button is built in
		// code rather than declared in the layout.
		voidBtn.setId(0x2766);
		voidBtn.setText(R.string.do_void);
		voidBtn.setTextColor(Color.BLACK);
		voidBtn.setTextSize(16);
		voidBtn.setBackgroundColor(Color.TRANSPARENT);
		voidBtn.setPadding(12, 12, 12, 12);
		voidBtn.setOnClickListener(this);
		ll.addView(voidBtn);

		mList.setAdapter(mAdapter);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
	}

	/**
	 * An append load moves start_row forward one page, so after two pull-ups it is 40; afterAll
	 * moves it back when that page does not arrive. A fresh
	 * load resets it to 0 and allows paging again.
	 */
	private void loadData(boolean append) {
		if (append) {
			mStartRow += ITEMS_PER_PAGE;
		} else {
			mStartRow = 0;
			mHasMorePages = true;
		}
		showProgress();
		// Hyphens are removed and a time of day is appended, so the range runs from the first
		// second of the from-day to the last second of the to-day.
		String from = mFromDate.getText().toString().trim().replaceAll("-", "")
				+ "000000";
		String to = mToDate.getText().toString().trim().replaceAll("-", "")
				+ "235959";
		// The order must match the indexes read in post: tab, from, to, start row as an Integer,
		// append flag as a Boolean.
		new AsyncGetItemsT(this).execute(mTab, from, to, mStartRow, append);
	}

	private class AsyncGetItemsT extends AsyncT {

		/**
		 * Set in post and read later by handleResult and afterAll to tell an appended page from a
		 * fresh load.
		 */
		private boolean append = false;

		public AsyncGetItemsT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			String type = (String) params[0];
			String from = (String) params[1];
			String to = (String) params[2];
			int startRow = (Integer) params[3];
			append = (Boolean) params[4];

			// Stays null if building the request throws, and handleResult ignores a null reply.
			JSONObject result = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("method", "YYWSZCX");
				JSONObject p = new JSONObject();
				p.put("u_account", getLoginUser().getName());
				p.put("u_user_type", getLoginUser().getType());
				p.put("ie_start_date", from);
				p.put("ie_end_date", to);
				p.put("ie_type", type);
				// start_row and rows are sent as strings, not numbers.
				p.put("start_row", String.valueOf(startRow));
				p.put("rows", String.valueOf(ITEMS_PER_PAGE));

				obj.put("req_params", p);
				result = ReqUtils.postFinance(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void handleResult(JSONObject r) {
			// A null reply leaves the current rows and checks as they are.
			if (r != null) {
				try {
					JSONArray arr = r.getJSONArray("res_params");
					if (append) {
						JSONArray oldArr = mAdapter.getDataArr();
						mAdapter.setDataArr(joinJSONArray(oldArr, arr));
						// A full page of 20 rows keeps paging on. A page of 7 rows marks the end,
						// so the next pull-up shows a toast instead of loading.
						mHasMorePages = arr.length() >= ITEMS_PER_PAGE;

					} else {
						// A fresh load replaces the rows, so their old checks go too.
						mList.getRefreshableView().clearChoices();
						mAdapter.setDataArr(arr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Concatenates two arrays by writing each element out as JSON text and parsing the joined
		 * text again; null inputs count as empty. Elements are cast to JSONObject, and any
		 * exception is swallowed, leaving null as the result. Example: 2 old rows plus 3 new rows
		 * give a 5-element array.
		 */
		public JSONArray joinJSONArray(JSONArray larr, JSONArray rarr) {
			if (larr == null) {
				larr = new JSONArray();
			}
			if (rarr == null) {
				rarr = new JSONArray();
			}
			StringBuffer buffer = new StringBuffer();
			JSONArray array = null;
			try {
				int len = larr.length();
				JSONObject leftObj = null;
				for (int i = 0; i < len; i++) {
					leftObj = (JSONObject) larr.get(i);
					if (i == len - 1) {
						buffer.append(leftObj.toString());
					} else {
						buffer.append(leftObj.toString()).append(",");
					}
				}
				int rightLen = rarr.length();
				// The separating comma is added only when both sides have items, so two empty
				// inputs become "[]".
				if (len > 0 && rightLen > 0) {
					buffer.append(",");
				}
				JSONObject rightObj = null;
				for (int i = 0; i < rightLen; i++) {
					rightObj = (JSONObject) rarr.get(i);
					if (i == rightLen - 1) {
						buffer.append(rightObj.toString());
					} else {
						buffer.append(rightObj.toString()).append(",");
					}
				}
				buffer.insert(0, "[").append("]");
				array = new JSONArray(buffer.toString());
			} catch (Exception e) {
			}
			return array;
		}

		@Override
		public String getErrorMessage() {
			return "获取列表失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
			// A page that did not arrive is asked for again on the next pull-up.
			if (append && !isResultHandled()) {
				mStartRow -= ITEMS_PER_PAGE;
			}
			// Ends the pull indicator for search-triggered and pull-triggered loads alike.
			mList.onRefreshComplete();
		};

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the spinner's own selection instead of position; both give the same index here.
		mTab = getTabBySpinner();
	}

	private String getTabBySpinner() {
		int position = mSpinner.getSelectedItemPosition();
		String tab = null;
		switch (position) {
		case 1:
			tab = TAB_PAYMENT;
			break;
		default:
			tab = TAB_ACCOUNTS;
			break;
		}
		return tab;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private DatePickerDialog.OnDateSetListener mOnFromSetL = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker's month is zero-based, hence the +1: month index 0 is shown as "01".
			mFromDate.setText(year + "-"
					+ mNumberFormat.format(monthOfYear + 1) + "-"
					+ mNumberFormat.format(dayOfMonth));
		}
	};

	private DatePickerDialog.OnDateSetListener mOnToSetL = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mToDate.setText(year + "-" + mNumberFormat.format(monthOfYear + 1)
					+ "-" + mNumberFormat.format(dayOfMonth));
		}
	};

	/**
	 * Fixed two-entry adapter. The closed spinner shows each item's short name and the drop-down
	 * shows the full name. Observer registration does nothing because the items never change.
	 */
	private class MySpinnerAdapter implements SpinnerAdapter {

		private Context mContext;
		private ArrayList<Item> mItems;

		private MySpinnerAdapter(Context context) {
			mContext = context;
			mItems = new ArrayList<MySpinnerAdapter.Item>();
			Item item = new Item();
			item.setName("营业外收入");
			item.setShorName("收入");
			mItems.add(item);
			item = new Item();
			item.setName("营业外支出");
			item.setShorName("支出");
			mItems.add(item);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Item getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when given, since every view here is the same plain
			// TextView.
			if (null == convertView) {
				convertView = createTextView(mContext);
			}
			Item item = getItem(position);
			((TextView) convertView).setText(item.getShorName());
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (null == convertView) {
				convertView = createTextView(mContext);
			}
			Item item = getItem(position);
			((TextView) convertView).setText(item.getName());
			return convertView;
		}

		private TextView createTextView(Context context) {
			TextView tv = new TextView(context);
			tv.setTextSize(16);
			tv.setTextColor(Color.BLACK);
			// The density is cast to int before multiplying, so on a 1.5 density screen the
			// minimum height is 44 px, not 66.
			tv.setMinHeight(44 * (int) context.getResources()
					.getDisplayMetrics().density);
			tv.setPadding(12, 0, 12, 0);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			return tv;
		}

		private class Item {
			private String name;
			private String shorName;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getShorName() {
				return shorName;
			}

			public void setShorName(String shorName) {
				this.shorName = shorName;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			loadData(false);
			break;
		case R.id.tv_from: {
			// Uses the app's own DatePickerDialog class, which takes the platform
			// OnDateSetListener declared above.
			droid.juning.li.transport.view.DatePickerDialog dpd = new droid.juning.li.transport.view.DatePickerDialog(this);
			dpd.setOnDateSetListener(mOnFromSetL);
			dpd.setShowDay(true);
			dpd.show();
		}
			break;
		case R.id.tv_to: {
			droid.juning.li.transport.view.DatePickerDialog dpd = new droid.juning.li.transport.view.DatePickerDialog(this);
			dpd.setOnDateSetListener(mOnToSetL);
			dpd.setShowDay(true);
			dpd.show();
		}
			break;
		case R.id.btn_select_all:
			// list positions include the pull-to-refresh header
			for (int i = 1; i <= mAdapter.getCount(); i++) {
				mList.getRefreshableView().setItemChecked(i, true);
			}
			break;
		case R.id.btn_select_invert:
			// Toggles each data row at positions 1 to getCount, leaving the header at 0 untouched.
			for (int i = 1; i <= mAdapter.getCount(); i++) {
				mList.getRefreshableView().setItemChecked(i, !mList.getRefreshableView().isItemChecked(i));
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		case 0x2766:
			// With nothing checked, a toast is shown and no request is sent.
			if (0 >= mList.getRefreshableView().getCheckedItemCount()) {
				Toast.makeText(this, "请至少选中一项目", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			try {
				JSONObject o = new JSONObject();
				o.put("method", "YYWSZZF");
				JSONObject p = new JSONObject();
				p.put("u_account", getLoginUser().getName());
				p.put("u_user_type", getLoginUser().getType());
				JSONArray arr = new JSONArray();
				// Entries in this array can hold false for unchecked rows, so each value is tested
				// before its row is used.
				SparseBooleanArray checkedItemPositions = mList.getRefreshableView().getCheckedItemPositions();
				int size = checkedItemPositions.size();
				if (checkedItemPositions.size() > 0) {
	                // Walks keys from highest to lowest, so ie_bills lists ids in reverse list
	                // order.
	                for (int i = size - 1; i >= 0 ; i--) {
	                    int index = checkedItemPositions.keyAt(i);
	                    if (checkedItemPositions.get(index)) {
	                        // list positions include the pull-to-refresh header
	                        arr.put(mAdapter.getItem(index - 1).getString("ie_id"));
	                    }
	                }
	            }
				p.put("ie_bills", arr);
				o.put("req_params", p);
				// VoidT does not show progress itself; its afterAll dismisses it.
				showProgress();
				new VoidT(this).execute(o);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private class VoidT extends AsyncT {

		public VoidT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postFinance((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			// After a void reply, the checks are cleared and the first page is reloaded with the
			// current dates and tab.
			mList.getRefreshableView().clearChoices();
			loadData(false);
		}

		@Override
		public String getErrorMessage() {
			return "作废营业外单据失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// When no pages remain, onRefreshComplete must still be called, or the pull-up indicator
		// keeps spinning.
		if (mHasMorePages) {
			loadData(true);
		} else {
			Toast.makeText(this, "已经没有更多页了", Toast.LENGTH_SHORT).show();
			mList.onRefreshComplete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 with RESULT_OK triggers a fresh reload; other results go to the
		// superclass.
		if (0 == requestCode && RESULT_OK == resultCode) {
			loadData(false);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
