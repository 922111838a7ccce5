/*
 * Searches and lists a branch's unsettled loading bills and opens one for settlement. Pressing
 * search builds a "WDJSCX" request from the logged-in user's name and type plus the typed bill
 * number, and AsyncQueryT posts it through ReqUtils.postFinance. The reply's "res_params" array
 * becomes the backing data of LDBillAdapter, which shows one row per bill. Tapping a row starts
 * UnsettleLoadBillDetailActivity for a result with that row's "ld_bill_no". When the detail screen
 * reports RESULT_OK, the same search runs again so the list is current.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsettleLoadBillActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView mTitle;
    private EditText mSearchInput;
    private ListView mList;
    /**
     * Holds the JSONArray from the last successful search; it stays empty (count 0) until the
     * first reply arrives.
     */
    private LDBillAdapter mAdapter;
    /**
     * Kept as a field so onActivityResult can re-run the search by simulating a click on it.
     */
    private View mSearchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_search);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(R.string.unsettle_loading_bill);

        mSearchInput = (EditText) findViewById(R.id.et_search);
        mSearchInput.setHint("请输入装车单号");
        mAdapter = new LDBillAdapter(this);
        mList = (ListView) findViewById(R.id.lv_list);
        mList.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);

        mSearchButton = findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
    }

    /**
     * The detail screen returns RESULT_OK only after a settlement action succeeds. Clicking the
     * search button again resends the request using whatever text is in the search box at that
     * moment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            mSearchButton.performClick();
        }
    }

    /**
     * Rows are JSON objects from the last search. A row without "ld_bill_no" throws JSONException,
     * which is only logged, so nothing opens. Request code 0 is the only code used here, so
     * onActivityResult does not check it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = mAdapter.getItem(position);
        if (null != item) {
            try {
                String ld_no = item.getString("ld_bill_no");
                Intent intent = new Intent(UnsettleLoadBillActivity.this, UnsettleLoadBillDetailActivity.class);
                intent.putExtra("ld_no", ld_no);
                startActivityForResult(intent, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search: {
                // An empty box still sends the request, with "ld_bill_no" set to the empty string.
                String ldbill = mSearchInput.getText().toString();
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("method", "WDJSCX");
                    JSONObject paramObj = new JSONObject();
                    paramObj.put("u_account", getLoginUser().getName());
                    paramObj.put("u_user_type", getLoginUser().getType());
                    paramObj.put("ld_bill_no", ldbill);
                    rootObj.put("req_params", paramObj);

                    new AsyncQueryT(this).execute(rootObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btn_back: {
                onBackPressed();
            }
            default:
                break;
        }
    }

    /**
     * Posts the prepared request object (params[0]), fills the list from the reply, and shows a
     * progress indicator until afterAll.
     */
    private class AsyncQueryT extends AsyncT {

        public AsyncQueryT(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        public JSONObject post(Object... params) {
            return ReqUtils.postFinance((JSONObject) params[0]);
        }

        /**
         * If "res_params" is missing or is not an array, the exception is logged and the previous
         * rows stay on screen.
         */
        @Override
        public void handleResult(JSONObject r) {
            try {
                JSONArray arr = r.getJSONArray("res_params");
                mAdapter.setData(arr);
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getErrorMessage() {
            return "获取网点未结算装车单查询失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }

    /**
     * Caches the four text views of an inflated row so recycled rows skip the findViewById
     * lookups.
     */
    private class LoadBillViewHolder {
        private TextView ld_no;
        private TextView ld_start;
        private TextView ld_arrival;
        private TextView ld_date;
    }

    private class LDBillAdapter extends BaseAdapter {
        private JSONArray mArr;
        private LayoutInflater mInflater;

        private LDBillAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setData(JSONArray arr) {
            mArr = arr;
            notifyDataSetChanged();
        }

        /**
         * A null array, before any search has succeeded, gives zero rows, so getItem and getView
         * are not called.
         */
        @Override
        public int getCount() {
            return null != mArr ? mArr.length() : 0;
        }

        /**
         * Returns null when the element at the position is not a JSON object. Callers check for
         * null.
         */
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

        /**
         * Every row reports id 0. Clicks are resolved by position through getItem instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and tagged with its holder only when there is no recycled
            // view. Otherwise the holder comes back from the tag.
            LoadBillViewHolder h;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.listitem_loadbill, null);
                h = new LoadBillViewHolder();
                h.ld_no = (TextView) convertView.findViewById(R.id.tv_ld_no);
                h.ld_date = (TextView) convertView.findViewById(R.id.tv_ld_date);
                h.ld_start = (TextView) convertView.findViewById(R.id.tv_ld_start);
                h.ld_arrival = (TextView) convertView.findViewById(R.id.tv_ld_arrival);
                convertView.setTag(h);
            } else {
                h = (LoadBillViewHolder) convertView.getTag();
            }
            JSONObject item = getItem(position);
            if (null != item) {
                // Fields are set in order. A missing key stops the remaining fields, which then
                // keep text from the row this view last showed.
                try {
                    h.ld_no.setText(item.getString("ld_bill_no"));
                    h.ld_date.setText(Utils.wrapDate(item.getString("ld_loading_date")));
                    h.ld_start.setText("始发站：" + item.getString("ld_start_station"));
                    h.ld_arrival.setText("到达站：" + item.getString("ld_arrival_station"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
