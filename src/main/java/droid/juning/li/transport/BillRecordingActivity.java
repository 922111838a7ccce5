/*
 * Records a new waybill: it gathers shipper, receiver, goods and cost fields, validates the
 * required ones, builds a JSON request and submits it through an AsyncT task. When a phone field
 * loses focus, the matching client's saved details are filled into the blank fields, and leaving
 * any cost field recomputes the total. After the server reply is handled, the history-backed
 * fields store their current text, and the shipper and receiver are written back to the local
 * client table. The submitted request and the returned bill number then go to a print dialog.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.print.PrintDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.val.Client;
import droid.juning.li.views.HistoryTextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillRecordingActivity extends CstmActivity
    implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * All form inputs, bound once in bindViews; every handler below reads them directly and
     * assumes binding has already run.
     */
    private EditText mStartStation, mEndStation, mShipper, mShipperAddress, mShipperPhone,
        mReceiver, mReceiverAddress, mReceiverPhone, mTakeType, mDeliveryType, mAgencyCost,
        mTransportCost, mPackingCost, mTransitCost, mOtherCost,
        mShipperBank, mPayee, mShipperBankAccount, mInsuranceCost, mServiceCost, mTotalCost,
        mGName1, mGPackage1, mGType1, mGName2, mGPackage2, mGType2, mAgencyInsuranceCost;
    private Spinner mPaymentType;
    private Spinner mAgencyType;
    private View mGoodOneView;
    private View mGoodTwoView;
    private Button mShowGoodTwoBtn;
    /**
     * Fields whose current text is saved to their history in handleResult; only entries that are
     * HistoryTextView instances take part.
     */
    private EditText[] mHistoryFields;
    /**
     * Parallel to mNames: index i of this array is validated and, when blank, reported with the
     * label at index i of mNames.
     */
    private EditText[] mNonulls;
    private String[] mNames;
    private ClientDB mClients;
    /**
     * Client rows loaded by phone lookup; handleResult later adds to and updates these same maps,
     * so values from the lookup that are not overwritten are written back unchanged.
     */
    private Map<String, String> mShipperInfo, mReceiverInfo;
    
    /**
     * Fields whose focus loss triggers a total recalculation; includes the total field itself,
     * which the sum skips.
     */
    private ArrayList<EditText> mCosts;
    
    /**
     * The layout must be set before bindViews, because every findViewById there resolves against
     * it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClients = new ClientDB(this);
        setContentView(R.layout.activity_bill_recording);
        bindViews();
    }
    
    private void bindViews() {
        mStartStation = (EditText) findViewById(R.id.et_start_address);
        // Starts with one history entry (limit 1) as the text, keyed per login user under "start".
        mStartStation.setText(loadHistoryInfo(mStartStation, getLoginUser().getName(), "start", 1));
        mStartStation.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before,
                int count) { }
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                int after) { }
            // Each time the text is cleared, the field is set up again with the same key and a
            // limit of 5.
            @Override public void afterTextChanged(Editable s) {
                if(s.length() == 0)
                    setupHistoryField(mStartStation, getLoginUser().getName(), "start", 5);
            }
        });
        mEndStation = (EditText) findViewById(R.id.et_end_address);
        mEndStation.setText(loadHistoryInfo(mEndStation, getLoginUser().getName(), "end", 1));
        mEndStation.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before,
                int count) { }
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                int after) { }
            @Override public void afterTextChanged(Editable s) {
                if(s.length() == 0)
                    setupHistoryField(mEndStation, getLoginUser().getName(), "end", 5);
            }
        });
        mShipper = (EditText) findViewById(R.id.et_shipper);
        mShipperAddress = (EditText) findViewById(R.id.et_shipper_address);
        mShipperPhone = (EditText) findViewById(R.id.et_shipper_telephone);
        // When both stations were prefilled from history, focus moves straight to the shipper
        // phone, so leaving it later triggers the shipper auto-fill.
        if(mStartStation.getText().length() > 0 && mEndStation.getText().length() > 0)
            mShipperPhone.requestFocus();
        mReceiver = (EditText) findViewById(R.id.et_receiver);
        mReceiverAddress = (EditText) findViewById(R.id.et_receiver_address);
        mReceiverPhone = (EditText) findViewById(R.id.et_receiver_telephone);
        mShipperPhone.setOnFocusChangeListener(this);
        mReceiverPhone.setOnFocusChangeListener(this);
        mTakeType = (EditText) findViewById(R.id.et_good_receive_service_type);
        mDeliveryType = (EditText) findViewById(R.id.et_good_arrival_service_type);
        mTransportCost = (EditText) findViewById(R.id.et_fee_transport);
        mPackingCost = (EditText) findViewById(R.id.et_fee_package);
        mTransitCost = (EditText) findViewById(R.id.et_fee_agency);
        mOtherCost = (EditText) findViewById(R.id.et_fee_other);
        mInsuranceCost = (EditText) findViewById(R.id.et_fee_insured_value);
        mAgencyInsuranceCost = (EditText) findViewById(R.id.et_fee_the_premium);
        mTotalCost = (EditText) findViewById(R.id.et_fee_sumup);
        mPaymentType = (Spinner) findViewById(R.id.spinner_pay_method);
        //set listeners
        mCosts = new ArrayList<EditText>();
        // The insurance-value field is not in this list, so it is not part of the computed total.
        mCosts.add(mTransportCost);
        mCosts.add(mPackingCost);
        mCosts.add(mTransitCost);
        mCosts.add(mOtherCost);
        mCosts.add(mAgencyInsuranceCost);
        mCosts.add(mTotalCost);
        // This activity is the single focus listener; onFocusChange tells the fields apart by
        // identity.
        for(EditText et : mCosts) {
            et.setOnFocusChangeListener(this);
        }
        mAgencyCost = (EditText) findViewById(R.id.et_money_amount);
        mServiceCost = (EditText) findViewById(R.id.et_fee_service);
        mAgencyType = (Spinner) findViewById(R.id.spinner_cod_method);
        mShipperBank = (EditText)findViewById(R.id.et_shipper_bank);
        mPayee = (EditText)findViewById(R.id.et_payee);
        mShipperBankAccount = (EditText)findViewById(R.id.et_bank_account);
        mGoodOneView = findViewById(R.id.include_good_one);
        mGName1 = (EditText) mGoodOneView.findViewById(R.id.et_good_name);
        mGPackage1 = (EditText) mGoodOneView.findViewById(R.id.et_good_package);
        mGType1 = (EditText) mGoodOneView.findViewById(R.id.et_good_type);
        mGoodTwoView = findViewById(R.id.ll_good_two);
        mGName2 = (EditText) mGoodTwoView.findViewById(R.id.et_good_name);
        mGPackage2 = (EditText) mGoodTwoView.findViewById(R.id.et_good_package);
        mGType2 = (EditText) mGoodTwoView.findViewById(R.id.et_good_type);
        mShowGoodTwoBtn = (Button) findViewById(R.id.btn_add_remove_good_two);
        mShowGoodTwoBtn.setOnClickListener(this);
        
        // The two goods blocks reuse the same view ids, so each field is looked up inside its own
        // included view rather than through the activity.
        mHistoryFields = new EditText[] {
           mStartStation, mEndStation,
           mGName1, mGPackage1, mGType1, mGName2, mGPackage2, mGType2,
           mTakeType, mDeliveryType
        };
        // Both goods blocks share the keys "gname", "gpackage" and "gtype", so entries saved from
        // either block belong to one history list.
        setupHistoryField(mGName1, getLoginUser().getName(), "gname", 5);
        setupHistoryField(mGName2, getLoginUser().getName(), "gname", 5);
        setupHistoryField(mGPackage1, getLoginUser().getName(), "gpackage", 5);
        setupHistoryField(mGPackage2, getLoginUser().getName(), "gpackage", 5);
        setupHistoryField(mGType1, getLoginUser().getName(), "gtype", 5);
        setupHistoryField(mGType2, getLoginUser().getName(), "gtype", 5);
        setupHistoryField(mTakeType, getLoginUser().getName(), "tt", 5);
        setupHistoryField(mDeliveryType, getLoginUser().getName(), "dt", 5);
        
        mNonulls = new EditText[] {
           mStartStation, mEndStation, mShipperPhone, mReceiverPhone, mTransportCost
        };
        // Labels for the validation toast, in the same order as mNonulls; the last one is a
        // literal rather than a string resource.
        mNames = new String[] {
            getString(R.string.start_address), getString(R.string.end_address),
            getString(R.string.s_telephone), getString(R.string.c_telephone), "运费"
        };
        
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.bill_recording);
        findViewById(R.id.btn_additional).setOnClickListener(this);
    }
    
    /**
     * Does nothing when the field is null or not a HistoryTextView, so a layout change to a plain
     * EditText quietly drops history support.
     */
    private void setupHistoryField(EditText et, String alias, String key, int limit) {
        if(et != null && et instanceof HistoryTextView) {
            ((HistoryTextView)et).setup(alias, key, limit);
        }
    }
    
    /**
     * Returns the empty string when the field cannot load history, which leaves the field blank.
     */
    private String loadHistoryInfo(EditText et, String alias, String key, int limit) {
        String info = "";
        if(et != null && et instanceof HistoryTextView) {
            info = ((HistoryTextView)et).loadHistoryInfo(alias, key, limit);
        }
        return info;
    }
    
    /**
     * Runs only on focus loss, so auto-fill and totals follow a finished edit rather than each
     * keystroke.
     */
    @Override public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            if(v == mShipperPhone)
                autoFillShipperInfo(mShipperPhone.getText().toString().trim());
            else if(v == mReceiverPhone)
                autoFillReceiverInfo(mReceiverPhone.getText().toString().trim());
            else if(mCosts.contains(v))
                autoFillTotalCost();
        }
    }
    
    /**
     * The query is scoped to the login user and the shipper type, so the same number stored as a
     * receiver does not match here.
     */
    private void autoFillShipperInfo(String number) {
        if(!TextUtils.isEmpty(number)) {
            mShipperInfo = mClients.queryByPhoneNumber(
                getLoginUser().getName(), Client.TYPE_SHIPPER, number);
            // fillIfEmpty never overwrites typed text; a null result leaves the fields and the map
            // untouched.
            if(mShipperInfo != null) {
                fillIfEmpty(mShipper, mShipperInfo.get("c_name"));
                fillIfEmpty(mShipperAddress, mShipperInfo.get("c_address"));
                fillIfEmpty(mShipperBank, mShipperInfo.get("c_bank"));
                fillIfEmpty(mPayee, mShipperInfo.get("c_payee"));
                fillIfEmpty(mShipperBankAccount, mShipperInfo.get("c_bank_account"));
            }
        }
    }
    
    /**
     * Only the name and address are filled for receivers; the bank fields belong to the shipper
     * alone.
     */
    private void autoFillReceiverInfo(String number) {
        if(!TextUtils.isEmpty(number)) {
            mReceiverInfo = mClients.queryByPhoneNumber(
                getLoginUser().getName(), Client.TYPE_RECEIVER, number);
            if(mReceiverInfo != null) {
                fillIfEmpty(mReceiver, mReceiverInfo.get("c_name"));
                fillIfEmpty(mReceiverAddress, mReceiverInfo.get("c_address"));
            }
        }
    }
    
    /**
     * Sums every cost field except the total; blank or unparseable entries count as zero. Example:
     * "12", "abc", "3.5" gives 15.5, shown as "15.50".
     */
    private void autoFillTotalCost() {
        double total = 0.0D;
        if(mCosts != null) {
            for(EditText et : mCosts) {
                if(et == mTotalCost) continue;
                String amountStr = et.getText().toString().trim();
                if(!TextUtils.isEmpty(amountStr)) {
                    try{
                        double amount = Double.parseDouble(amountStr);
                        total += amount;
                    } catch(Exception ex) { }
                }
            }
        }
        // The pattern forces at least two integer digits and two decimals: 7.25 shows as "07.25",
        // and an empty form shows "00.00".
        mTotalCost.setText(new DecimalFormat("00.00").format(total));
    }
    
    /**
     * Text made only of whitespace counts as empty, so such a field is overwritten.
     */
    private void fillIfEmpty(TextView tv, String text) {
        if(tv != null &&
            TextUtils.isEmpty(tv.getText().toString().trim()))
            tv.setText(text);
    }
    
    @Override public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_additional:{
                // The total is recomputed first, because the last cost field edited may still hold
                // focus and so has not triggered onFocusChange.
                autoFillTotalCost();
                String str;
                // Stops at the first blank required field and shows a single toast; nothing is
                // sent until every one is filled.
                for(int i = 0; i < mNonulls.length; ++i) {
                    str = mNonulls[i].getText().toString().trim();
                    if(TextUtils.isEmpty(str)) {
                        Toast.makeText(this, mNames[i] + "不能为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The shipment time is the device's local time when the form is submitted, as a
                // 14-digit string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("method", "YDLR");
                    JSONObject params = new JSONObject();
                    params.put("u_account", getLoginUser().getName());
                    params.put("u_user_type", getLoginUser().getType());
                    params.put("w_type", "1");
                    params.put("w_start_station", mStartStation.getText().toString().trim());
                    params.put("w_arrival_station", mEndStation.getText().toString().trim());
                    params.put("w_shipments_time", sdf.format(new Date(System.currentTimeMillis())));
                    params.put("w_shipper", mShipper.getText().toString());
                    params.put("w_shipper_address", mShipperAddress.getText().toString());
                    params.put("w_shipper_phone", mShipperPhone.getText().toString());
                    params.put("w_consignee", mReceiver.getText().toString());
                    params.put("w_consignee_address", mReceiverAddress.getText().toString());
                    params.put("w_consignee_phone", mReceiverPhone.getText().toString());
                    // Goods go in as a JSON array with one or two objects, each built by
                    // collectGood from its own view.
                    JSONArray goodsArray = new JSONArray();
                    JSONObject goodOne = collectGood(mGoodOneView);
                    if(goodOne != null) {
                        goodsArray.put(goodOne);
                        // The second good is sent only while its block is visible; hiding it keeps
                        // its text but leaves it out of the request.
                        if(mGoodTwoView.getVisibility() == View.VISIBLE) {
                            JSONObject goodTwo = collectGood(mGoodTwoView);
                            if(goodTwo == null) return;
                            goodsArray.put(goodTwo);
                        }
                        params.put("w_goods_info", goodsArray);
                        params.put("w_take_type", mTakeType.getText().toString().trim());
                        params.put("w_delivery_type", mDeliveryType.getText().toString().trim());
                        params.put("w_transport_cost", Utils.wrapNumber(mTransportCost.getText().toString().trim()));
                        params.put("w_packing_cost", Utils.wrapNumber(mPackingCost.getText().toString().trim()));
                        params.put("w_transit_cost", Utils.wrapNumber(mTransitCost.getText().toString().trim()));
                        params.put("w_other_cost", Utils.wrapNumber(mOtherCost.getText().toString().trim()));
                        params.put("w_insurance_cost", Utils.wrapNumber(mInsuranceCost.getText().toString().trim()));
                        params.put("w_agency_insurance_cost", Utils.wrapNumber(mAgencyInsuranceCost.getText().toString().trim()));
                        // The total is sent as the formatted text from autoFillTotalCost rather
                        // than through Utils.wrapNumber.
                        params.put("w_total_cost", mTotalCost.getText().toString().trim());
                        // Spinner positions are zero-based, so the first option is sent as 1; the
                        // payment type goes as a number, while the agency type below goes as a
                        // string.
                        params.put("w_payment_type", mPaymentType.getSelectedItemPosition() + 1);
                        params.put("w_agency_cost", Utils.wrapNumber(mAgencyCost.getText().toString().trim()));
                        params.put("w_capital_cost", "");
                        params.put("w_service_cost", Utils.wrapNumber(mServiceCost.getText().toString().trim()));
                        params.put("w_agency_type", String.valueOf(mAgencyType.getSelectedItemPosition() + 1));
                        params.put("w_shipper_bank", mShipperBank.getText().toString().trim());
                        params.put("w_payee", mPayee.getText().toString().trim());
                        params.put("w_shipper_bank_account", mShipperBankAccount.getText().toString().trim());
                        params.put("w_arrival_status", "0");
                        params.put("w_remarks", "");//备注
                        rootObj.put("req_params", params);
                        // The progress shown here is dismissed in AsyncSubmitBillT.afterAll.
                        showProgress();
                        new AsyncSubmitBillT(this).execute(rootObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Toggles the second good's block and swaps the button label between its add and
            // delete texts.
            case R.id.btn_add_remove_good_two:{
                boolean add = mGoodTwoView.getVisibility() != View.VISIBLE;
                if(add) {
                    mGoodTwoView.setVisibility(View.VISIBLE);
                    mShowGoodTwoBtn.setText(R.string.delete_good);
                }else{
                    mGoodTwoView.setVisibility(View.GONE);
                    mShowGoodTwoBtn.setText(R.string.new_good);
                }
                break;
            }
            default:break;
        }
    }
    
    /**
     * Builds one goods entry from the fields inside v; empty inputs are sent as empty strings
     * rather than left out.
     */
    private JSONObject collectGood(View v) {
        int[] ids = new int[] {
            R.id.et_good_name, R.id.et_good_quantity, R.id.et_good_package
        };
        String[] keys = new String[] {
            "w_goods_name", "w_goods_quantity", "w_goods_packing"
        };
        JSONObject goodObj = new JSONObject();
        String val;
        // ids and keys are parallel, so element i of ids fills the key at element i of keys.
        for(int i = 0; i < ids.length; ++i) {
            EditText et = (EditText) v.findViewById(ids[i]);
            try {
                val = et.getText().toString().trim();
                goodObj.put(keys[i], val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The size field is sent under the cubage key; weight and size are put together, so a
        // failure on the first put skips the second.
        String weight = ((EditText) v.findViewById(R.id.et_good_weight)).getText().toString().trim();
        String cubage = ((EditText) v.findViewById(R.id.et_good_size)).getText().toString().trim();
        try {
            goodObj.put("w_goods_weight", weight);
            goodObj.put("w_goods_cubage", cubage);
        }catch(JSONException ex) { }
        try {
            val = ((EditText) v.findViewById(R.id.et_good_type)).getText().toString().trim();
            goodObj.put("w_goods_type", val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return goodObj;
    }
    
    /**
     * Submits the bill request and, in handleResult, updates history, local clients and printing
     * from the request it sent.
     */
    private class AsyncSubmitBillT extends AsyncT {
        private JSONObject mParamObj;
        public AsyncSubmitBillT(Context context) {
            super(context);
        }

        /**
         * Keeps the request object that was passed to execute, so handleResult reads the values
         * that were actually sent rather than the fields as they are now.
         */
        @Override public JSONObject post(Object... params) {
            mParamObj = (JSONObject)params[0];
            return ReqUtils.postLogistics(mParamObj);
        }

        /**
         * Every step runs inside one try: the first JSONException skips all the steps after it,
         * including the print dialog.
         */
        @Override public void handleResult(JSONObject r) {
            String val;
            try {
                // History is saved before any JSON parsing, so it is stored even when the reply
                // lacks the expected objects.
                for(int i = 0; i < mHistoryFields.length; ++i) {
                    EditText et = mHistoryFields[i];
                    if(et != null && et instanceof HistoryTextView) {
                        ((HistoryTextView)et).saveCurrent();
                    }
                }
                //下面写入送货人
                String shipperName = mParamObj.getJSONObject("req_params")
                    .getString("w_shipper");
                String shipperPhone = mParamObj.getJSONObject("req_params")
                    .getString("w_shipper_phone");
                // The shipper id comes only from res_params.s_id; optString gives "" when it is
                // missing, and that skips the local write.
                String shipperId = null;
                if(r.optJSONObject("res_params") != null) {
                    shipperId = r.optJSONObject("res_params").optString("s_id");
                }
                if(!TextUtils.isEmpty(shipperName) && !TextUtils.isEmpty(shipperPhone)
                    && !TextUtils.isEmpty(shipperId)) {
                    if(mShipperInfo == null)
                        mShipperInfo = new HashMap<String, String>();
                    mShipperInfo.put("u_account", getLoginUser().getName());
                    mShipperInfo.put("c_id", shipperId);
                    mShipperInfo.put("c_name", shipperName);
                    mShipperInfo.put("c_link_man", shipperName);
                    mShipperInfo.put("c_type", Client.TYPE_SHIPPER);
                    mShipperInfo.put("c_link_phone", shipperPhone);
                    // Bank, payee and account are put only when non-empty, so values already in
                    // the map from an earlier lookup stay when the new entry is blank.
                    val = mParamObj.getJSONObject("req_params").getString("w_shipper_address");
                    if(!TextUtils.isEmpty(val))
                        mShipperInfo.put("c_address", val);
                    String sBank = mParamObj.optJSONObject("req_params").optString("w_shipper_bank");
                    String sBankMan = mParamObj.optJSONObject("req_params").optString("w_payee");
                    String sBankAccount = mParamObj.optJSONObject("req_params").optString("w_shipper_bank_account");
                    if(!TextUtils.isEmpty(sBank)) mShipperInfo.put("c_bank", sBank);
                    if(!TextUtils.isEmpty(sBankMan)) mShipperInfo.put("c_payee", sBankMan);
                    if(!TextUtils.isEmpty(sBankAccount)) mShipperInfo.put("c_bank_account", sBankAccount);
                    // Writes the merged map as a full row via replace, so the saved row matches
                    // the map as it stands after the merge.
                    mClients.replace(DBUtils.map2values(mShipperInfo));
                }
                //下面写入收货人
                String receiverName = mParamObj.getJSONObject("req_params")
                    .getString("w_consignee");
                String receiverPhone = mParamObj.getJSONObject("req_params")
                    .getString("w_consignee_phone");
                // Starts from a top-level c_id, but when res_params exists its c_id (or "" if
                // absent) takes its place.
                String receiverId = r.optString("c_id");
                if(r.optJSONObject("res_params") != null) {
                    receiverId = r.optJSONObject("res_params").optString("c_id");
                }
                if(!TextUtils.isEmpty(receiverName) && !TextUtils.isEmpty(receiverPhone)
                    && !TextUtils.isEmpty(receiverId)) {
                    if(mReceiverInfo == null)
                        mReceiverInfo = new HashMap<String, String>();
                    mReceiverInfo.put("u_account", getLoginUser().getName());
                    mReceiverInfo.put("c_id", receiverId);
                    mReceiverInfo.put("c_name", receiverName);
                    mReceiverInfo.put("c_link_man", receiverName);
                    mReceiverInfo.put("c_type", Client.TYPE_RECEIVER);
                    // Unlike the shipper, the receiver address is always written, even when it is
                    // empty.
                    mReceiverInfo.put("c_address", mParamObj.getJSONObject("req_params")
                        .getString("w_consignee_address"));
                    mReceiverInfo.put("c_link_phone", receiverPhone);
                    mClients.replace(DBUtils.map2values(mReceiverInfo));
                }
                // Throws when res_params is absent, which the catch below absorbs, so no print
                // dialog is shown.
                JSONObject resParams = r.getJSONObject("res_params");
                String billNo = resParams.getString("w_bill_no");
                // The dialog gets the bill number and the sent request parameters, with this
                // activity attached to the dialog.
                if(!TextUtils.isEmpty(billNo)) {
                    PrintDialog pd = new PrintDialog(BillRecordingActivity.this);
                    pd.setBill(billNo, mParamObj.optJSONObject("req_params"));
                    pd.setActivity(BillRecordingActivity.this);
                    pd.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A fixed message, independent of the server reply.
         */
        @Override public String getErrorMessage() {
            return "运单提交失败";
        }

        /**
         * Balances the showProgress call made before execute.
         */
        @Override public void afterAll() {
            dismissProgress();
        }
    }
}
