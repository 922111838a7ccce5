/*
 * Lists locally stored bills in two tabs, unsent and sent, and sends an SMS pickup notice to the
 * receiver of each checked row. Changing tabs relabels the action button and reloads the list from
 * ABillDB.query, using the current tab tag as the query type. AsyncSendMessageT goes through the
 * checked positions, texts each receiver and marks each bill notified. It then shows a dialog
 * whose confirm reloads the current tab. The list's checked positions must refer to the adapter's
 * current rows, so every reload clears them.
 */
package droid.juning.li.transport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.ABillDB;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import java.util.List;
import java.util.Map;

public class PickOrDeliverNoticeActivity extends CstmActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener {

	/**
	 * These tags serve both as tab identifiers and as the type string passed to ABillDB.query.
	 */
	private static final String TAB_SENT_QUERY = "sent";
	private static final String TAB_UNSEND_QUERY = "unsend";

	private TabHost mTabHost;
	private ListView mList;
	private SmsManager mSmsManager;
	private NotifyAdapter mAdapter;
	private ABillDB mABills;
	private Button mSendMsgBtn;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_or_deliver_notice);
		mSmsManager = SmsManager.getDefault();
		// This progress dialog is shown when sending starts and dismissed in onPostExecute.
		mProgress = ProgressUtils.getInstance(this);
		mABills = new ABillDB(this);
		initViews();
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.pick_or_deliver_notice);
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_select_invert).setOnClickListener(this);
		// The unsent tab was added first, so index 0 selects it. The direct onTabChanged call then
		// sets the button label and fills the list for the first display.
		mTabHost.setCurrentTab(0);
		this.onTabChanged(TAB_UNSEND_QUERY); // 加载未发送
	}

	/**
	 * Each tab gets an empty view; the shared list below the tabs shows the content for whichever
	 * tab is selected.
	 */
	private TabHost.TabContentFactory mEmptyContentFactory = new TabHost.TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			return new View(PickOrDeliverNoticeActivity.this);
		}
	};

	private void initViews() {
		mTabHost = (TabHost) findViewById(R.id.th_tabhost);
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec(TAB_UNSEND_QUERY)
				.setIndicator(getIndicator(TAB_UNSEND_QUERY))
				.setContent(mEmptyContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_SENT_QUERY)
				.setIndicator(getIndicator(TAB_SENT_QUERY))
				.setContent(mEmptyContentFactory));
		mTabHost.setOnTabChangedListener(this);

		mAdapter = new NotifyAdapter(this);
		mList = (ListView) findViewById(R.id.lv_listview);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(mAdapter);
		int _8dp = (int) (8 * getResources().getDisplayMetrics().density);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
		mSendMsgBtn = new Button(this);
		// Id 0 is matched by case 0 in onClick; the button's label is set later in onTabChanged.
		mSendMsgBtn.setId(0);
		mSendMsgBtn.setTextColor(Color.BLACK);
		mSendMsgBtn.setTextSize(16);
		mSendMsgBtn.setPadding(_8dp, _8dp, _8dp, _8dp);
		mSendMsgBtn.setBackgroundColor(Color.TRANSPARENT);
		mSendMsgBtn.setOnClickListener(this);
		ll.addView(mSendMsgBtn);
	}

	@Override
	public void onTabChanged(String tabId) {
		String sendBtnTxt = "发送";
		// The sent tab labels the button for resending; any other tag keeps the send label.
		if (tabId == TAB_SENT_QUERY) {
			sendBtnTxt = "重发";
		}
		mSendMsgBtn.setText(sendBtnTxt);
		// Loads by the host's current tag rather than by the tabId argument.
		loadData(mTabHost.getCurrentTabTag());
	}

	private void loadData(String type) {
		// Data is replaced first and the checks are cleared after, so no earlier selection carries
		// over to the new rows.
		mAdapter.setData(mABills.query(type));
		mList.clearChoices();
	}

	private View getIndicator(String tabId) {
		TextView tv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.layout_tab_indicator2, null);
		if (TAB_SENT_QUERY.equals(tabId)) {
			tv.setText(R.string.sent_query);
		} else if (TAB_UNSEND_QUERY.equals(tabId)) {
			tv.setText(R.string.unsend_query);
		}
		return tv;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			if (mList.getCheckedItemCount() <= 0) {
				Toast.makeText(this, "请至少选择一条单据", Toast.LENGTH_SHORT).show();
				break;
			}
			// The guard above ensures at least one row is checked before the progress dialog opens
			// and sending starts.
			mProgress.show();
			new AsyncSendMessageT().execute();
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

	private class NotifyAdapter extends BaseAdapter {

		private Context mContext;

		private NotifyAdapter(Context context) {
			this.mContext = context;
		}

		private List<Map<String, String>> mData;

		public void setData(List<Map<String, String>> d) {
			mData = d;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Null data counts as an empty list.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as WaybillItem; only a null convertView creates a new one.
			if (convertView == null) {
				convertView = new WaybillItem(mContext);
			}
			WaybillItem item = (WaybillItem) convertView;
			WaybillItem.WaybillHolder h = item.getViewHolder();
			final Map<String, String> lineData = getItem(position);
			if (lineData != null) {
				// The TYDH value is shown as the bill number and passed as "w_bill_no" when the
				// more button opens BillInfoActivity.
				final String billNo = lineData.get("TYDH");
				String shipTime = lineData.get("TYSJ");
				h.more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								BillInfoActivity.class);
						intent.putExtra("w_bill_no", billNo);
						mContext.startActivity(intent);
					}
				});
				h.waybill.setText(billNo);
				h.date.setText(Utils.wrapDate(shipTime));
				// The receiver line joins TYR, SHR and SHRDH, so the separate phone view is
				// hidden.
				h.receiver.setText("发货："
						+ lineData.get("TYR")
						+ "　收货："
						+ lineData.get("SHR")
						+ "("
						+ lineData.get("SHRDH") + ")");
				AppUtils.setViewVisibility(h.receiverPhone, View.GONE);
			}
			return convertView;
		}
	}

	private class AsyncSendMessageT extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			SparseBooleanArray poitions = mList.getCheckedItemPositions();
			// The array can hold positions whose value is false, so only true entries send. Each
			// sends one SMS to SHRDH that names SHR and TYDH, then records the bill with
			// markNotified.
			for (int i = 0; i < poitions.size(); i++) {
				int key = poitions.keyAt(i);
				if (poitions.get(key)) { // 如果当前是勾选状态
					Map<String, String> lineData = mAdapter.getItem(key);
					String tydh = lineData.get("TYDH");
					String receiver = lineData.get("SHR");
					String receiverPhone = lineData.get("SHRDH");
					String text = "尊敬的" + receiver + "，您有到货（单号："
							+ tydh + "），请尽快提货，谢谢。";
					mSmsManager.sendTextMessage(receiverPhone, null, text,
							null, null);
					mABills.markNotified(tydh);
				}
			}
			// No result is used; onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Confirming reloads the current tab, so the list reflects the bills just marked and
			// the checks are cleared.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadData(mTabHost.getCurrentTabTag());
				}
			};
			SimpleDialog.show(PickOrDeliverNoticeActivity.this, "短信发送成功", l);
			mProgress.dismiss();
		}

	}
}
