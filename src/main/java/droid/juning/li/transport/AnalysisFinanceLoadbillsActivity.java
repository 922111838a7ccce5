/*
 * Shows a list of loading bills fetched with a request that arrives as JSON text in the "json"
 * intent extra. onCreate parses the extra into mObject, attaches an empty MyBillAdapter to the
 * list and then starts AsyncQueryT. AsyncQueryT posts mObject through ReqUtils.postFinance and
 * hands the reply's "res_params" array to the adapter. MyBillAdapter fills the recycled
 * WaybillItem rows built by BillAdapter with bill number, loading date and destination.
 */
package droid.juning.li.transport;

import android.content.Context;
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

public class AnalysisFinanceLoadbillsActivity extends CstmActivity implements View.OnClickListener {

    private TextView mTitle;
    private ListView mListView;
    private MyBillAdapter mAdapter;

    private JSONObject mObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The extra carries the whole request, and it is parsed before the layout is set so
            // that the query at the end of onCreate can send it.
            mObject = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_simple_list);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("装车单列表");
        // The adapter starts with no data, so getCount returns 0 and the list stays empty until
        // handleResult supplies the array.
        mAdapter = new MyBillAdapter(this, null);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // INVISIBLE hides the extra button but keeps its space, so the title bar keeps its layout.
        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        // This call comes last because handleResult writes into mAdapter, which must already
        // exist.
        new AsyncQueryT(this).execute(mObject);
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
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
                // The receiver field is cleared explicitly because getView reuses row views, and a
                // reused row may still show text from an earlier bill.
                h.receiver.setText("");
                // getString throws on a missing key; the exception is caught, and any setText
                // calls after the failing one are skipped for this row.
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
            // params[0] is the mObject passed to execute in onCreate.
            return ReqUtils.postFinance((JSONObject)params[0]);
        }

        @Override
        public void handleResult(JSONObject r) {
            try {
                // If the reply has no res_params array, the exception is caught and the adapter
                // keeps whatever data it held before.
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
