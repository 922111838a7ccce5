/*
 * Lets a logged-in user pick one of their load bills, list the waybills under it, tick some, and
 * send an arrival, damage or transfer confirmation for them to the logistics service. On creation
 * a background ZCDCX request fills the spinner. Each spinner selection or search tap sends a DHCX
 * query whose waybill_info array replaces the checkable list. A confirm button, after a yes/no
 * dialog, sends the checked rows with a w_status and w_arrival_status pair as a DHQR request. On
 * success, the confirmed waybills whose w_status is not "3" are saved into the local ABillDB, and
 * a dialog then leads out of the screen.
 */
package droid.juning.li.transport;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.ABillDB;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and spinner-selection listener, so every button on the screen is
 * routed through onClick by view id.
 */
public class DeliveryConfirmActivity extends CstmActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ListView mList;
    /**
     * Holds the waybills of the selected load bill; the checked positions in mList are indexes
     * into this adapter's rows.
     */
    private LoadBillAdapter mAdapter;
    /**
     * Its items are the raw load-bill JSON objects, so getSelectedItem on the spinner returns a
     * JSONObject that carries ld_bill_no.
     */
    private LoadBillSpinnerAdapter mSpinnerAdapter;
    private Spinner mLoadBillSpinner;
    /**
     * Local store written by AsyncConfirmT after a successful confirmation.
     */
    private ABillDB mABills;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_confirm);
        mABills = new ABillDB(this);
        mSpinnerAdapter = new LoadBillSpinnerAdapter(this);
        mLoadBillSpinner = (Spinner) findViewById(R.id.spinner_load_number);
        mLoadBillSpinner.setOnItemSelectedListener(this);
        mLoadBillSpinner.setAdapter(mSpinnerAdapter);

        // Starts with no data; rows appear only once a DHCX result arrives.
        mAdapter = new LoadBillAdapter(this, null);
        mList = (ListView) findViewById(R.id.lv_listview);
        mList.setAdapter(mAdapter);
        // Multiple-choice mode is what gives getCheckedItemCount and getCheckedItemPositions their
        // values for the confirm buttons.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ((TextView)findViewById(R.id.tv_title)).setText(R.string.delivery_confirm);
        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_good_damaged).setOnClickListener(this);//货损
        findViewById(R.id.btn_good_agency).setOnClickListener(this);//转交
        findViewById(R.id.btn_good_arrival).setOnClickListener(this);//到货确认
        findViewById(R.id.btn_select_all).setOnClickListener(this);//全选
        findViewById(R.id.btn_select_invert).setOnClickListener(this);//反选


        // The spinner stays empty, and no waybill query can be built, until this request returns
        // load bills.
        new AsyncGetLoadBillsT(this).execute();
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        // Clears the rows and checks of the previous load bill before querying, so they cannot stay
        // checked or be confirmed under the new number.
        mList.clearChoices();
        mAdapter.setDataArr(null);
        queryByLoadBillNo();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        mAdapter.setDataArr(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            // Re-runs the query for the current load bill without clearing checks here;
            // AsyncSearchArrivalT clears them when the result replaces the rows.
            case R.id.btn_search:
                queryByLoadBillNo();
                break;
            case R.id.btn_good_damaged:
            case R.id.btn_good_agency:
            case R.id.btn_good_arrival:
                // All three confirm buttons share this guard, so no dialog or request follows an
                // empty selection.
                int checkedCount = mList.getCheckedItemCount();
                if (checkedCount <= 0) {
                    Toast.makeText(this, "请至少选择一条运单", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Each button passes its own w_status and w_arrival_status pair plus a label for
                // the dialog text; for example, arrival sends "4" and "3", and transfer sends "3"
                // and "3", which AsyncConfirmT later leaves out of the local save.
                if (id == R.id.btn_good_damaged)
                    doConfirm("4", "2", "货丢");//货损
                else if (id == R.id.btn_good_agency)
                    doConfirm("3", "3", "中转");//转交
                else if (id == R.id.btn_good_arrival)
                    doConfirm("4", "3", "正常到货");//到货确认
                break;
            case R.id.btn_select_all:
                // Loops only to the adapter's count, so only rows that are currently loaded get
                // checked.
                for (int i=0; i<mAdapter.getCount(); ++i)
                    mList.setItemChecked(i, true);
                break;
            case R.id.btn_select_invert:
                // Flips each row; with rows 0 and 2 of four checked, the result has rows 1 and 3
                // checked.
                for (int i=0; i<mAdapter.getCount(); ++i)
                    mList.setItemChecked(i, !mList.isItemChecked(i));
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /*按当前选中的装车单号查询对应的运单*/
    private void queryByLoadBillNo() {
        // Null when the spinner has no items, for example before the load-bill list arrives or
        // when that list came back empty.
        Object loadBillItem = mLoadBillSpinner.getSelectedItem();
        if (loadBillItem == null)
            return;
        if (loadBillItem instanceof JSONObject) {//判断此类是否属于JSON对象
            // optString yields an empty string for a missing key, which the next check turns into
            // no request.
            String loadNo = ((JSONObject) loadBillItem).optString("ld_bill_no");
            if (!TextUtils.isEmpty(loadNo)) {
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("method", "DHCX");
                    JSONObject paramObj = new JSONObject();
                    paramObj.put("u_account", getLoginUser().getName());
                    paramObj.put("u_user_type", getLoginUser().getType());
                    paramObj.put("ld_bill_no", loadNo);
                    rootObj.put("req_params", paramObj);
                    // The request is method DHCX with req_params holding the account, the user
                    // type and the load bill number; its reply is handled by AsyncSearchArrivalT.
                    new AsyncSearchArrivalT(this).execute(rootObj);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    }

    // w_status:3/4, w_arrival_status:2/3, w_bill_no
    private void doConfirm(String status, String arrivalStatus, String action) {
        // The request is assembled only when the positive button is tapped, so the checked rows
        // and the spinner item are read at that moment, not when the confirm button was pressed.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("您确定要进行" + action + "确认吗？");
        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("method", "DHQR");
                    JSONObject paramObj = new JSONObject();
                    paramObj.put("u_account", getLoginUser().getName());
                    paramObj.put("u_user_type", getLoginUser().getType());
                    paramObj.put("ld_bill_no", ((JSONObject)mLoadBillSpinner.getSelectedItem()).optString("ld_bill_no"));
                    JSONArray arr = new JSONArray();
                    // keyAt returns positions in ascending order and the loop walks from the end,
                    // so waybill_info lists rows by descending position; for example, checked
                    // positions 0 and 2 produce the entry for row 2, then the entry for row 0.
                    SparseBooleanArray checkedPos = mList.getCheckedItemPositions();
                    if (checkedPos.size() > 0) {
                        for (int i=checkedPos.size()-1; i>=0; --i) {
                            int checkedPostion = checkedPos.keyAt(i);
                            // The sparse array can keep an entry whose value is false after a row
                            // is unchecked, so each value is tested and not just each key.
                            if (checkedPos.get(checkedPostion)) {
                                JSONObject billObj = new JSONObject();
                                billObj.put("w_bill_no", mAdapter.getItem(checkedPostion).getString("w_bill_no"));
                                billObj.put("w_status", status);
                                billObj.put("w_arrival_status", arrivalStatus);
                                arr.put(billObj);
                            }
                        }
                    }
                    paramObj.put("waybill_info", arr);
                    rootObj.put("req_params", paramObj);
                    // The progress indicator shown here is dismissed in AsyncConfirmT.afterAll.
                    showProgress();
                    new AsyncConfirmT(DeliveryConfirmActivity.this).execute(rootObj);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });
        b.setNegativeButton("取消", null);
        b.setCancelable(true);
        b.show();
    }


    /**
     * Spinner adapter over the ZCDCX result array; a null array counts as zero items.
     */
    private class LoadBillSpinnerAdapter extends BaseAdapter {
        private JSONArray mJSONArray;
        private Context mContext;

        private LoadBillSpinnerAdapter(Context context) {
            mContext = context;
        }

        public void setData(JSONArray array) {
            mJSONArray = array;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mJSONArray == null ? 0 : mJSONArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null for an index out of range or for an entry that is not an
            // object.
            return mJSONArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the code never reads item ids.
            return 0;
        }

        /**
         * Views are built in code instead of inflated; multi-line text lets the four-line
         * drop-down entry wrap.
         */
        private TextView getNewTextView(Context context) {
            TextView tv = new TextView(context);
            tv.setPadding(8, 8, 8, 8);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tv.setSingleLine(false);
            return tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getNewTextView(mContext);

            // The closed spinner shows only the load bill number; text size is set on every call
            // because convertView may be a reused view.
            JSONObject item = getItem(position);
            ((TextView)convertView).setTextSize(16f);
            ((TextView)convertView).setText(item.optString("ld_bill_no"));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getNewTextView(mContext);

            JSONObject item = getItem(position);
            // Each drop-down entry shows four lines: the number, the route from start station to
            // arrival station, the plate number and the loading date.
            StringBuilder sb = new StringBuilder();
            sb.append("装车单号：").append(item.optString("ld_bill_no"));
            sb.append("\n").append("从 [").append(item.optString("ld_start_station")).append("] 到 [").append(item.optString("ld_arrival_station")).append("]");
            sb.append("\n").append("车牌号：").append(item.optString("ld_plate_number"));
            sb.append("\n").append("装车日期：").append(item.optString("ld_loading_date"));
            ((TextView)convertView).setTextSize(15f);
            ((TextView)convertView).setText(sb.toString());
            return convertView;
        }
    }




    /**
     * Sends the DHQR request built in doConfirm and records the confirmed waybills locally.
     */
    private class AsyncConfirmT extends AsyncT {
        /**
         * Saved in post so handleResult can read back which waybills were sent, since the reply
         * object r is not inspected.
         */
        private JSONObject mParamObj;

        public AsyncConfirmT(Context context) { super(context); }
        @Override
        public JSONObject post(Object... params) {
            mParamObj = (JSONObject)params[0]; //params是一个数组
            return ReqUtils.postLogistics(mParamObj);
        }

        @Override
        public void handleResult(JSONObject r) {
            try {
                // Walks the waybill_info that was sent, not anything in the server reply.
                JSONArray arr = mParamObj.getJSONObject("req_params").getJSONArray("waybill_info");
                if (arr != null && arr.length() > 0) {
                    for (int i=0; i<arr.length(); ++i) {
                        JSONObject billObj = arr.getJSONObject(i);
                        String billNo = billObj.getString("w_bill_no");
                        String billStatus = billObj.getString("w_status");
                        // Entries with w_status "3", which only the transfer button sends, are not
                        // saved; arrival and damage confirmations are.
                        if (!TextUtils.isEmpty(billNo) && !"3".equals(billStatus)) { //过滤掉中转的项目
                            // Shipment time, shipper, consignee and phone come from the rows
                            // currently held by mAdapter, matched by bill number.
                            JSONObject infObj = mAdapter.queryByBillNo(billNo);
                            ContentValues values = new ContentValues();
                            values.put("TYDH", billNo);
                            values.put("TYSJ", infObj.optString("w_shipments_time"));
                            values.put("TYR", infObj.optString("w_shipper"));
                            values.put("SHR", infObj.optString("w_consignee"));
                            // QRSJ records the local time at which the result was handled,
                            // formatted by ABillDB.FORMATTER.
                            values.put("QRSJ", ABillDB.FORMATTER.format(new Date()));
                            values.put("SHRDH", infObj.optString("w_consignee_phone"));
                            mABills.insert(values);
                        }
                    }
                }
            } catch (JSONException e) { e.printStackTrace(); }

            // The success dialog's button leaves the screen through onBackPressed.
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeliveryConfirmActivity.this.onBackPressed();
                }
            };
            // Shown after the loop even if a JSONException ended the local save early.
            SimpleDialog.show(DeliveryConfirmActivity.this, "到货确认成功", l);
        }

        @Override
        public String getErrorMessage() {
            return "到货确认失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
    /**
     * Sends the DHCX waybill query and loads the waybill_info it returns into the list.
     */
    private class AsyncSearchArrivalT extends AsyncT {
        public AsyncSearchArrivalT(Context context) { super(context); }
        @Override
        public JSONObject post(Object... params) {
            JSONObject obj = (JSONObject)params[0];
            return ReqUtils.postLogistics(obj);
        }

        @Override
        public void handleResult(JSONObject r) {
            if (r != null) {
                try {
                    // getJSONObject throws instead of returning null, so a missing res_params ends
                    // in the catch and the list keeps its old rows.
                    JSONObject obj = r.getJSONObject("res_params");
                    if (obj != null) {
                        JSONArray arr = obj.getJSONArray("waybill_info");
                        if (arr != null) {
                            // The result replaces the rows and their checks, even when empty. A
                            // missing waybill_info leaves the list unchanged.
                            mList.clearChoices();
                            mAdapter.setDataArr(arr);
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }

        @Override
        public String getErrorMessage() {
            return "到货查询失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
    /**
     * Fetches the user's load bills for the spinner.
     */
    private class AsyncGetLoadBillsT extends AsyncT {
        public AsyncGetLoadBillsT(Context context) { super(context); }
        @Override
        public JSONObject post(Object... params) {
            // The request is built inside post; post returns null when building it throws a
            // JSONException.
            JSONObject rootObj = null;
            try {
                rootObj = new JSONObject();
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", getLoginUser().getName());
                paramObj.put("u_user_type", getLoginUser().getType());
                rootObj.put("method", "ZCDCX");
                rootObj.put("req_params", paramObj);
                rootObj = ReqUtils.postLogistics(rootObj);
            } catch (JSONException e) { e.printStackTrace(); rootObj = null; }
            return rootObj;
        }

        @Override
        public void handleResult(JSONObject r) {
            // optJSONArray yields null when res_params is missing or not an array, which the
            // spinner adapter treats as no items.
            mSpinnerAdapter.setData(r.optJSONArray("res_params"));
        }

        @Override
        public String getErrorMessage() {
            return "查询到货装车单失败";
        }

        @Override
        public void afterAll() { }
    }
    /**
     * Fills the WaybillHolder fields of each list row from that row's waybill JSON and looks rows
     * up by bill number.
     */
    private class LoadBillAdapter extends BillAdapter {
        public LoadBillAdapter(Context context, JSONArray data) { super(context, data); }

        @Override
        public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
            if (lineData != null) {
                // Copied into final locals for the click listener; each bind sets a new listener,
                // so a reused row opens its current waybill.
                final String billNo = lineData.optString("w_bill_no");
                final String shipTime = lineData.optString("w_shipments_time");
                h.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, BillInfoActivity.class);
                        intent.putExtra("w_bill_no", billNo);
                        mContext.startActivity(intent);
                    }
                });

                // The holder field named waybill displays the shipper, not the bill number.
                h.waybill.setText("发货：" + lineData.optString("w_shipper"));
                // Utils.wrapDate formats the shipment time shown in the row's date field.
                h.date.setText(Utils.wrapDate(shipTime));
                h.receiver.setText("收货：" + lineData.optString("w_consignee"));
                h.receiverPhone.setText("电话：" + lineData.optString("w_consignee_phone"));
            }
        }

        // 按运单号在当前列表数据中查找对应的运单
        public JSONObject queryByBillNo(String billNo) {
            // Searches the loaded rows in order and returns the first one with an equal w_bill_no.
            // It returns null when there is no data, the bill number is empty or nothing matches.
            // An entry that fails to parse is skipped.
            if (mDataArr != null && !TextUtils.isEmpty(billNo)) {
                for (int i=0; i<mDataArr.length(); ++i) {
                    try {
                        JSONObject obj = mDataArr.getJSONObject(i);
                        if (billNo.equals(obj.getString("w_bill_no"))) {
                            return obj;
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
            return null;
        }
    }

}
