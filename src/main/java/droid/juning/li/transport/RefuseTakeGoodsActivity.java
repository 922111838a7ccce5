package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches waybills by number for refused deliveries. A selected entry is handed to either the
 * return-to-shipper screen or the find-new-buyer screen.
 */
public class RefuseTakeGoodsActivity extends CstmActivity implements OnClickListener{
	
	private BillAdapter mAdapter;
	private EditText mSearchInput;
	private View mSearchBtn;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refuse_take_goods);
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("拒提货处理");
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),View.INVISIBLE);
		mSearchInput = (EditText) findViewById(R.id.et_search);
		mSearchInput.setHint("请输入运单号");
		// Starts with no data and is filled only after a search.
		mAdapter = new BillAdapter(this,null);
		mListView = (ListView) findViewById(R.id.lv_listview);
		mListView.setAdapter(mAdapter);
		mSearchBtn = findViewById(R.id.btn_search);
		mSearchBtn.setOnClickListener(this);
		findViewById(R.id.btn_return_to_shipper).setOnClickListener(this);
		findViewById(R.id.btn_new_buyer).setOnClickListener(this);
	}
	
	/**
	 * This runs for every request and result code, including a cancelled follow-up. It repeats the
	 * search with whatever the input holds now.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refresh the list after returning from a follow-up screen
		mSearchBtn.performClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			String billNo = getFormattedBillNo(mSearchInput.getText().toString().trim());
			new AsyncSearchT(this).execute(billNo);
			break;
		case R.id.btn_return_to_shipper:
		case R.id.btn_new_buyer:
			// getCheckedItemPosition returns -1 when nothing is checked, which is also the state
			// after every search clears the choices.
			int position = mListView.getCheckedItemPosition();
			if(position == -1){
				Toast.makeText(this, "请选择一项进行操作", Toast.LENGTH_SHORT).show();
			}else{
				JSONObject obj = mAdapter.getItem(position);
				// Both screens get the selected row's JSON under the key "extra" and use request
				// code 0, since onActivityResult does not tell them apart.
				Intent intent = new Intent(this, v.getId()==R.id.btn_new_buyer?FindNewBuyerActivity.class:ReturnToShipperActivity.class);
				intent.putExtra("extra", obj.toString());
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}
	
	private class AsyncSearchT extends AsyncT{

		public AsyncSearchT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject object = null;
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "JTHCX");
				JSONObject paramObj = new JSONObject();
				// The current user's account name and user type go with every search.
				paramObj.put("u_account", getLoginUser().getName());
				paramObj.put("u_user_type", getLoginUser().getType());
				paramObj.put("w_bill_no", params[0]);
				rootObj.put("req_params", paramObj);
				object = ReqUtils.postLogistics(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public void handleResult(JSONObject r) {
			// Choices are cleared before the new data arrives, so a checked position never points
			// at a row of the previous result.
			mListView.clearChoices();
			mAdapter.setDataArr(r.optJSONArray("res_params"));
		}

		@Override
		public void afterAll() {
			
		}

		@Override
		public String getErrorMessage() {
			return "拒提货列表查询失败";
		}
		
	}
}
