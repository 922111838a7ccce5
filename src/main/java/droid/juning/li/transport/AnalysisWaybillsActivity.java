/*
 * Lists the waybills that answer a request given as JSON text in the "json" extra, such as the one
 * AnalysisLoadbillsActivity builds for a tapped loading bill. onCreate parses the extra, attaches
 * an empty MyBillAdapter and starts AsyncQueryT. AsyncQueryT posts the request through
 * ReqUtils.postFinance and puts the reply's "res_params" array into the adapter. Each row's more
 * button opens BillInfoActivity for that row's w_bill_no.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class AnalysisWaybillsActivity extends CstmActivity implements View.OnClickListener {

    private TextView mTitle;
    private ListView mListView;
    private MyBillAdapter mAdapter;

    private JSONObject mObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The extra is parsed before setContentView so that mObject is ready for the query
            // started at the end of onCreate.
            mObject = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_simple_list);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("运单列表");
        // Null data gives an empty list until handleResult calls setDataArr.
        mAdapter = new MyBillAdapter(this, null);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.btn_back).setOnClickListener(this);

        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        // The query runs after the adapter exists because handleResult writes into mAdapter.
        new AsyncQueryT(this).execute(mObject);
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }

    // ====================================================
    //  适配器
    // ====================================================
    private class MyBillAdapter extends BillAdapter {
        public MyBillAdapter(Context context, JSONArray data) {
            super(context, data);
        }

        @Override
        public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
            try {
                // optString gives an empty string for a missing bill number, so the button and the
                // title are still set. The fields further down use getString and throw instead.
                final String billNo = lineData.optString("w_bill_no");
                // The listener is replaced on every bind because getView recycles rows. Capturing
                // billNo for each bind keeps a reused row from opening the bill it showed before.
                h.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mContext is the context BillAdapter was built with, which here is this
                        // activity.
                        Intent intent = new Intent(mContext, BillInfoActivity.class);
                        intent.putExtra("w_bill_no", billNo);
                        mContext.startActivity(intent);
                    }
                });

                h.waybill.setText(billNo);
                h.date.setText(Utils.wrapDate(lineData.getString("w_shipments_time")));
                // The receiver fields are reused for destination and piece count in place of
                // BillAdapter's shipper and consignee labels. If a key is missing, the remaining
                // setText calls are skipped.
                h.receiver.setText("目的地：" + lineData.getString("w_arrival_station"));
                h.receiverPhone.setText("件数：" + lineData.getString("goods_quantity"));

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
                // A reply without res_params is caught here, and the list keeps its previous rows.
                JSONArray arr = r.getJSONArray("res_params");
                mAdapter.setDataArr(arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getErrorMessage() {
            return "获取运单列表失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
