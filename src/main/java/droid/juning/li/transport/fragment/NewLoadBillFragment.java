/*
 * Form for creating a load bill that is posted to the server as a request. onCreateView parses the
 * request template from the "billInfo" argument, wires the inputs, attaches history to four fields
 * and fills the arrival-node spinner from ArrivalNodeDB. onAddButtonClicked checks the five
 * required fields and the spinner choice, merges the form values into the template's req_params,
 * and posts it with AsyncLoadT. On a non-null result AsyncLoadT saves the history fields, stores
 * the driver in DriverDB, and finishes the activity with the returned bill number and secure code.
 * The bind button opens ArrivalNodeDialog, and closing it reloads the spinner; leaving the
 * driver-name field fills the phone from DriverDB.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.CstmActivity2;
import droid.juning.li.transport.JSONUtils;
import droid.juning.li.transport.R;
import droid.juning.li.transport.db.ArrivalNodeDB;
import droid.juning.li.transport.db.DriverDB;
import droid.juning.li.transport.dialog.ArrivalNodeDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.util.Utils;
import droid.juning.li.transport.val.ArrivalNode;
import droid.juning.li.views.HistoryTextView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLoadBillFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, DialogInterface.OnDismissListener, IFragmentEvent {

    private EditText mSFZInput, mDDZInput, mCPHInput, mSJXMInput, mSJDHInput, mJYFInput, mZXFInput, mYFInput, mGLFInput, mBZInput;
    private DHWDAdapter mSpinnerAdapter;
    private Spinner mDHWDSpinner;
    private ArrivalNodeDialog mArrNodeDialog;
    private DriverDB mDrivers;
    private ArrivalNodeDB mANDB;
    /**
     * Fields whose HistoryTextView entries are saved after a non-null submit result.
     */
    private EditText[] mHistoryFields;
    /**
     * Request template; stays null if the argument fails to parse, and onAddButtonClicked then
     * skips the merge and posts null.
     */
    private JSONObject mRootObj;

    /**
     * Parallel to FIELD_NAMES: the label at index i names the field at index i in the empty-field
     * toast, so both arrays must keep the same length and order.
     */
    private EditText[] NON_NULLS;
    private int[] FIELD_NAMES;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mRootObj = new JSONObject(getArguments().getString("billInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mDrivers = new DriverDB(getActivity());
        mANDB = new ArrivalNodeDB(getActivity());
        View rootView = inflater.inflate(R.layout.f_new_load_bill, null);
        mSFZInput = (EditText) rootView.findViewById(R.id.et_sfz);
        mDDZInput = (EditText) rootView.findViewById(R.id.et_ddz);
        mSpinnerAdapter = new DHWDAdapter(getActivity());
        mDHWDSpinner = (Spinner) rootView.findViewById(R.id.spinner_dhwd);
        mDHWDSpinner.setAdapter(mSpinnerAdapter);
        mCPHInput = (EditText) rootView.findViewById(R.id.et_cph);
        mSJXMInput = (EditText) rootView.findViewById(R.id.et_sjxm);
        mSJDHInput = (EditText) rootView.findViewById(R.id.et_sjdh);
        mJYFInput = (EditText) rootView.findViewById(R.id.et_jyf);
        mZXFInput = (EditText) rootView.findViewById(R.id.et_zxf);
        mYFInput = (EditText) rootView.findViewById(R.id.et_yf);
        mGLFInput = (EditText) rootView.findViewById(R.id.et_glf);
        mBZInput = (EditText) rootView.findViewById(R.id.et_bz);
        NON_NULLS = new EditText[]{mSFZInput, mDDZInput, mCPHInput, mSJXMInput, mSJDHInput};
        FIELD_NAMES = new int[]{R.string.sfz, R.string.ddz, R.string.cph, R.string.sjxm, R.string.sjdh};

        rootView.findViewById(R.id.btn_bind).setOnClickListener(this);

        // Each field's history is stored under the login user's name with its own key, and 10 is
        // passed as the limit.
        setupHistoryField(mSFZInput, getCstmActivity().getLoginUser().getName(), "sfz", 10);
        setupHistoryField(mDDZInput, getCstmActivity().getLoginUser().getName(), "ddz", 10);
        setupHistoryField(mCPHInput, getCstmActivity().getLoginUser().getName(), "cph", 10);
        setupHistoryField(mSJXMInput, getCstmActivity().getLoginUser().getName(), "sjxm", 10);
        mHistoryFields = new EditText[]{mSFZInput, mDDZInput, mCPHInput, mSJXMInput};

        // Only the driver-name field listens for focus, to drive autoFillDriverInfo.
        mSJXMInput.setOnFocusChangeListener(this);


        // Fills the spinner from the local database before the view is returned.
        queryArrivalNodes();

        return rootView;
    }

    private void setupHistoryField(EditText et, String file, String key, int limit) {
        if (et != null && et instanceof HistoryTextView) {
            ((HistoryTextView) et).setup(file, key, limit);
        }
    }

    @Override
    public void onAddButtonClicked() {
        // Stops at the first empty required field; trimming means a field of only spaces also
        // counts as empty.
        for (int i = 0; i < NON_NULLS.length; i++) {
            String txt = NON_NULLS[i].getText().toString().trim();
            if (TextUtils.isEmpty(txt)) {
                String message = getString(FIELD_NAMES[i]) + "不能为空";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        int dhwdPosition = mDHWDSpinner.getSelectedItemPosition();
        // An empty spinner reports -1, which this range check rejects.
        if (dhwdPosition < 0 || dhwdPosition >= mSpinnerAdapter.getCount()) {
            Toast.makeText(getActivity(), "请选择到货网点", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            if (mRootObj != null) {
                // getJSONObject throws when the template has no req_params; the catch then skips
                // both the progress dialog and the request.
                JSONObject paramObj = mRootObj.getJSONObject("req_params");
                JSONObject extraObj = getFormParams();
                // JSONUtils.join adds the form values from getFormParams into the template's
                // req_params.
                JSONUtils.join(paramObj, extraObj);
            }
            // Dismissed in AsyncLoadT.afterAll.
            getCstmActivity().showProgress();
            new AsyncLoadT(getActivity()).execute(mRootObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind:
                if (mArrNodeDialog == null) {
                    mArrNodeDialog = new ArrivalNodeDialog(getActivity());
                    mArrNodeDialog.setOnDismissListener(this);
                }
                // The dialog is created once and reused, so the user name is set again on each
                // opening.
                mArrNodeDialog.setUsername(getCstmActivity().getLoginUser().getName());
                //use the city of the selected item as the default city of a new ArrivalNode.
                ArrivalNode an = mSpinnerAdapter.getItem(mDHWDSpinner.getSelectedItemPosition());
                if (an != null) {
                    mArrNodeDialog.setCity(an.getCity());
                }
                mArrNodeDialog.show();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reloads after the dialog closes so nodes added there appear in the spinner.
        queryArrivalNodes();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        System.out.println("view: " + view + " hasF: " + hasFocus);
        // Acts only when the driver-name field loses focus.
        if (view == mSJXMInput && !hasFocus) {//driver name input lost focus
            String name = mSJXMInput.getText().toString().trim();
            autoFillDriverInfo(name);
        }
    }

    private void queryArrivalNodes() {
        String userId = getCstmActivity().getLoginUser().getName();
        mSpinnerAdapter.setData(mANDB.query(userId));
    }

    private void autoFillDriverInfo(String name) {
        if (TextUtils.isEmpty(name))
            return;
        // Looks up the driver by login user and name; a null map means no stored driver.
        Map<String, String> map = mDrivers.queryByName(getCstmActivity().getLoginUser().getName(), name);
        if (map != null) {
            String lxdh = mSJDHInput.getText().toString().trim();
            // The stored phone is written only into an empty field, so a typed number is never
            // replaced.
            if (TextUtils.isEmpty(lxdh)) {
                mSJDHInput.setText(map.get("d_link_phone"));
            }
        }
    }

    private JSONObject getFormParams() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ld_start_station", mSFZInput.getText().toString());
            obj.put("ld_arrival_station", mDDZInput.getText().toString());
            // Not null here: onAddButtonClicked checked the position before calling getFormParams.
            obj.put("ld_arrival_account", mSpinnerAdapter.getItem(mDHWDSpinner.getSelectedItemPosition()).getNode());
            obj.put("ld_plate_number", mCPHInput.getText().toString());
            obj.put("ld_driver_name", mSJXMInput.getText().toString());
            obj.put("ld_driver_phone", mSJDHInput.getText().toString());
            obj.put("ld_oil_cost", Utils.wrapNumber(mJYFInput.getText().toString()));
            obj.put("ld_loading_cost", Utils.wrapNumber(mZXFInput.getText().toString()));
            obj.put("ld_transport_cost", Utils.wrapNumber(mYFInput.getText().toString()));
            obj.put("ld_toll", Utils.wrapNumber(mGLFInput.getText().toString()));
            obj.put("ld_remarks", mBZInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns null when the fragment has no activity or the activity is another type; callers here
     * dereference the result without checking.
     */
    private CstmActivity2 getCstmActivity() {
        Activity activity = getActivity();
        return (activity != null && activity instanceof CstmActivity2) ? (CstmActivity2) activity : null;
    }

    /**
     * Keeps the posted request in mParamObj so handleResult can read the driver fields that were
     * sent.
     */
    private class AsyncLoadT extends AsyncT {

        private JSONObject mParamObj;

        public AsyncLoadT(Context c) {
            super(c);
        }

        @Override
        public JSONObject post(Object... params) {
            mParamObj = (JSONObject) params[0];
            return ReqUtils.postLogistics(mParamObj);
        }

        @Override
        public void handleResult(JSONObject res) {
            if (res != null) {
                // History is saved only when a result arrives, so a failed submit leaves it
                // unchanged.
                if (mHistoryFields != null && mHistoryFields.length > 0) {
                    for (TextView tv : mHistoryFields) {
                        if (tv != null && tv instanceof HistoryTextView) {
                            ((HistoryTextView) tv).saveCurrent();
                        }
                    }
                }
                try {
                    JSONObject resObj = res.getJSONObject("res_params");
                    String sjxm = mParamObj.getJSONObject("req_params").getString("ld_driver_name");
                    String sjdh = mParamObj.getJSONObject("req_params").getString("ld_driver_phone");
                    String driverId = resObj.optString("d_id");
                    // The driver is saved only when name, phone and the returned d_id are all
                    // non-empty; replace lets a later save for the same key overwrite an earlier
                    // one.
                    if (!TextUtils.isEmpty(sjxm) && !TextUtils.isEmpty(sjdh) && !TextUtils.isEmpty(driverId)) {
                        ContentValues cv = new ContentValues();
                        cv.put("d_name", sjxm);
                        cv.put("d_link_phone", sjdh);
                        cv.put("d_id", driverId);
                        cv.put("u_account", getCstmActivity().getLoginUser().getName());
                        mDrivers.replace(cv);
                    }
                    // getString throws if ld_bill_no or secure_code is missing; the catch then
                    // leaves the activity open.
                    String billNo = resObj.getString("ld_bill_no");
                    String secureCode = resObj.getString("secure_code");
                    Intent data = new Intent();
                    data.putExtra("ld_bill_no", billNo);
                    data.putExtra("secure_code", secureCode);
                    // The caller receives the new bill number and secure code as result extras.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String getErrorMessage() {
            return "装车发货失败";
        }

        @Override
        public void afterAll() {
            getCstmActivity().dismissProgress();
        }
    }

    /**
     * Spinner adapter over the ArrivalNode list read from ArrivalNodeDB; a null list gives a count
     * of 0.
     */
    private class DHWDAdapter extends BaseAdapter {
        private List<ArrivalNode> mList;
        private LayoutInflater mInflater;

        private DHWDAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public void setData(List<ArrivalNode> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public ArrivalNode getItem(int position) {
            // Out-of-range positions, including -1, give null instead of throwing.
            return position >= 0 && position < getCount() ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
                tv.setTextSize(16);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(Color.BLACK);
                convertView = tv;
            }
            // Each row shows the node's city and node joined by a hyphen.
            ArrivalNode an = getItem(position);
            ((TextView) convertView).setText(an.getCity() + "-" + an.getNode());
            return convertView;
        }
    }
}
