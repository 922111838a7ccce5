/*
 * Adapts a JSONArray of bill objects to a ListView and shows each element in a recycled
 * WaybillItem row. getView gets the row's holder, looks up the element with getItem and hands both
 * to adjustConvertView, which subclasses override to choose the fields shown. setDataArr replaces
 * the array and notifies the list, which is how the activities' async queries deliver their
 * results.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.WaybillItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillAdapter extends BaseAdapter {

    /**
     * These fields are package-visible so that subclasses can use them; the activities' adapters
     * use mContext to start BillInfoActivity from a row button.
     */
    Context mContext;
    JSONArray mDataArr;

    public BillAdapter(Context context, JSONArray data) {
        mContext = context;
        mDataArr = data;
    }

    /**
     * The array is replaced rather than appended to, and notifyDataSetChanged makes the list
     * redraw from the new array.
     */
    public void setDataArr(JSONArray arr) {
        mDataArr = arr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as empty, so the list can be shown before any data arrives.
        return mDataArr == null ? 0 : mDataArr.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject jsonObject = null;
        try {
            // An index past the end, or an element that is not an object, throws; the exception is
            // caught and the method returns null.
            jsonObject = mDataArr.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The default binding shows shipper and consignee. optString turns missing keys into empty
     * strings, and a null lineData leaves the row as it was.
     */
    public void adjustConvertView(int position, WaybillItem.WaybillHolder h, JSONObject lineData) {
        if (lineData != null) {
            final String billNo = lineData.optString("w_bill_no");
            final String shipTime = lineData.optString("w_shipments_time");
            // The listener is set on every bind so that a recycled row opens the bill it now
            // shows, not the one it showed before.
            h.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BillInfoActivity.class);
                    intent.putExtra("w_bill_no", billNo);
                    mContext.startActivity(intent);
                }
            });

            h.waybill.setText(billNo);
            h.date.setText(Utils.wrapDate(shipTime));
            h.receiver.setText("发货：" + lineData.optString("w_shipper"));
            h.receiverPhone.setText("收货：" + lineData.optString("w_consignee"));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new WaybillItem is created only when the list has no view to reuse. The cast below
        // assumes that every view passed back was made here.
        if (convertView == null) {
            convertView = new WaybillItem(mContext);
        }
        WaybillItem item = (WaybillItem) convertView;
        WaybillItem.WaybillHolder h = item.getViewHolder();
        JSONObject lineData = getItem(position);
        adjustConvertView(position, h, lineData);
        return convertView;
    }
}
