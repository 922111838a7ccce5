/*
 * Shows the logged-in user's drivers from a local DriverDB as a list sorted with PinyinComparator,
 * with a letter side bar that jumps to the first row for a letter and a search mode that filters
 * by name. Data flows from loadFromDB into mDrivers and then into DriverListAdapter.setData, which
 * keeps a raw list and a displayed list; filtering replaces only the displayed one. Adding or
 * tapping a driver opens ModifyDriverInfoActivity with request code 0, and a RESULT_OK return
 * reloads the list. After a confirmation, the sync button runs SyncToMobileT, stores each
 * downloaded driver under the current account, and reloads.
 */
package droid.juning.li.transport;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.DriverDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.util.PinyinComparator;
import droid.juning.li.transport.val.Driver;
import droid.juning.li.transport.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriversActivity extends CstmActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener {
	private TextView mSelectedChar;
	private SideBar mSideBar;
	private ListView mDriverList;
	
	private View mSearchView, mNormalView;
	private EditText mSearchInput;
	/**
	 * True while the search area is shown; set it first, then call ensureSearchMode, which applies
	 * it to the views and the text watcher.
	 */
	private boolean mSearchMode;
	
	private DriverDB mDBHelper;
	/**
	 * Cleared and refilled in place by loadFromDB; the adapter holds this same instance as both
	 * its raw and displayed list.
	 */
	private ArrayList<Driver> mDrivers = new ArrayList<Driver>();
	private DriverListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain_drivers);
		
		mDBHelper = new DriverDB(this);
		
		mSelectedChar = (TextView) this.findViewById(R.id.tv_selected_char);
		mSideBar = (SideBar) this.findViewById(R.id.sb_char_index);
		mSideBar.setOnTouchingLetterChangedListener(this);
		mSideBar.setSelectedTextView(mSelectedChar);

		mAdapter = new DriverListAdapter(this);
		
		mDriverList = (ListView) this.findViewById(R.id.lv_clients);
		mDriverList.setAdapter(mAdapter);
		mDriverList.setOnItemClickListener(this);
		
		ImageButton btnSync = (ImageButton) this.findViewById(R.id.ib_sync);
		btnSync.setVisibility(View.VISIBLE);
		btnSync.setOnClickListener(this);
		
		mSearchInput = (EditText) this.findViewById(R.id.et_search_input);
		mSearchView = this.findViewById(R.id.ll_search_area);
		mNormalView = this.findViewById(R.id.ll_none_search);
		
		this.findViewById(R.id.ib_search).setOnClickListener(this);
		this.findViewById(R.id.btn_cancel_search).setOnClickListener(this);
		
		mSearchMode = false;
		// Starts in normal mode: the search area is hidden and the watcher is not attached.
		ensureSearchMode();


		((TextView)this.findViewById(R.id.tv_title)).setText(R.string.driver_manages);
		
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		View btn = this.findViewById(R.id.ib_additional);
		AppUtils.setViewVisibility(btn, View.VISIBLE);
		btn.setOnClickListener(this);
		
		// Must come after mAdapter is created, because loadFromDB calls mAdapter.setData.
		this.loadFromDB();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both createDriver and getDriverDetail use request code 0, so a RESULT_OK from either
		// screen reloads from the database.
		if(requestCode == 0 && resultCode == RESULT_OK) {
			loadFromDB();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves search mode; the activity only closes when no search is shown.
		if(mSearchMode) {
			mSearchMode = false;
			ensureSearchMode();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_search:
			mSearchMode=true;
			ensureSearchMode();
			break;
		case R.id.btn_back:
			this.onBackPressed();
			break;
		case R.id.btn_cancel_search:
			mSearchMode = false;
			ensureSearchMode();
			break;
		case R.id.ib_sync: {
			DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					// Captured once so the download callback stores rows under the same account
					// name that was sent with the request.
					final String account = getLoginUser().getName();
					SyncToMobileT task = new SyncToMobileT(DriversActivity.this);
					task.setTaskType(SyncToMobileT.TASK_TYPE_SYNC_DRIVERS);
					task.setOnDownloadFinishedListener(new SyncToMobileT.OnDownloadFinishedListener() {
						@Override
						public String onGetErrorMessage() {
							return "下载司机信息失败";
						}
						
						@Override
						public void onDownloadFinished(JSONArray dataArray) {
							// A null or empty array leaves the database and the list unchanged.
							if(dataArray != null && dataArray.length() > 0) {
								for(int i=0; i<dataArray.length(); i++) {
									try {
										JSONObject json = (JSONObject) dataArray.get(i);
										ContentValues values = Driver.json2values(json);
										// Tags each row with the account that loadFromDB later
										// queries by, so synced drivers show up for this user.
										values.put("u_account", account);
										mDBHelper.replace(values);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								Toast.makeText(DriversActivity.this, "下载司机信息完成", Toast.LENGTH_SHORT).show();
								// Posted to the UI thread because loadFromDB notifies the adapter,
								// and list views may only be changed there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadFromDB();
									}
								});
							}
						}
						
						@Override
						public void onAfterAll() {
							dismissProgress();
						}
					});
					task.execute(account, getLoginUser().getType());
				}
			};
			// The sync starts only from the dialog's listener, so the download runs after the user
			// confirms.
			ConfirmDialog.showConfirm(this, "确定要同步所有司机信息吗？", pl);
			break;
		}
		case R.id.ib_additional:
			this.createDriver();
			break;
		default:
			break;
		}
	}
	
	/**
	 * When leaving search mode, the text is cleared while the watcher is still attached, so an
	 * empty filter runs and the full list comes back before the watcher is removed.
	 */
	private void ensureSearchMode() {
		if(mSearchMode) {
			mSearchInput.addTextChangedListener(mSearchTextWatcher);
			AppUtils.setViewVisibility(mNormalView, View.GONE);
			AppUtils.setViewVisibility(mSearchView,View.VISIBLE);
		} else {
			mSearchInput.setText(null);
			mSearchInput.removeTextChangedListener(mSearchTextWatcher);
			AppUtils.setViewVisibility(mSearchView, View.GONE);
			AppUtils.setViewVisibility(mNormalView,View.VISIBLE);
		}
	}
	
	
	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(mAdapter != null) {
				// Every edit filters the raw list through the adapter's filter; the result
				// replaces only the displayed list.
				mAdapter.getFilter().filter(s);
			}
		}
	};
	
	@Override
	public void onTouchingLetterChanged(String s) {
		if(mAdapter != null) {
			// The first character of the touched letter is used as the section; if no row's sort
			// letters start with it, getPositionForSection returns -1.
			int position = mAdapter.getPositionForSection(s.charAt(0));
			mDriverList.setSelection(position);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads from the displayed list, so during a search the position refers to the filtered
		// rows.
		Driver driver = mAdapter.getItem(position);
		this.getDriverDetail(driver.getId(), driver.getName());
	}

	private void loadFromDB() {
		mDrivers.clear();
		mDrivers.addAll(mDBHelper.query(this.getLoginUser().getName()));
		// setData sorts mDrivers in place and drops any earlier filter result.
		mAdapter.setData(mDrivers);
	}

	private void createDriver() {
		Intent i = new Intent(this, ModifyDriverInfoActivity.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * Unlike createDriver, it passes the driver's id and name as the extras d_id and d_name.
	 */
	private void getDriverDetail(String id, String name) {
		Intent i = new Intent(this, ModifyDriverInfoActivity.class);
		i.putExtra("d_id", id);
		i.putExtra("d_name", name);
		startActivityForResult(i, 0);
	}
	
	/**
	 * 司机列表
	 */
	private class DriverListAdapter extends BaseAdapter implements SectionIndexer, Filterable {
		private LayoutInflater mInflater;
		
		public DriverListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * The full list that the filter searches; mDisplayDriverData is what the rows show, either
		 * this same list or a filtered subset.
		 */
		private ArrayList<Driver> mRawDriverData;
		private ArrayList<Driver> mDisplayDriverData;
		/**
		 * Both fields point to one list, so sorting the displayed list also sorts the raw one;
		 * lists of size 0 or 1 are not sorted.
		 */
		public void setData(ArrayList<Driver> data) {
			mRawDriverData = data;
			mDisplayDriverData = data;
			if(mDisplayDriverData != null && mDisplayDriverData.size() > 1) {
				Collections.sort(mDisplayDriverData, new PinyinComparator());
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mDisplayDriverData == null ? 0 : mDisplayDriverData.size(); 
		}

		@Override
		public Driver getItem(int position) {
			return mDisplayDriverData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; onItemClick looks up the Driver by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_simple_with_section, null);
				h = new ViewHolder();
				h.sortChar = (TextView) convertView.findViewById(R.id.tv_sort_char);
				h.clientName = (TextView) convertView.findViewById(R.id.tv_client_name);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			Driver driver = this.getItem(position);
			h.clientName.setText(driver.getName());
			
			int section = getSectionForPosition(position);
			// The letter header shows only on the first row of its section: with sort letters A,
			// A, B, rows 0 and 2 show a header and row 1 does not.
			if(position == getPositionForSection(section)){
				AppUtils.setViewVisibility(h.sortChar, View.VISIBLE);
				h.sortChar.setText(driver.getSortLetters());
			}else{
				AppUtils.setViewVisibility(h.sortChar, View.GONE);
			}
			
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// No section array is given; lookups go through the two position methods instead.
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			// Scans linearly from the top and returns the first row whose upper-cased first sort
			// letter equals the section code, or -1 if none does.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = getItem(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0); 
				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section is the character code of the first sort letter, for example 'B' gives
			// 66.
			return getItem(position).getSortLetters().charAt(0);
		}
		
		private class ViewHolder {
			private TextView sortChar, clientName;
		}
		
		private Filter mFilter;
		@Override
		public Filter getFilter() {
			// Created on first use and then reused for every search.
			if(mFilter == null) {
				mFilter = new DriverFilter();
			}
			return mFilter;	
		}
		
		private class DriverFilter extends Filter {
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				ArrayList<Driver> filtered = (ArrayList<Driver>) results.values;
				// Swaps in the filtered list; with empty text this becomes the raw list again.
				mDisplayDriverData = filtered;
				DriverListAdapter.this.notifyDataSetChanged();
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// Empty text yields the raw list itself rather than a copy.
				if (!TextUtils.isEmpty(constraint)) {
					ArrayList<Driver> filteredDrivers = new ArrayList<Driver>();
					if(mRawDriverData != null && mRawDriverData.size()>0) {
						for(int i=0; i < mRawDriverData.size(); i++) {
							Driver c = mRawDriverData.get(i);
							// Case-sensitive substring match on the name, keeping raw-list order:
							// "ab" matches "xaby" but not "AB".
							if(c.getName().contains(constraint)) {
								filteredDrivers.add(c);
							}
						}
					}
					results.count = filteredDrivers.size();
					results.values = filteredDrivers;
				} else {
					// Reports 0 when no data has been set yet.
					results.count = mRawDriverData == null ? 0 : mRawDriverData.size();
					results.values = mRawDriverData;
				}

				return results;
			}
		}
	}
}
