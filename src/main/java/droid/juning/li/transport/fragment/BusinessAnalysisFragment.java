/*
 * Fetches business statistics for a time range and lists them as plain text rows, and lets the
 * user open a detail screen for some rows. refresh derives the range from getSystemTime and
 * getMode, saves it in mStartT and mEndT, and sends a YWTJ request through AsyncAnalysisBusiness.
 * handleResult rebuilds mData from the reply and notifies MyAdapter. onItemClick reuses the saved
 * range and the row's KEYS value to build a YWDJCX request. It passes that request as a JSON
 * string extra to one of two activities, chosen by the row's TYPE. mData is shared: the task fills
 * it and the adapter reads it.
 */
package droid.juning.li.transport.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.transport.AnalysisLoadbillsActivity;
import droid.juning.li.transport.AnalysisWaybillsActivity;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DateUtils;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.util.ReqUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessAnalysisFragment extends TimeAnalysisFragment implements AdapterView.OnItemClickListener {

    /**
     * Keys of the row objects built in handleResult. TYPE 0 marks a section header, while 1 and 2
     * mark data rows that can be opened. KEYS holds the code sent as the detail query's type.
     */
    private static final String COUNT = "count";
    private static final String TITLE = "title";
    private static final String KEYS = "keys";
    private static final String TYPE = "type";
    /**
     * Row models in display order: a header, up to eight shipper rows, a second header, then up to
     * six consignee rows.
     */
    private List<JSONObject> mData = new ArrayList<JSONObject>();
    private MyAdapter mAdapter;
    private ProgressDialog mProgress;
    /**
     * Range of the last refresh, kept so a row click queries details for the same period the list
     * shows. It stays null until refresh has run with a positive system time.
     */
    private String mStartT;
    private String mEndT;
    private ListView mListView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new MyAdapter(inflater.getContext());
        mListView = new ListView(inflater.getContext());
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setAdapter(mAdapter);
        // Rows are clickable only in MODE_DAY.
        if (getMode() == MODE_DAY) {
            mListView.setOnItemClickListener(this);
        }
        mProgress = ProgressUtils.getInstance(getActivity());
        return mListView;
    }

    @Override
    public void refresh() {
        // Without a positive system time nothing is sent, and the saved range keeps its previous
        // values.
        if (getSystemTime() > 0) {
            String[] dates = DateUtils.getStartEndDate(getSystemTime(), getMode());
            mStartT = dates[0];
            mEndT = dates[1];
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "YWTJ");
                
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", getUser().getName());
                paramObj.put("u_user_type", getUser().getType());
                paramObj.put("startTime", mStartT);
                paramObj.put("endTime", mEndT);
                rootObj.put("req_params", paramObj);
                // The request object is the task's only parameter; post reads it back as
                // params[0].
                new AsyncAnalysisBusiness(getActivity()).execute(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = (JSONObject) mAdapter.getItem(position);
        try {
            // getInt throws if TYPE is missing; the exception is caught below and only logged.
            int type = item.getInt(TYPE);
            // Header rows (TYPE 0) fall through here and do nothing. Example: the third shipper
            // row has TYPE 2 and KEYS ZCPH, so with COUNT "3" it opens AnalysisLoadbillsActivity
            // with type ZCPH, while a row with COUNT "0" opens nothing.
            if (type == 1 || type == 2) {
                float count = 0;
                try {
                    // An empty or non-numeric COUNT leaves count at 0, which the next check treats
                    // as no records, so nothing opens.
                    count = Float.parseFloat(item.getString(COUNT));
                } catch (Exception e) {}
                if (!(count <= 0)) {
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("method", "YWDJCX");
                    
                    JSONObject params = new JSONObject();
                    params.put("u_account", getUser().getName());
                    params.put("u_user_type", getUser().getType());
                    params.put("startTime", mStartT);
                    params.put("endTime", mEndT);
                    params.put("type", item.getString(KEYS));
                    rootObj.put("req_params", params);
                    
                    // TYPE 1 opens the waybill list and TYPE 2 the loading bill list. The request
                    // travels as a string because JSONObject is neither Parcelable nor
                    // Serializable and cannot be an Intent extra.
                    Intent intent = new Intent(getActivity(), type == 1 ? AnalysisWaybillsActivity.class : AnalysisLoadbillsActivity.class);
                    intent.putExtra("json", rootObj.toString());
                    startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyAdapter extends BaseAdapter {
        
        private Context mContext;
        private MyAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are bare TextViews built in code rather than inflated, which is why the
            // adapter keeps a Context.
            if (convertView == null) {
                TextView tv = new TextView(mContext);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(16);
                tv.setSingleLine();
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(12, 12, 12, 12);
                convertView = tv;
            }
            JSONObject item = getItem(position);
            // Headers store TYPE as an int, which optString returns as "0". Text size is set in
            // both branches because a recycled view may have shown the other kind of row.
            if ("0".equals(item.optString(TYPE))) {
                ((TextView) convertView).setTextSize(20);
                ((TextView) convertView).setText(item.optString(TITLE));
            } else {
                ((TextView) convertView).setTextSize(16);
                ((TextView) convertView).setText(item.optString(TITLE) + item.optString(COUNT));
            }
            return convertView;
        }
    }
    
    private class AsyncAnalysisBusiness extends AsyncT {
        
        public AsyncAnalysisBusiness(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request runs; afterAll dismisses it.
            mProgress.show();
        }

        @Override
        public JSONObject post(Object... params) {
            return ReqUtils.postFinance((JSONObject)params[0]);
        }

        @Override
        public void handleResult(JSONObject r) {
            // Old rows are dropped first, so a reply without res_params leaves the list empty
            // rather than stale.
            mData.clear();
            JSONObject obj = r.optJSONObject("res_params");
            if (obj != null) {
                // This header is added even when shipper is absent, which gives a header with no
                // rows under it.
                JSONObject shipperHeader = new JSONObject();
                try {
                    shipperHeader.put(TYPE, 0);
                    shipperHeader.put(TITLE, "本地单据");
                    mData.add(shipperHeader);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                JSONObject shipperData = obj.optJSONObject("shipper");
                if (shipperData != null) {
                    // The three arrays are parallel and must stay the same length: index i gives
                    // the label, the reply field read and the detail code.
                    String[] titles = {"运单录入：", "装车单据：", "装车配货：", "未装车：", "作废单据：", "货损：", "货丢：", "拒提货："};
                    String[] fields = {"waybills", "loading_delivery", "loading_distribution", "no_loading", "void_bills", "damage_goods", "lose_goods", "refuse_take_goods"};
                    String[] keys = {"YDLR", "YZC", "ZCPH", "WZC", "ZFDJ", "BDHS", "BDHD", "BDJTH"};
                    for (int i = 0; i < titles.length; i++) {
                        JSONObject o = new JSONObject();
                        try {
                            // Indexes 1 and 2 (keys YZC and ZCPH) get TYPE 2, so they open the
                            // loading bill list; all other shipper rows open the waybill list.
                            o.put(TYPE, i == 1 || i == 2 ? 2 : 1);
                            o.put(TITLE, titles[i]);
                            // optString yields an empty string for a missing field, so that row
                            // shows only its title and cannot be opened.
                            o.put(COUNT, shipperData.optString(fields[i]));
                            o.put(KEYS, keys[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mData.add(o);
                    }
                }
                JSONObject consigneeHeader = new JSONObject();
                try {
                    consigneeHeader.put(TYPE, 0);
                    consigneeHeader.put(TITLE, "外地单据");
                    mData.add(consigneeHeader);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                JSONObject consigneeData = obj.optJSONObject("consignee");
                if (consigneeData != null) {
                    String[] titles = {"到货确认：", "中转货物：", "提货数量：", "货损：", "货丢：", "拒提货："};
                    String[] fields = {"arrival_confirmation", "transit_goods", "taked", "damage_goods", "lose_goods", "refuse_take_goods"};
                    String[] keys = {"DHQR", "ZZHW", "YTH", "WDHS", "WDHD", "WDJTH"};
                    for (int i = 0; i < titles.length; i++) {
                        JSONObject o = new JSONObject();
                        try {
                            // Every consignee row is TYPE 1 and opens the waybill list.
                            o.put(TYPE, 1);
                            o.put(TITLE, titles[i]);
                            o.put(COUNT, consigneeData.optString(fields[i]));
                            o.put(KEYS, keys[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mData.add(o);
                    }
                }
            }
            // Reached on every reply, including one without res_params, so the list redraws from
            // whatever mData now holds.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public String getErrorMessage() {
            return "获取业务统计失败";
        }

        @Override
        public void afterAll() {
            mProgress.dismiss();
        }
        
    }

}
