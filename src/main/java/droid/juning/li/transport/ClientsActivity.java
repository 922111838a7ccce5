/*
 * Shows the logged-in user's clients of one type (shipper or receiver) in a list sorted with
 * PinyinComparator, with a letter side bar for jumping and a search mode that filters by name.
 * loadFromDB pulls rows from ClientDB into mClients and hands that list to ClientListAdapter,
 * which sorts it in place and uses it as both its raw and displayed data; the filter then swaps in
 * a narrower displayed list. Changing the type, getting RESULT_OK back from
 * ModifyClientInfoActivity, or finishing a sync all reload from the database. The sync button asks
 * for confirmation, downloads clients and writes each one into ClientDB before reloading.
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
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.util.PinyinComparator;
import droid.juning.li.transport.val.Client;
import droid.juning.li.transport.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientsActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		SideBar.OnTouchingLetterChangedListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * This is the same list object the adapter keeps as raw data after setData, so clearing it
	 * also changes what the adapter holds until the next setData.
	 */
	private ClientDB mDBHelper;
	private ArrayList<Client> mClients = new ArrayList<Client>();
	private TextView mSelectedChar;
	private ClientListAdapter mAdapter;
	private ListView mClientList;
	private SideBar mSideBar;
	/**
	 * Either Client.TYPE_SHIPPER or Client.TYPE_RECEIVER; it picks which rows loadFromDB queries
	 * and is passed to ModifyClientInfoActivity as c_type.
	 */
	private String mClientType;

	/**
	 * Read only by ensureSearchMode, which must be called after every change to apply it to the
	 * views and the text watcher.
	 */
	private boolean mSearchMode;
	private View mSearchView;
	private View mNormalView;
	private EditText mSearchInput;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain_clients);

		mDBHelper = new ClientDB(this);

		mSelectedChar = (TextView) findViewById(R.id.tv_selected_char);
		RadioGroup clienTypeRG = (RadioGroup) findViewById(R.id.rg_client_type);
		clienTypeRG.setOnCheckedChangeListener(this);
		// The type starts as shipper whichever radio button the layout checks, because
		// onCheckedChanged only fires on a later change.
		mClientType = Client.TYPE_SHIPPER;

		mSideBar = (SideBar) findViewById(R.id.sb_char_index);
		mSideBar.setOnTouchingLetterChangedListener(this);
		mSideBar.setSelectedTextView(mSelectedChar);
		// The adapter must exist before the loadFromDB call at the end of onCreate, which calls
		// setData on it.
		mAdapter = new ClientListAdapter(this);
		mClientList = (ListView) findViewById(R.id.lv_clients);
		mClientList.setAdapter(mAdapter);
		mClientList.setOnItemClickListener(this);

		ImageButton syncButton = (ImageButton) findViewById(R.id.ib_sync);
		syncButton.setVisibility(View.VISIBLE);
		syncButton.setOnClickListener(this);

		mSearchInput = (EditText) findViewById(R.id.et_search_input);
		mSearchView = findViewById(R.id.ll_search_area);
		mNormalView = findViewById(R.id.ll_none_search);
		findViewById(R.id.ib_search).setOnClickListener(this);
		findViewById(R.id.btn_cancel_search).setOnClickListener(this);
		mSearchMode = false;
		// With the flag false this hides the search area and clears the input; the watcher was
		// never added, so removing it does nothing.
		ensureSearchMode();

		TextView titleTV = (TextView) findViewById(R.id.tv_title);
		titleTV.setText(R.string.client_information);
		findViewById(R.id.btn_back).setOnClickListener(this);
		View addBtn = findViewById(R.id.ib_additional);
		AppUtils.setViewVisibility(addBtn, View.VISIBLE);
		addBtn.setOnClickListener(this);

		loadFromDB();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android
	 * .widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_shipper) {
			mClientType = Client.TYPE_SHIPPER; // 1：发货人
		} else {
			mClientType = Client.TYPE_RECEIVER; // 2：收货人
		}
		// Search mode is dropped so the input is cleared and the new type's full list is shown
		// rather than a view tied to the old query.
		mSearchMode = false;
		ensureSearchMode();
		loadFromDB();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is used by both createClient and getClientDetail; only a RESULT_OK return
		// reloads, and other results go to the superclass.
		if (requestCode == 0 && resultCode == RESULT_OK) {// 本地数据发生变化
			loadFromDB();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first leaves search mode; only a second press closes the activity.
		if (mSearchMode) {
			mSearchMode = false;
			ensureSearchMode();
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_search:
			mSearchMode = true;
			ensureSearchMode();
			break;

		case R.id.btn_back:
			// Routed through onBackPressed so the title back button also leaves search mode first.
			onBackPressed();
			break;

		case R.id.btn_cancel_search:
			mSearchMode = false;
			ensureSearchMode();
			break;

		case R.id.ib_sync:
			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					// The account name is sent to the task and stamped on every stored row as
					// u_account, so loadFromDB, which queries by the same name, finds the synced
					// rows.
					final String account = getLoginUser().getName();
					SyncToMobileT task = new SyncToMobileT(
							ClientsActivity.this);
					task.setTaskType(SyncToMobileT.TASK_TYPE_SYNC_CLIENTS);
					task.setOnDownloadFinishedListener(new SyncToMobileT.OnDownloadFinishedListener() {
								@Override
								public void onDownloadFinished(JSONArray dataArray) {
									if (dataArray != null
											&& dataArray.length() > 0) {
										System.out.println("sync clients: "
												+ dataArray.length());
										for (int i = 0; i < dataArray.length(); i++) {
											// Each item is converted and stored on its own, so a
											// JSONException skips only that item and the loop goes
											// on.
											try {
												JSONObject json = (JSONObject) dataArray
														.get(i);
												ContentValues values = Client
														.json2values(json);
												values.put("u_account", account);
												mDBHelper.replace(values);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										Toast.makeText(ClientsActivity.this,
												"同步客户信息完成", Toast.LENGTH_SHORT)
												.show();
										// loadFromDB touches the adapter, so it runs through
										// runOnUiThread, which runs it at once when already on the
										// UI thread.
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												loadFromDB();
											}});
									}
								}

								@Override
								public void onAfterAll() {
									dismissProgress();
								}

								@Override
								public String onGetErrorMessage() {
									return "下载客户信息失败";
								}
							});
					// The task receives the account name and the login user's type as its two
					// parameters.
					task.execute(account, getLoginUser().getType());
				}
			};
			ConfirmDialog.showConfirm(this, "确定要同步所有客户信息吗？", confirmListener);
			break;
			
		case R.id.ib_additional:
			createClient();
			break;

		default:
			break;
		}
	}

	/**
	 * Only afterTextChanged acts: each edit re-filters the adapter with the current text, and an
	 * empty text restores the full list through performFiltering.
	 */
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
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
		}
	};

	/**
	 * When leaving search, setText(null) runs while the watcher is still attached, so the filter
	 * reruns with empty text and the full list returns before the watcher is removed; swapping
	 * those two lines would leave the filtered list on screen.
	 */
	private void ensureSearchMode() {
		if (mSearchMode) {
			mSearchInput.addTextChangedListener(mSearchTextWatcher);
			AppUtils.setViewVisibility(mNormalView, View.GONE);
			AppUtils.setViewVisibility(mSearchView, View.VISIBLE);
		} else {
			mSearchInput.setText(null);
			mSearchInput.removeTextChangedListener(mSearchTextWatcher);
			AppUtils.setViewVisibility(mSearchView, View.GONE);
			AppUtils.setViewVisibility(mNormalView, View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * droid.juning.li.transport.view.SideBar.OnTouchingLetterChangedListener
	 * #onTouchingLetterChanged(java.lang.String)
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		if (mAdapter != null) {
			// The touched letter's char code is the section; e.g. touching "B" with sort letters
			// A, A, B selects row 2, and with no match getPositionForSection returns -1.
			int pos = mAdapter.getPositionForSection(s.charAt(0));
			mClientList.setSelection(pos);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem reads the displayed list, so in search mode the position refers to the filtered
		// rows.
		Client client = mAdapter.getItem(position);
		getClientDetail(client.getId(),client.getName());
	}

	/**
	 * setData makes this list both the raw and displayed data again, so any active filter result
	 * is dropped and the list is re-sorted.
	 */
	private void loadFromDB() {
		mClients.clear();
		mClients.addAll(mDBHelper.query(getLoginUser().getName(), mClientType));
		mAdapter.setData(mClients);
	}

	/**
	 * mRawClientData is the full sorted list the filter searches; mDisplayClientData is what
	 * getCount, getItem and getView read, either the raw list itself or a filtered copy.
	 */
	private class ClientListAdapter extends BaseAdapter implements
			SectionIndexer, Filterable {
		private LayoutInflater mInflater;
		private ArrayList<Client> mRawClientData;
		private ArrayList<Client> mDisplayClientData;

		public ClientListAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Sorts the passed list in place, so the caller's list is reordered too; lists of zero or
		 * one item are left as they are.
		 */
		public void setData(ArrayList<Client> clients) {
			mRawClientData = clients;
			mDisplayClientData = clients;
			if (mDisplayClientData != null && mDisplayClientData.size() > 1) {
				Collections.sort(mDisplayClientData, new PinyinComparator());
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDisplayClientData == null ? 0 : mDisplayClientData.size();
		}

		@Override
		public Client getItem(int position) {
			return mDisplayClientData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.listitem_simple_with_section, null);
				h = new ViewHolder();
				h.sortChar = (TextView) convertView
						.findViewById(R.id.tv_sort_char);
				h.clientName = (TextView) convertView
						.findViewById(R.id.tv_client_name);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			Client client = getItem(position);
			h.clientName.setText(client.getName());
			// A row shows its letter header only when it is the first row whose upper-cased sort
			// letter matches; e.g. sort letters A, A, B put headers on rows 0 and 2. Each row
			// scans from the top, costing up to getCount() lookups.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				AppUtils.setViewVisibility(h.sortChar, View.VISIBLE);
				h.sortChar.setText(client.getSortLetters());
			} else {
				AppUtils.setViewVisibility(h.sortChar, View.GONE);
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int section) {
			// Sections are upper-cased first-character codes, so "b" and "B" fall in the same
			// section; getSortLetters must be non-empty or charAt(0) throws.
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
			return getItem(position).getSortLetters().toUpperCase().charAt(0);
		}

		@Override
		public Filter getFilter() {
			// Created lazily and reused, so every search goes through one Filter instance.
			if (mFilter == null) {
				mFilter = new ClientFilter();
			}
			return mFilter;
		}

		private Filter mFilter;

		private class ClientFilter extends Filter {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				@SuppressWarnings("unchecked")
				ArrayList<Client> filtered = (ArrayList<Client>) results.values;
				// The displayed list is replaced, not copied; mRawClientData stays intact so
				// clearing the query can bring it back.
				mDisplayClientData = filtered;
				ClientListAdapter.this.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A non-empty query keeps clients whose name contains it as a case-sensitive
				// substring, in the raw list's sorted order; e.g. "li" matches "Ali" but not "Li".
				if (!TextUtils.isEmpty(constraint)) {
					ArrayList<Client> filteredClients = new ArrayList<Client>();
					if (mRawClientData != null && mRawClientData.size() > 0) {
						for (int i = 0; i < mRawClientData.size(); i++) {
							Client c = mRawClientData.get(i);
							if (c.getName().contains(constraint)) {
								filteredClients.add(c);
							}
						}
					}

					results.count = filteredClients.size();
					results.values = filteredClients;
				} else {
					// A null or empty query hands back the raw list itself.
					results.count = mRawClientData == null ? 0 : mRawClientData
							.size();
					results.values = mRawClientData;
				}

				return results;
			}
		}
		
		private class ViewHolder {
			private TextView sortChar;
			private TextView clientName;
		}
	}

	/**
	 * createClient sends only c_type, while getClientDetail also sends c_id and c_name; both use
	 * request code 0, which onActivityResult handles.
	 */
	private void createClient() {
		Intent intent = new Intent(this, ModifyClientInfoActivity.class);
		intent.putExtra("c_type", mClientType);
		startActivityForResult(intent, 0);
	}
	
	private void getClientDetail(String id,String name) {
		Intent intent = new Intent(this, ModifyClientInfoActivity.class);
		intent.putExtra("c_id", id);
		intent.putExtra("c_name", name);
		intent.putExtra("c_type", mClientType);
		startActivityForResult(intent, 0);
	}
}
