/*
 * Lists loading bills for a request passed as JSON text in the "json" extra, and lets the user
 * open the waybills of one of them. onCreate parses the extra into mObject, sets up the list with
 * an empty MyBillAdapter and starts AsyncQueryT. AsyncQueryT posts mObject through
 * ReqUtils.postFinance and feeds the reply's "res_params" array into the adapter. Tapping a row
 * builds a new request holding that row's ld_bill_no and the logged-in user's account and type. It
 * then starts AnalysisWaybillsActivity with that request as its own "json" extra.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisLoadbillsActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private TextView mTitle;
    private ListView mListView;
    private MyBillAdapter mAdapter;

    private JSONObject mObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mObject = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_simple_list);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("装车单列表");
        // With null data the list shows no rows until handleResult calls setDataArr.
        mAdapter = new MyBillAdapter(this, null);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListView.setAdapter(mAdapter);
        // Row taps go to onItemClick, which reads the tapped row back through mAdapter.getItem, so
        // it depends on the fetched array being in the adapter.
        mListView.setOnItemClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        // The query starts only after the adapter exists because handleResult writes into it.
        new AsyncQueryT(this).execute(mObject);
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The request has a method name and a req_params object, which is the shape
            // AnalysisWaybillsActivity parses from its extra and posts unchanged.
            JSONObject rootObj = new JSONObject();
            rootObj.put("method", "ZCDHCX");
            {
                JSONObject params = new JSONObject();
                params.put("u_account", getLoginUser().getName());
                params.put("u_user_type", getLoginUser().getType());
                // optString returns an empty string when the row lacks ld_bill_no, so the request
                // is still built and sent rather than throwing.
                params.put("ld_bill_no", mAdapter.getItem(position).optString("ld_bill_no"));
                rootObj.put("req_params", params);
            }
            Intent intent = new Intent(this, AnalysisWaybillsActivity.class);
            // The request travels as a string because an Intent extra cannot hold a JSONObject;
            // the target activity rebuilds it with new JSONObject.
            intent.putExtra("json", rootObj.toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyBillAdapter extends BillAdapter {
        public MyBillAdapter(Context context, JSONArray data) {
            super(context, data);
        }

        @Override
        public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
            try {
                h.waybill.setText(lineData.getString("ld_bill_no"));
                h.date.setText(Utils.wrapDate(lineData.getString("ld_loading_date")));
                // The receiver field is cleared because rows are recycled and may still show an
                // earlier bill's text.
                h.receiver.setText("");
                // The phone field is reused to show the arrival station. If any of these keys is
                // missing, getString throws, and the remaining setText calls for this row are
                // skipped.
                h.receiverPhone.setText("目的地：" + lineData.getString("ld_arrival_station"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class AsyncQueryT extends AsyncT {
        public AsyncQueryT(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        public JSONObject post(Object... params) {

            // params[0] is the mObject that onCreate passed to execute.
            return ReqUtils.postFinance((JSONObject)params[0]);
        }

        @Override
        public void handleResult(JSONObject r) {
            try {
                // If res_params is missing, the JSONException is caught and the list keeps what it
                // showed before.
                JSONArray arr = r.getJSONArray("res_params");
                mAdapter.setDataArr(arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getErrorMessage() {
            return "获取装车单列表失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
