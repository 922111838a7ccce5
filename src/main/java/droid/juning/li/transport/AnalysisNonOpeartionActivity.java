/*
 * Shows the list of non-operating income and expenses for a request passed as JSON text in the
 * "json" extra. onCreate parses the extra, binds an initially empty FinancialItemAdapter to the
 * list and starts AsyncQueryT. AsyncQueryT posts the request through ReqUtils.postFinance and
 * passes the reply's "res_params" array to mAdapter.setDataArr. A progress indicator is shown in
 * onPreExecute and dismissed in afterAll.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.adapter.FinancialItemAdapter;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisNonOpeartionActivity extends CstmActivity implements View.OnClickListener {

    private TextView mTitle;
    private ListView mListView;
    private FinancialItemAdapter mAdapter;

    private JSONObject mObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The extra holds the serialized request, and it is parsed here so that execute can
            // send it once the views are ready.
            mObject = new JSONObject(getIntent().getStringExtra("json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_simple_list);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("营业外收支列表");
        // Passing null makes the list start empty until handleResult supplies rows.
        mAdapter = new FinancialItemAdapter(this, null);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.btn_back).setOnClickListener(this);

        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        // The query is launched after the adapter is attached, since handleResult writes into
        // mAdapter.
        new AsyncQueryT(this).execute(mObject);
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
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
            // params[0] is the mObject handed to execute in onCreate.
            return ReqUtils.postFinance((JSONObject)params[0]);
        }

        @Override
        public void handleResult(JSONObject r) {
            try {
                // Without a res_params array, the exception is caught and the adapter keeps its
                // earlier data.
                JSONArray arr = r.getJSONArray("res_params");
                mAdapter.setDataArr(arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getErrorMessage() {
            return "获取营业外收支列表失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
