/*
 * Lists the damaged and lost goods bills and opens the confirm screen for a chosen row. The two
 * tabs pick the goods status. Pressing query posts HSHDCX with the trimmed bill number and that
 * status, and QueryT fills the shared adapter with the reply array. mQueryGoodType records the
 * status the current rows were fetched with; it is cleared when the request cannot be built or the
 * reply is not handled. A row opens either the receiver screen or the shipper-check screen,
 * depending on its account_type. When that screen returns RESULT_OK, the query runs again.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货损、货丢
 * 
 * @see droid.juning.li.transport.GoodReturnFromReceiver
 */
public class GoodsDamageLostActivity extends CstmActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Tab tags double as the w_arrival_status value sent in the query: "1" for damage, "2" for
	 * lost.
	 */
	public static final String TAB_DAMAGE = "1";
	public static final String TAB_LOST = "2";
	public static final String NODE_TYPE_RECEIVER = "2";
	public static final String NODE_TYPE_SHIPPER = "1";

	/**
	 * Starts on damage, because that tab is added first and so is current after setup.
	 */
	private String mTab = TAB_DAMAGE;

	private TabHost mTabHost;
	private EditText mLoadingNOInput;
	private View mQueryButton;
	private ListView mListView;

	private BillAdapter mAdapter;

	/**
	 * Each tab's content is an empty placeholder; results always go to the single list below the
	 * tabs.
	 */
	private TabHost.TabContentFactory mTabContentFactory = new TabHost.TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			return new View(GoodsDamageLostActivity.this);
		}
	};
	/**
	 * 当前查询的货物状态，即当前选项卡显示的货物状态
	 */
	private String mQueryGoodType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String billNo = getIntent().getStringExtra("w_bill_no");

		setContentView(R.layout.activity_goods_damage_lost);

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.goods_damage_lost);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),
				View.INVISIBLE);

		mTabHost = (TabHost) findViewById(R.id.th_tabhost);
		mLoadingNOInput = (EditText) findViewById(R.id.et_ld_no);
		mQueryButton = findViewById(R.id.btn_query);
		mListView = (ListView) findViewById(R.id.lv_list);

		mListView.setOnItemClickListener(this);

		// Prefills the bill filter from the caller's intent; no query runs until the button is
		// pressed.
		mLoadingNOInput.setText(billNo);

		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec(TAB_DAMAGE)
				.setIndicator(getIndicator(TAB_DAMAGE))
				.setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_LOST)
				.setIndicator(getIndicator(TAB_LOST))
				.setContent(mTabContentFactory));
		mTabHost.setOnTabChangedListener(this);

		mAdapter = new BillAdapter(this, null);
		mListView.setAdapter(mAdapter);

		mQueryButton.setOnClickListener(this);
	}

	private View getIndicator(String tab) {
		TextView tv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.layout_tab_indicator2, null);
		if (tab.equals(TAB_DAMAGE))
			tv.setText("货损");
		else if (tab.equals(TAB_LOST))
			tv.setText("货丢");
		return tv;
	}

	@Override
	public void onTabChanged(String tabId) {
		mTab = tabId;

		// Clearing the list keeps rows of one status from appearing under the other tab; the user
		// must query again.
		mAdapter.setDataArr(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Any request code is accepted; performClick reruns the query with the current input
			// and tab.
			mQueryButton.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_query:
			String bill = mLoadingNOInput.getText().toString().trim();
			// The tab in effect now is snapshotted, so item clicks later pass the status the rows
			// were actually fetched with.
			mQueryGoodType = mTab;
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "HSHDCX");

				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());

				paramObj.put("w_bill_no", bill);
				paramObj.put("w_arrival_status", mQueryGoodType);

				rootObj.put("req_params", paramObj);

				showProgress();
				new QueryT(this).execute(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();

				// Cleared so no status is kept for a query that never ran.
				mQueryGoodType = null;
			}
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();

		JSONObject item = mAdapter.getItem(position);
		intent.putExtra("w_bill_no", item.optString("w_bill_no"));

		String accType = item.optString("account_type");
		// account_type "1" opens GoodReturnFromReceiver with the status and w_agency_cost. Any
		// other value, including a missing key (optString gives ""), opens GoodReturnShipperCheck
		// with dl_id as "extra".
		if ("1".equals(accType)) {
			intent.setClass(GoodsDamageLostActivity.this,
					GoodReturnFromReceiver.class);
			intent.putExtra("good_status", mQueryGoodType);
			intent.putExtra("extra",
					mAdapter.getItem(position).optString("w_agency_cost"));
		} else {
			intent.setClass(GoodsDamageLostActivity.this,
					GoodReturnShipperCheck.class);
			intent.putExtra("w_bill_no",
					mAdapter.getItem(position).optString("w_bill_no"));
			intent.putExtra("extra",
					mAdapter.getItem(position).optString("dl_id"));
		}

		// Request code 0; the result comes back to onActivityResult above.
		startActivityForResult(intent, 0);
	}

	private class QueryT extends AsyncT {

		public QueryT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			try {
				// getJSONArray throws if res_params is missing or not an array; the exception is
				// caught and the list keeps its previous rows.
				JSONArray arr = r.getJSONArray("res_params");
				mAdapter.setDataArr(arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "查询失败";
		}

		@Override
		public void afterAll() {
			// An unhandled reply leaves no rows from this query, so the recorded status is
			// dropped.
			if (!isResultHandled()) {
				mQueryGoodType = null;
			}
			// Runs whether or not the reply was handled, pairing with the showProgress call made
			// before execute.
			dismissProgress();
		}
	}

}
