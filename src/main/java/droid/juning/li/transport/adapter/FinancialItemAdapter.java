/*
 * Adapts a JSONArray of records into NonOpItem rows that show the ie_name, formatted ie_time,
 * ie_amount and ie_operator fields. The array is held by reference, and setDataArr both replaces
 * it and refreshes the list. setCheckVis only stores a flag, which getView applies to every row it
 * binds.
 */
package droid.juning.li.transport.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.view.NonOpItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinancialItemAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray mArr;

    /**
     * Changing this does not trigger a refresh, so a new value shows only as rows are next bound.
     */
    private boolean mCheckVis = false;

    public FinancialItemAdapter(Context context, JSONArray arr) {
        this.mContext = context;
        this.mArr = arr;
    }

    public void setCheckVis(boolean vis) {
        mCheckVis = vis;
    }

    public JSONArray getDataArr() {
        return mArr;
    }

    public void setDataArr(JSONArray arr) {
        this.mArr = arr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArr == null ? 0 : mArr.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // An index that is not a JSON object yields null instead of an exception. getView then
        // skips binding, so a recycled row keeps the text it last showed.
        JSONObject jsonObject = null;
        try {
            jsonObject = mArr.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = new NonOpItem(mContext);
        NonOpItem view = (NonOpItem) convertView;
        view.setCheckVis(mCheckVis);

        NonOpItem.ViewHolder h = view.getViewHolder();
        JSONObject lineData = this.getItem(position);
        if (lineData != null) {
            // optString gives an empty string for a missing key, so absent fields appear blank,
            // with only the amount and operator labels left.
            h.itemName.setText(lineData.optString("ie_name"));
            h.itemDate.setText(Utils.wrapDate(lineData.optString("ie_time")));
            h.itemAmount.setText("金额：" + lineData.optString("ie_amount"));
            h.itemOperator.setText("经办人：" + lineData.optString("ie_operator"));
        }

        return convertView;
    }
}
