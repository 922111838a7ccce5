/*
 * Lets the user search waybills for loading, either by one bill number or by a start and arrival
 * station pair, and shows the results as a multi-select list. Chosen bill numbers are then handed
 * to a loading form or a peihuo form. A search click builds a ZCCX request that
 * AsyncSearchLoadBillsT posts, and the reply refills mAdapter and clears the checks. The two
 * buttons created in code, told apart by view ids 0 and 1, read the checked positions and start
 * FillExtraInfoActivity or FillPeihuoInfoActivity with request codes 0 and 1. onActivityResult
 * goes back through the host's back action when either form returns RESULT_OK, and the host must
 * be a CstmActivity2, which supplies the login user, bill-number formatting and the progress
 * indicator.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.BillAdapter;
import droid.juning.li.transport.CstmActivity2;
import droid.juning.li.transport.FillExtraInfoActivity;
import droid.juning.li.transport.FillPeihuoInfoActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadAndDeliverFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Cast in onAttach and cleared in onDetach; the click handler and the search task's afterAll
     * both use it, so they assume the fragment is still attached.
     */
    private CstmActivity2 mActivity;

    private View mBillNoView;
    private EditText mBillNoInput;
    private View mStationsView;
    private Spinner mSearchType;
    private EditText mSStationInput;
    private EditText mAStationInput;
    private ListView mWaybillList;
    private BillAdapter mAdapter;
    private LinearLayout mLLButtons;
    /**
     * Eight density-independent pixels converted to pixels, used as padding and left margin for
     * both action buttons.
     */
    private int mPadding;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        mActivity = (CstmActivity2) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_load_and_deliver,
                null);
        Context context = inflater.getContext();
        // init search views
        {
            mBillNoView = view.findViewById(R.id.fl_bill_input);
            mBillNoInput = (EditText) view.findViewById(R.id.et_bill_no);
            mStationsView = view.findViewById(R.id.ll_stations_input);
            mSearchType = (Spinner) view.findViewById(R.id.spinner_search_type);
            mSStationInput = (EditText) view.findViewById(R.id.et_start_station);
            mAStationInput = (EditText) view
                    .findViewById(R.id.et_arrival_station);
            // Changing the selection toggles which input group is visible; see onItemSelected.
            mSearchType.setOnItemSelectedListener(this);
        }
        {
            // Starts with no data; rows arrive only from a search result.
            mAdapter = new BillAdapter(context, null);
            mWaybillList = (ListView) view.findViewById(R.id.lv_listview);
            mWaybillList.setAdapter(mAdapter);
            // Multiple choice lets the action buttons read every checked row through
            // getCheckedItemCount and getCheckedItemPositions.
            mWaybillList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        {
            float density = getResources().getDisplayMetrics().density;
            // For example, density 2.0 gives 16 px, and since the cast truncates, density 1.33
            // gives 10 px rather than 10.64.
            mPadding = (int) (8 * density);
            mLLButtons = (LinearLayout) view.findViewById(R.id.ll_buttons);
            Button peihuoBtn = new Button(context);
            // Id 1 is the value onClick switches on to run the peihuo branch; the same number is
            // its request code.
            peihuoBtn.setId(1);
            peihuoBtn.setSingleLine();
            peihuoBtn.setBackgroundColor(Color.TRANSPARENT);
            peihuoBtn.setText("配货");
            peihuoBtn.setTextSize(16);
            peihuoBtn.setTextColor(Color.BLACK);
            peihuoBtn.setPadding(mPadding, mPadding, mPadding, mPadding);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.leftMargin = mPadding;
            peihuoBtn.setLayoutParams(lp);
            peihuoBtn.setOnClickListener(this);
            mLLButtons.addView(peihuoBtn);
            Button ok2loadBtn = new Button(context);
            // Id 0 selects the load branch in onClick and matches LOAD_RESULT.
            ok2loadBtn.setId(0);
            ok2loadBtn.setSingleLine();
            ok2loadBtn.setBackgroundColor(Color.TRANSPARENT);
            ok2loadBtn.setText(R.string.ok_to_load);
            ok2loadBtn.setTextSize(16);
            ok2loadBtn.setTextColor(Color.BLACK);
            ok2loadBtn.setPadding(mPadding, mPadding, mPadding, mPadding);
            lp.leftMargin = mPadding;
            ok2loadBtn.setLayoutParams(lp);
            ok2loadBtn.setOnClickListener(this);
            mLLButtons.addView(ok2loadBtn);
        }
        // init buttons
        {
            // The three fixed buttons share this fragment's onClick with the two buttons created
            // above.
            view.findViewById(R.id.ib_search).setOnClickListener(this);
            view.findViewById(R.id.btn_select_all).setOnClickListener(this);
            view.findViewById(R.id.btn_select_invert)
                    .setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Position 0 means search by bill number; every other position means search by stations,
        // the same split the search click uses.
        if (position == 0) {
            AppUtils.setViewVisibility(mStationsView, View.GONE);
            AppUtils.setViewVisibility(mBillNoView, View.VISIBLE);
        } else {
            AppUtils.setViewVisibility(mBillNoView, View.GONE);
            AppUtils.setViewVisibility(mStationsView, View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These match the request codes passed to startActivityForResult in onClick.
        final int LOAD_RESULT = 0;
        final int PEIHUO_RESULT = 1;
        if (requestCode == LOAD_RESULT && resultCode == Activity.RESULT_OK) {//装车
            // The loading form returns the new loading bill number under this extra; it is shown
            // in a dialog, and the screen goes back only when the dialog's button is pressed.
            String billNo = data.getStringExtra("ld_bill_no");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            };
            SimpleDialog.show(getActivity(), "装车成功，装车单号为：" + billNo, listener);
        } else if (requestCode == PEIHUO_RESULT
                && resultCode == Activity.RESULT_OK) {//配货
            getActivity().onBackPressed();
        } else {
            // Any other request code, or a result other than RESULT_OK, goes to the base class and
            // leaves the screen open.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_search:
            // At position 0 the station strings stay empty; otherwise the bill number stays empty
            // and both stations are required.
            int selected = mSearchType.getSelectedItemPosition();
            String sStationStr = "";
            String aStationStr = "";
            String billNo = "";
            if (selected == 0) {
                billNo = mActivity.getFormattedBillNo(mBillNoInput.getText()
                        .toString().trim());
            } else {
                sStationStr = mSStationInput.getText().toString().trim();
                aStationStr = mAStationInput.getText().toString().trim();
                // A missing start or arrival station shows a toast and sends no request.
                if (TextUtils.isEmpty(sStationStr)
                        || TextUtils.isEmpty(aStationStr)) {
                    Toast.makeText(getActivity(),
                            R.string.plz_input_sa_station, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            try {
                // The request always carries all three search fields, the unused ones as empty
                // strings.
                JSONObject root = new JSONObject();
                root.put("method", "ZCCX");
                JSONObject req_params = new JSONObject();
                req_params.put("u_account", mActivity.getLoginUser().getName());
                req_params.put("u_user_type", mActivity.getLoginUser().getType());
                req_params.put("w_start_station", sStationStr);
                req_params.put("w_arrival_station", aStationStr);
                req_params.put("w_bill_no", billNo);
                root.put("req_params", req_params);
                // Progress is shown only after every put succeeds, so a JSON error here neither
                // shows progress nor starts the task; afterAll dismisses it.
                mActivity.showProgress();
                new AsyncSearchLoadBillsT(getActivity()).execute(root);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case 0:// ok to load
            // With no checked rows a toast is shown and no form opens.
            int checkedCount = mWaybillList.getCheckedItemCount();
            if (checkedCount <= 0) {
                Toast.makeText(getActivity(), "请选择至少一项运单",
                        Toast.LENGTH_SHORT).show();
                break;
            }

            JSONObject loadRequest = new JSONObject();
            try {
                loadRequest.put("method", "ZCFH");
                JSONObject loadParams = new JSONObject();
                loadParams.put("u_account", mActivity.getLoginUser().getName());
                loadParams.put("u_user_type", mActivity.getLoginUser().getType());
                // Positions are walked from the highest key down, so bill numbers end up in
                // reverse list order; with rows 1 and 3 checked, row 3's number comes first.
                JSONArray bill_nos = new JSONArray();
                SparseBooleanArray positions = mWaybillList
                        .getCheckedItemPositions();
                if (positions.size() > 0) {
                    for (int i = positions.size() - 1; i >= 0; i--) {
                        int checkedPostion = positions.keyAt(i);
                        // The sparse array can keep unchecked positions with a false value, so
                        // only true entries are taken.
                        if (positions.get(checkedPostion)) {
                            bill_nos.put(mAdapter.getItem(checkedPostion)
                                    .getString("w_bill_no"));
                        }
                    }
                }
                loadParams.put("w_bill_no", bill_nos);
                loadRequest.put("req_params", loadParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getActivity(),
                    FillExtraInfoActivity.class);
            // The whole ZCFH request, with the user fields and the bill-number array, goes to the
            // form as one JSON string under billInfo.
            intent.putExtra("billInfo", loadRequest.toString());
            startActivityForResult(intent, 0);// requestCode为0
            break;
        case 1:// peihuo
            int peihuoCount = mWaybillList.getCheckedItemCount();
            if (peihuoCount <= 0) {
                Toast.makeText(getActivity(), "请选择至少一项运单",
                        Toast.LENGTH_SHORT).show();
                break;
            }
            JSONArray array = new JSONArray();
            SparseBooleanArray positions = mWaybillList
                    .getCheckedItemPositions();
            for (int i = positions.size() - 1; i >= 0; i--) {
                int checkedPostion = positions.keyAt(i);
                if (positions.get(checkedPostion)) {
                    // f stays 0 when w_agency_cost is missing or not a number, because optString
                    // gives an empty string whose parse error is swallowed, so such a bill counts
                    // as having no collected amount.
                    float f = 0.0f;
                    String value = mAdapter.getItem(checkedPostion).optString(
                            "w_agency_cost");
                    String peihuoBillNo = mAdapter.getItem(checkedPostion).optString(
                            "w_bill_no");
                    try {
                        f = Float.parseFloat(value);
                    } catch (Exception e) {
                    }
                    // Any nonzero amount, such as "12.5", stops the whole action with a toast
                    // naming that bill, and no form opens even if the other checked bills had
                    // none.
                    if (f != 0) {// 含有代收款
                        Toast.makeText(
                                getActivity(),
                                new StringBuilder().append("您选择的运单（")
                                        .append(peihuoBillNo)
                                        .append("）含有代收货款，不能配货").toString(),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    array.put(peihuoBillNo);
                }
            }
            Intent peihuoIntent = new Intent(getActivity(),
                    FillPeihuoInfoActivity.class);
            // Only the bill numbers are passed, as a JSON array string in the same reverse row
            // order as the load branch.
            peihuoIntent.putExtra("w_bill_no", array.toString());// w_bill_no是一个运单号数组
            startActivityForResult(peihuoIntent, 1);// requestCode为1
            break;
        case R.id.btn_select_all:
            // Every row index up to the adapter count is checked, which the action buttons then
            // read through the list's checked state.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mWaybillList.setItemChecked(i, true);
            }
            break;
        case R.id.btn_select_invert:
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each row is flipped on its own; with rows 0 and 2 of four checked, rows 1 and 3
                // end up checked.
                mWaybillList.setItemChecked(i, !mWaybillList.isItemChecked(i));
            }
            break;
        }
    }

    /**
     * Posts the search request through ReqUtils.postLogistics in post and applies the reply in
     * handleResult; afterAll dismisses the progress shown before execute.
     */
    private class AsyncSearchLoadBillsT extends AsyncT {

        @Override
        public JSONObject post(Object... params) {
            JSONObject root = (JSONObject) params[0];
            return ReqUtils.postLogistics(root);
        }

        public AsyncSearchLoadBillsT(Context context) {
            super(context);
        }

        @Override
        public void handleResult(JSONObject result) {
            // A null reply leaves the current rows and checks unchanged.
            if (result != null) {
                try {
                    JSONArray res_params = result.getJSONArray("res_params");
                    // The result replaces the rows and their checks, even when empty. A response
                    // without res_params throws and is only logged.
                    if (res_params != null) {
                        // Choices are cleared before the new data arrives so old checked positions
                        // do not land on different rows.
                        mWaybillList.clearChoices();
                        mAdapter.setDataArr(res_params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String getErrorMessage() {
            // Text returned to AsyncT as this task's error message.
            return "查询运单失败";
        }

        @Override
        public void afterAll() {
            mActivity.dismissProgress();
        }
    }
}
