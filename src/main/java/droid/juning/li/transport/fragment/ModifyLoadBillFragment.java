/*
 * Lets the user pick a load bill from a spinner, view the waybills under it in a multi-choice
 * list, and remove the checked ones from the server. Touching the spinner runs QueryLoadedBillsT,
 * which fills LoadBillSpinnerAdapter. Selecting an entry stores it in mLdBillNo and runs
 * QueryBillsInLdBillT, which fills the BillAdapter. The remove button builds a YDSC request from
 * the checked rows and sends it with RemoveBillsT, whose success path reloads the same load bill.
 * mLdBillNo is the state shared by all three requests, so a bill must be selected before its
 * waybills are listed or removed.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.BillAdapter;
import droid.juning.li.transport.CstmActivity2;
import droid.juning.li.transport.R;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyLoadBillFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Id given to the remove button created in code; onClick switches on it next to the layout
     * ids, so it must not equal R.id.btn_select_all or R.id.btn_select_invert.
     */
    private static final int BUTTON_ID_REMOVE = 2;

    private CstmActivity2 mActivity;
    private Spinner mSpinner;
    private LoadBillSpinnerAdapter mSpinnerAdapter;
    private BillAdapter mAdapter;

    /**
     * Number of the selected load bill, as the spinner's string item. onItemSelected sets it,
     * onNothingSelected clears it, and it is read when querying and when removing.
     */
    private String mLdBillNo;
    private ListView mWaybillList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a CstmActivity2.
        mActivity = (CstmActivity2) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // RemoveBillsT.handleResult checks this null to skip reloading after the fragment has left
        // its activity.
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_modify_ld_bills, null);

        // Starts with no data; QueryBillsInLdBillT.handleResult fills it.
        mAdapter = new BillAdapter(inflater.getContext(), null);
        mWaybillList = (ListView) view.findViewById(R.id.lv_listview);
        mWaybillList.setAdapter(mAdapter);
        // Multiple choice lets the remove, select-all and invert handlers read and set per-row
        // checked state.
        mWaybillList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mSpinnerAdapter = new LoadBillSpinnerAdapter(inflater.getContext());
        mSpinner = (Spinner) view.findViewById(R.id.spinner);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnTouchListener(this);
        mSpinner.setOnItemSelectedListener(this);

        //remove button
        int _8dp = (int) (getResources().getDisplayMetrics().density * 8f);
        // _8dp above converts 8 dp to pixels, e.g. density 2.0 gives 16 px; it is used for the
        // remove button's padding and left margin.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_buttons);
        Button button = new Button(inflater.getContext());
        button.setId(BUTTON_ID_REMOVE);
        button.setSingleLine();
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setText("移除");
        button.setTextSize(16);
        button.setTextColor(Color.BLACK);
        button.setPadding(_8dp, _8dp, _8dp, _8dp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = _8dp;
        button.setLayoutParams(lp);
        button.setOnClickListener(this);
        ll.addView(button);

        //select all button
        View selectAllBtn = view.findViewById(R.id.btn_select_all);
        selectAllBtn.setOnClickListener(this);

        //select invert button
        View selectInvertBtn = view.findViewById(R.id.btn_select_invert);
        selectInvertBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each press on the spinner reloads the load bill list, so the dropdown reflects the
        // server when it opens.
        if (v == mSpinner) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                new QueryLoadedBillsT(getActivity()).execute();
            }
        }
        // Returning false leaves the event unconsumed, so the spinner still opens its dropdown.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mLdBillNo = mSpinnerAdapter.getItem(position);
        // Clears the previous load bill's waybills and checks so they are neither shown nor
        // removable while the new query runs.
        mWaybillList.clearChoices();
        mAdapter.setDataArr(null);
        queryBillsOfLdBill();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // JSONObject.put with a null value removes the key, so later requests go out without
        // ld_bill_no.
        mLdBillNo = null;
    }

    private void queryBillsOfLdBill() {
        new QueryBillsInLdBillT(getActivity()).execute(mLdBillNo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case BUTTON_ID_REMOVE:
                // Rows whose checked state is false are not counted, so an empty selection stops
                // here with a toast.
                int checkedCounter = mWaybillList.getCheckedItemCount();
                if (checkedCounter <= 0) {
                    Toast.makeText(getActivity(), "请选择至少一项运单", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject rootObj = new JSONObject();
                    try {
                        rootObj.put("method", "YDSC");
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("u_account", mActivity.getLoginUser().getName());
                        paramObj.put("u_user_type", mActivity.getLoginUser().getType());
                        paramObj.put("ld_bill_no", mLdBillNo);
                        JSONArray billArr = new JSONArray();
                        // The array can keep entries whose value is false for rows that were
                        // unchecked, so each value is tested. Iterating from the end adds bill
                        // numbers in descending position order: rows 0 and 3 checked give [number
                        // at row 3, number at row 0].
                        final SparseBooleanArray checkedPos = mWaybillList.getCheckedItemPositions();
                        if (checkedPos.size() > 0) {
                            for (int i = checkedPos.size() - 1; i >= 0; i--) {
                                int checkedPostion = checkedPos.keyAt(i);
                                if (checkedPos.get(checkedPostion)) {
                                    JSONObject wBillObj = mAdapter.getItem(checkedPostion);
                                    // Throws JSONException if the row has no w_bill_no; the catch
                                    // below only logs, and rootObj is still sent with whatever was
                                    // put before the failure.
                                    String w_bill_no = wBillObj.getString("w_bill_no");
                                    billArr.put(w_bill_no);
                                }
                            }
                        }
                        paramObj.put("w_bill_no", billArr);
                        rootObj.put("req_params", paramObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new RemoveBillsT(getActivity()).execute(rootObj);
                }
                break;
            case R.id.btn_select_all:
                // Checks each row by index, from 0 to the adapter's count.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    mWaybillList.setItemChecked(i, true);
                }
                break;
            case R.id.btn_select_invert:
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    // Flips the checked state of each row; rows checked before become unchecked.
                    mWaybillList.setItemChecked(i, !mWaybillList.isItemChecked(i));
                }
                break;
        }
    }

    /**
     * Sends the request built in onClick; the progress shown in onPreExecute is dismissed in
     * afterAll.
     */
    private class RemoveBillsT extends AsyncT {

        public RemoveBillsT(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((CstmActivity2) getContext()).showProgress();
        }

        @Override
        public JSONObject post(Object... params) {
            return ReqUtils.postLogistics((JSONObject) params[0]);
        }

        @Override
        public void handleResult(JSONObject result) {
            Toast.makeText(getContext(), "移除运单成功", Toast.LENGTH_SHORT).show();
            // Old checked positions would point at rows of the reloaded list, so they are cleared
            // first.
            mWaybillList.clearChoices();
            // Reloads only while the fragment is attached; mActivity is null after onDetach.
            if (mActivity != null) {
                queryBillsOfLdBill();
            }
        }

        @Override
        public String getErrorMessage() {
            return "移除运单失败";
        }

        @Override
        public void afterAll() {
            ((CstmActivity2) getContext()).dismissProgress();
        }
    }

    /**
     * post reads the mLdBillNo field on the worker thread rather than the argument given to
     * execute, so a selection made while it runs changes which bill is queried.
     */
    private class QueryBillsInLdBillT extends AsyncT {

        public QueryBillsInLdBillT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject rootObj = new JSONObject();
            JSONObject object = null;
            try {
                rootObj.put("method", "YZCYDCX");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", ((CstmActivity2) getContext()).getLoginUser().getName());
                paramObj.put("u_user_type", ((CstmActivity2) getContext()).getLoginUser().getType());
                paramObj.put("ld_bill_no", mLdBillNo);
                rootObj.put("req_params", paramObj);
                // Stays null if building the request throws.
                object = ReqUtils.postLogistics(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public void handleResult(JSONObject result) {
            // optJSONArray gives null when res_params is missing or not an array, which leaves the
            // list empty.
            JSONArray array = result.optJSONArray("res_params");
            mAdapter.setDataArr(array);
        }

        @Override
        public String getErrorMessage() {
            return "查询装车单下运单失败";
        }

        @Override
        public void afterAll() {

        }
    }

    /**
     * Fetches the load bills for the spinner; ld_type is always sent as "1".
     */
    private class QueryLoadedBillsT extends AsyncT {

        public QueryLoadedBillsT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject rootObj = new JSONObject();
            JSONObject object = null;
            try {
                rootObj.put("method", "YZCCX");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", ((CstmActivity2) getContext()).getLoginUser().getName());
                paramObj.put("u_user_type", ((CstmActivity2) getContext()).getLoginUser().getType());
                paramObj.put("ld_type", "1");
                rootObj.put("req_params", paramObj);
                object = ReqUtils.postLogistics(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public void handleResult(JSONObject result) {
            JSONArray ldBills = result.optJSONArray("res_params");
            // Passes null through when res_params is absent, so the spinner shows no entries.
            mSpinnerAdapter.setData(ldBills);
        }

        @Override
        public String getErrorMessage() {
            return "查询已装车单据失败";
        }

        @Override
        public void afterAll() {

        }
    }

    /**
     * Spinner adapter whose items are the strings of the last JSON array given to setData; a null
     * array gives a count of 0.
     */
    private class LoadBillSpinnerAdapter extends BaseAdapter {

        private JSONArray mJSONArray;
        private Context mContext;

        private LoadBillSpinnerAdapter(Context context) {
            this.mContext = context;
        }

        public void setData(JSONArray array) {
            this.mJSONArray = array;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mJSONArray == null ? 0 : mJSONArray.length();
        }

        @Override
        public String getItem(int position) {
            // optString returns an empty string instead of throwing when the index has no value.
            return mJSONArray.optString(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item gets id 0.
            return 0;
        }

        private TextView getNewTextView(Context context) {
            TextView tv = new TextView(context);
            // Padding and minimum height are raw pixels, not dp.
            tv.setPadding(8, 8, 8, 8);
            tv.setMinHeight(64);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setSingleLine(false);
            return tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is kept, but its text size and text are set on every call.
            if (convertView == null) {
                convertView = getNewTextView(mContext);
            }
            ((TextView) convertView).setTextSize(16);
            ((TextView) convertView).setText(getItem(position) + "");
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the same view as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

}
