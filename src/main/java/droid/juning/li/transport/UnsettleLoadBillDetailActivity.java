/*
 * Shows one loading bill's settlement state and drives the next step. onCreate reads the bill
 * number from the "ld_no" extra and AsyncDetail posts a "WDJSXQ" request for it. The reply's
 * "res_params" object is kept in mResultObj. If "is_all_take" is "0", the bill's waybills are
 * listed with call and SMS buttons. Otherwise a table of totals is built, and either a
 * request-settlement button or agree/disagree buttons appear, depending on "is_launch_settlement".
 * Requesting settlement opens RequestSettleActivity with mResultObj's totals. Agree or disagree
 * posts a "DFWDQR" confirmation through AsyncSettle. Either path, on success, sets RESULT_OK and
 * finishes, which makes the caller refresh its list.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsettleLoadBillDetailActivity extends CstmActivity implements View.OnClickListener {

    private ListView mList;
    private SimpleBillAdatper mAdatper;
    private View mDetailContainer;
    private TableLayout mTableLayout;
    private Button mRequestSettleBtn;
    private Button mAgreeBtn;
    private Button mDisagreeBtn;
    private View mSettleButtons;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before anything else because the detail request, the settlement request and the
        // request-settlement screen all send this number.
        mLoadBillNo = getIntent().getStringExtra("ld_no");
        setContentView(R.layout.activity_unsettle_ld_detail);
        findViewById(R.id.btn_back).setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("网点结算详情");
        mAdatper = new SimpleBillAdatper(this);
        mList = (ListView) findViewById(R.id.lv_waybills);
        mList.setAdapter(mAdatper);

        mDetailContainer = findViewById(R.id.sv_details);
        mTableLayout = (TableLayout) findViewById(R.id.tl_details);
        mRequestSettleBtn = (Button) findViewById(R.id.btn_request_settle);
        mSettleButtons = findViewById(R.id.ll_settle_btns);
        mDisagreeBtn = (Button) findViewById(R.id.btn_disagree_settle);
        mAgreeBtn = (Button) findViewById(R.id.btn_agree_settle);

        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        mRequestSettleBtn.setOnClickListener(this);
        mDisagreeBtn.setOnClickListener(this);
        mAgreeBtn.setOnClickListener(this);

        new AsyncDetail(this).execute(mLoadBillNo);
    }

    /**
     * RequestSettleActivity reports RESULT_OK after a settlement request is made. Passing
     * RESULT_OK back up lets the list screen re-run its search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The four totals are copied from mResultObj with optString, so a missing key is sent
            // as an empty string.
            case R.id.btn_request_settle: {
                Intent intent = new Intent(UnsettleLoadBillDetailActivity.this, RequestSettleActivity.class);
                intent.putExtra("ld_bill_no", mLoadBillNo);
                intent.putExtra("waybills_total", mResultObj.optString("waybills_total"));
                intent.putExtra("arrival_pay_total", mResultObj.optString("arrival_pay_total"));
                intent.putExtra("transport_cost_total", mResultObj.optString("transport_cost_total"));
                intent.putExtra("agency_cost_total", mResultObj.optString("agency_cost_total"));
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.btn_disagree_settle: {
                settle(false);
                break;
            }
            case R.id.btn_agree_settle: {
                settle(true);
                break;
            }
            case R.id.btn_back: {
                onBackPressed();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The "res_params" object of the last detail reply. afterAll resets it to null when the reply
     * was not handled.
     */
    private JSONObject mResultObj;
    private String mLoadBillNo;

    private class AsyncDetail extends AsyncT {

        public AsyncDetail(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * The bill number arrives as params[0] from execute. If the request JSON cannot be built,
         * null is returned.
         */
        @Override
        public JSONObject post(Object... params) {
            JSONObject result = null;
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "WDJSXQ");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", getLoginUser().getName());
                paramObj.put("u_user_type", getLoginUser().getType());
                paramObj.put("ld_bill_no", params[0]);
                rootObj.put("req_params", paramObj);

                result = ReqUtils.postFinance(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        public void handleResult(JSONObject r) {
            // Picks the screen layout from two server flags. For example, "is_all_take" "1" with
            // "is_launch_settlement" "0" shows the totals table and only the request-settlement
            // button.
            try {
                mResultObj = r.getJSONObject("res_params");
                String isAllTake = mResultObj.getString("is_all_take");
                // "0" means some waybills have not been picked up yet, so only the waybill list is
                // shown and both settlement controls are hidden.
                if ("0".equals(isAllTake)) {
                    AppUtils.setViewVisibility(mList, View.VISIBLE);
                    AppUtils.setViewVisibility(mDetailContainer, View.GONE);
                    AppUtils.setViewVisibility(mRequestSettleBtn, View.GONE);
                    AppUtils.setViewVisibility(mSettleButtons, View.GONE);
                    mAdatper.setDataArr(mResultObj.getJSONArray("waybills_info"));
                } else {// 全部已提货
                    AppUtils.setViewVisibility(mList, View.GONE);
                    AppUtils.setViewVisibility(mDetailContainer, View.VISIBLE);
                    // Cleared first so a repeated load does not append a second set of rows. Rows
                    // are added one by one, so a missing key leaves the rows added so far and
                    // skips the rest.
                    mTableLayout.removeAllViews();
                    mTableLayout.addView(getTableRow("提货状态：", "已全部提货"));
                    mTableLayout.addView(getTableRow("装车单号：", mResultObj.getString("ld_bill_no")));
                    mTableLayout.addView(getTableRow("发货网点：", mResultObj.getString("u_account")));
                    mTableLayout.addView(getTableRow("到货网点：", mResultObj.getString("ld_arrival_account")));
                    mTableLayout.addView(getTableRow("托运单总数：", mResultObj.getString("waybills_total")));
                    mTableLayout.addView(getTableRow("运费合计：", mResultObj.getString("transport_cost_total")));
                    mTableLayout.addView(getTableRow("到付运费合计：", mResultObj.getString("arrival_pay_total")));
                    mTableLayout.addView(getTableRow("代收货款合计：", mResultObj.getString("agency_cost_total")));

                    String isRequestSettle = mResultObj.getString("is_launch_settlement");
                    if ("0".equals(isRequestSettle)) {// 未申请结算
                        AppUtils.setViewVisibility(mRequestSettleBtn, View.VISIBLE);
                        AppUtils.setViewVisibility(mSettleButtons, View.GONE);
                    } else {
                        AppUtils.setViewVisibility(mRequestSettleBtn, View.GONE);
                        AppUtils.setViewVisibility(mSettleButtons, View.VISIBLE);

                        // The mode picks the unit label. For example, rule "2" with mode "1" shows
                        // "2  每件/元". Any other mode shows "2  运费%".
                        mTableLayout.addView(getTableRow("结算规则：", mResultObj.optString("ld_settlement_rule") + "  " + ("1".equals(mResultObj.getString("ld_settlement_mode")) ? "每件/元" : "运费%")));
                        mTableLayout.addView(getTableRow("结算费用：", mResultObj.getString("ld_settlement_cost")));
                        mTableLayout.addView(getTableRow("结余：", mResultObj.getString("ld_after_settlement")));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getErrorMessage() {
            return "查询网点结算详情失败";
        }

        /**
         * isResultHandled comes from AsyncT. When it is false, the stale or partial object is
         * discarded here.
         */
        @Override
        public void afterAll() {
            if (!isResultHandled()) {
                mResultObj = null;
            }
            dismissProgress();
        }
    }

    /**
     * Inflates one key/value row for mTableLayout. There is no parent, so the caller's addView
     * decides where it goes.
     */
    private View getTableRow(String key, String val) {
        View v = LayoutInflater.from(this).inflate(R.layout.tablerow_settle, null);
        TextView keyTv = (TextView) v.findViewById(R.id.tv_key);
        TextView valTv = (TextView) v.findViewById(R.id.tv_value);
        keyTv.setText(key);
        valTv.setText(val);
        return v;
    }

    private class SimpleBillAdatper extends BaseAdapter {

        private LayoutInflater mInflater;
        private JSONArray mDataArr;

        public SimpleBillAdatper(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setDataArr(JSONArray arr) {
            mDataArr = arr;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == mDataArr ? 0 : mDataArr.length();
        }

        /**
         * optJSONObject returns null for an index that is not a JSON object. getView reads the
         * result without a null check.
         */
        @Override
        public JSONObject getItem(int position) {
            return mDataArr.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BillItemViewHolder h;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.listitem_bill_with_phone, null);
                h = new BillItemViewHolder();
                h.billNo = (TextView) convertView.findViewById(R.id.tv_waybill);
                h.arrivalTime = (TextView) convertView.findViewById(R.id.tv_date);
                h.phoneNumber = (TextView) convertView.findViewById(R.id.tv_receiver_phone);
                h.callBtn = convertView.findViewById(R.id.btn_make_call);
                h.messageBtn = convertView.findViewById(R.id.btn_send_message);
                convertView.setTag(h);
            } else {
                h = (BillItemViewHolder) convertView.getTag();
            }
            // Missing keys become empty strings through optString, so a row still shows its
            // labels.
            JSONObject lineData = getItem(position);
            final String billNo = lineData.optString("w_bill_no");
            final String arrivalTime = lineData.optString("w_arrival_time");
            final String phone = lineData.optString("w_consignee_phone");
            h.billNo.setText(billNo);
            h.arrivalTime.setText("到货日期：" + Utils.wrapDate(arrivalTime));
            h.phoneNumber.setText("电话：" + phone);

            // Listeners are replaced on each bind because views are recycled. Each closure
            // captures this row's final phone and bill number, so a reused view never dials the
            // previous row's number.
            h.callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeCall(phone);
                }
            });

            h.messageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message text embeds the raw "w_arrival_time", while the row shows the
                    // Utils.wrapDate form of it.
                    sendSMS(phone, "您的运单（单号为" + billNo + "）已经于" + arrivalTime + "到达，请尽快来提货，谢谢！");
                }
            });
            return convertView;
        }

        private class BillItemViewHolder {
            private TextView billNo;
            private TextView arrivalTime;
            private TextView phoneNumber;
            private View callBtn;
            private View messageBtn;
        }
    }

    /**
     * ACTION_CALL dials immediately and needs the CALL_PHONE permission on Android.
     */
    private void makeCall(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * Opens a messaging app on the number with the text prefilled through "sms_body". Sending is
     * left to the user.
     */
    private void sendSMS(String phoneNumber, String content) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);  // 联系人地址
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", content);  // 短信内容
        startActivity(sendIntent);  // 启动
    }

    private class AsyncSettle extends AsyncT {

        public AsyncSettle(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        public JSONObject post(Object... params) {
            return ReqUtils.postFinance((JSONObject) params[0]);
        }

        /**
         * Any handled reply counts as success. RESULT_OK and finish return to the list screen,
         * which then repeats its search.
         */
        @Override
        public void handleResult(JSONObject r) {
            Toast.makeText(UnsettleLoadBillDetailActivity.this, "处理网点结算成功", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public String getErrorMessage() {
            return "处理网点结算失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }

    /**
     * Sends the same "DFWDQR" request for both choices. Only "ld_is_confirm_settlement" differs:
     * "1" for agree and "0" for disagree.
     */
    private void settle(boolean agree) {
        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("method", "DFWDQR");
            JSONObject paramObj = new JSONObject();
            paramObj.put("u_account", getLoginUser().getName());
            paramObj.put("u_user_type", getLoginUser().getType());
            paramObj.put("ld_bill_no", mLoadBillNo);
            paramObj.put("ld_is_confirm_settlement", agree ? "1" : "0");
            rootObj.put("req_params", paramObj);

            new AsyncSettle(this).execute(rootObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
