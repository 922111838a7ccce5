/*
 * Shows one driver's record. When the intent carries neither d_id nor d_name it creates a new
 * driver; otherwise it loads the matching Drivers row from the local database and shows it
 * read-only until edit is pressed. ensureInputStatus switches between the read-only and editable
 * layouts based on mInsertMode and mEditMode. Saving validates the fields, sends them to the
 * server with ReplaceT and, once the server returns an id, writes the same values to the local
 * table. Deleting asks for confirmation, then DeleteT removes the record remotely and locally and
 * closes the screen with RESULT_OK.
 */
package droid.juning.li.transport;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.DriverDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.util.ReqUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyDriverInfoActivity extends CstmActivity implements View.OnClickListener {
    /**
     * True when the screen was opened without a driver id and name. It is set only in onCreate, so
     * a successful save of a new driver closes the screen instead of returning to read-only view.
     */
    private boolean mInsertMode;
    /**
     * Set by the edit button and cleared after a successful save of an existing driver; either
     * flag being true makes the inputs editable.
     */
    private boolean mEditMode;

    private DriverDB mDBHelper;
    /**
     * Identify the row to load; mDriverId is later replaced by the stored id and by the id the
     * server returns on save.
     */
    private String mDriverId, mDriverName;

    private EditText mXMInput, mSFZHInput, mLXDHInput, mLXDZInput, mSJCLInput, mZJCXInput, mJNDJInput, mBZInput;
    private TextView mGZSJ;
    private View mEditAndDel, mAdditionalBtn;
    /**
     * The eight text inputs that are toggled together. The date view mGZSJ is not among them; it
     * is enabled by attaching or removing its click listener instead.
     */
    private EditText[] INPUT_FIELDS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mDriverId = intent.getStringExtra("d_id");
        mDriverName = intent.getStringExtra("d_name");
        // Both extras must be empty (null or "") for insert mode. If only one is given, the screen
        // tries to load an existing driver, and the query in loadDriverInfo needs both values to
        // match.
        mInsertMode = TextUtils.isEmpty(mDriverId) && TextUtils.isEmpty(mDriverName);

        setContentView(R.layout.activity_modify_driver);
        mDBHelper = new DriverDB(this);
        mXMInput = (EditText) findViewById(R.id.et_xm);
        mSFZHInput = (EditText) findViewById(R.id.et_sfzh);
        mLXDHInput = (EditText) findViewById(R.id.et_lxdh);
        mLXDZInput = (EditText) findViewById(R.id.et_lxdz);
        mSJCLInput = (EditText) findViewById(R.id.et_sjcl);
        mZJCXInput = (EditText) findViewById(R.id.et_zjcx);
        mJNDJInput = (EditText) findViewById(R.id.et_jndj);
        mBZInput = (EditText) findViewById(R.id.et_bz);
        mGZSJ = (TextView) findViewById(R.id.tv_czsj);
        mEditAndDel = findViewById(R.id.ll_edit_delete);
        mAdditionalBtn = findViewById(R.id.btn_additional);

        INPUT_FIELDS = new EditText[]{mXMInput, mSFZHInput, mLXDHInput, mLXDZInput, mSJCLInput,
                mZJCXInput, mJNDJInput, mBZInput};
        ensureInputStatus();

        TextView title = (TextView) findViewById(R.id.tv_title);
        if (mInsertMode)
            title.setText(R.string.new_driver);
        else
            title.setText(R.string.driver_info);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_additional).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        // Existing drivers open read-only and new ones open editable; the following
        // ensureInputStatus call applies this.
        mEditMode = mInsertMode;
        ensureInputStatus();
        // In insert mode this does nothing, so the inputs stay blank.
        loadDriverInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_czsj:
                // Defaults to today; these values are replaced below by the current text when it
                // parses.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                // The date is stored as yyyyMMdd; start the picker from it when present
                String czsj = mGZSJ.getText().toString().trim();
                // Characters 0–3 give the year and 4–5 the month, reduced by one because the
                // picker counts months from 0; everything from index 6 on gives the day. A parse
                // error leaves today's values in place.
                if (czsj != null && czsj.length() >= 8)
                    try {
                        year = Integer.parseInt(czsj.substring(0, 4));
                        monthOfYear = Integer.parseInt(czsj.substring(4, 6)) - 1;
                        dayOfMonth = Integer.parseInt(czsj.substring(6));
                    } catch (Exception e) { }
                DatePickerDialog dpd = new DatePickerDialog(this, mDateSetL, year, monthOfYear, dayOfMonth);
                dpd.show();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_additional:
                // Only the first empty required field is reported, and nothing is sent until all
                // are filled.
                if (ensureNotNull()) {
                    ContentValues values = collectFields(mDriverId);
                    try {
                        JSONObject rootObj = new JSONObject();
                        JSONObject paramObj = DBUtils.values2json(values);
                        // The request carries every collected column plus the user's type, wrapped
                        // under req_params with method SJWH.
                        paramObj.put("u_user_type", getLoginUser().getType());
                        rootObj.put("method", "SJWH");
                        rootObj.put("req_params", paramObj);
                        showProgress();
                        // values is passed along so that ReplaceT can store the same data locally
                        // once the server answers.
                        new ReplaceT(this).execute(rootObj, values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_edit:
                mEditMode = true;
                ensureInputStatus();
                break;
            case R.id.btn_delete:
                // The delete request starts only when the user confirms; it sends the login name,
                // the user type and the current mDriverId.
                DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress();
                        new DeleteT(ModifyDriverInfoActivity.this).execute(getLoginUser().getName(),
                                getLoginUser().getType(), mDriverId);
                    }
                };
                // The confirmation text inserts the driver name taken from the intent.
                String message = String.format(getString(R.string.sure_delete_client), mDriverName);
                ConfirmDialog.showConfirm(this, message, positiveClick);
                break;
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetL = new DatePickerDialog.OnDateSetListener() {
        // Pads to two digits, so month index 0 and day 5 become "01" and "05". With a four-digit
        // year this keeps the text eight characters long for the parsing in onClick.
        private NumberFormat formatter = new DecimalFormat("00");

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, hence the +1.
            mGZSJ.setText(year + formatter.format(monthOfYear + 1) + formatter.format(dayOfMonth));
        }
    };

    /**
     * The editable state hides the edit and delete buttons, shows the save button and lets the
     * date view open the picker. The read-only state does the reverse and removes the date view's
     * listener.
     */
    private void ensureInputStatus() {
        final boolean enableInput = mInsertMode || mEditMode;
        if (enableInput) {
            AppUtils.setViewVisibility(mEditAndDel, View.GONE);
            AppUtils.setViewVisibility(mAdditionalBtn, View.VISIBLE);
            mGZSJ.setOnClickListener(this);
        } else {
            AppUtils.setViewVisibility(mAdditionalBtn, View.GONE);
            AppUtils.setViewVisibility(mEditAndDel, View.VISIBLE);
            mGZSJ.setOnClickListener(null);
        }

        for (int i = 0; i < INPUT_FIELDS.length; i++) {
            TextView tv = INPUT_FIELDS[i];
            // Making the inputs non-clickable and non-focusable stops typing without changing
            // their text.
            tv.setClickable(enableInput);
            tv.setFocusable(enableInput);
            tv.setFocusableInTouchMode(enableInput);
        }
        // Puts the cursor in the first input when editing becomes possible.
        if (enableInput)
            mXMInput.requestFocus();
    }


    /**
     * Looks up the row by both d_id and d_name. If nothing matches, the screen finishes with
     * RESULT_CANCELED, so the caller gets no driver back.
     */
    private void loadDriverInfo() {
        if (!mInsertMode) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = mDBHelper.getDBHelper().getReadableDatabase();
                c = db.query("Drivers", null, "d_id=? and d_name=?",
                        new String[] {mDriverId, mDriverName}, null, null, "d_name");
                if (c != null && c.getCount() > 0)
                    fillData(c);
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } finally {
                if (c != null && !c.isClosed()) c.close();
                if (db != null && db.isOpen()) db.close();
            }
        }
    }

    /**
     * Reads only the first row; getColumnIndexOrThrow throws IllegalArgumentException if a column
     * is absent from the result.
     */
    private void fillData(Cursor c) {
        if (null != c && c.moveToFirst()) {
            // The stored id replaces the intent's value; it is what collectFields and the delete
            // request use afterwards.
            mDriverId = c.getString(c.getColumnIndexOrThrow("d_id"));
            mXMInput.setText(c.getString(c.getColumnIndexOrThrow("d_name")));
            mSFZHInput.setText(c.getString(c.getColumnIndexOrThrow("d_id_number")));
            mLXDHInput.setText(c.getString(c.getColumnIndexOrThrow("d_link_phone")));
            mLXDZInput.setText(c.getString(c.getColumnIndexOrThrow("d_address")));
            mSJCLInput.setText(c.getString(c.getColumnIndexOrThrow("d_driving")));
            mZJCXInput.setText(c.getString(c.getColumnIndexOrThrow("d_allow_type")));
            mJNDJInput.setText(c.getString(c.getColumnIndexOrThrow("d_skill_level")));
            mGZSJ.setText(c.getString(c.getColumnIndexOrThrow("d_participate_date")));
            mBZInput.setText(c.getString(c.getColumnIndexOrThrow("d_remarks")));
        }
    }

    /**
     * Builds the row that is sent to the server and later written locally. A new driver gets d_id
     * as an empty string; the real id comes back from the server in ReplaceT.
     */
    private ContentValues collectFields(String driverId) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(driverId))
            values.put("d_id", driverId);
        else
            values.put("d_id", "");
        // u_account is the logged-in user's name.
        values.put("u_account", getLoginUser().getName());
        values.put("d_name", mXMInput.getText().toString());
        values.put("d_id_number", mSFZHInput.getText().toString());
        values.put("d_link_phone", mLXDHInput.getText().toString());
        values.put("d_address", mLXDZInput.getText().toString());
        values.put("d_driving", mSJCLInput.getText().toString());
        values.put("d_allow_type", mZJCXInput.getText().toString());
        values.put("d_skill_level", mJNDJInput.getText().toString());
        values.put("d_participate_date", mGZSJ.getText().toString());
        values.put("d_remarks", mBZInput.getText().toString());
        return values;
    }

    /**
     * Checks the inputs in array order and stops at the first empty one, showing a toast with its
     * label from the parallel fields array. The remarks input mBZInput is not checked, while the
     * date view mGZSJ is.
     */
    private boolean ensureNotNull() {
        TextView[] inputs = new TextView[]{mXMInput, mSFZHInput, mLXDHInput, mLXDZInput,
            mSJCLInput, mZJCXInput, mJNDJInput, mGZSJ};
        String[] fields = new String[]{"司机姓名", "身份证号", "联系电话", "联系地址", "所驾车辆",
            "准驾车型", "技能等级", "持证时间"};
        for (int i = 0; i < inputs.length; i++) {
            String fieldText = inputs[i].getText().toString();
            if (TextUtils.isEmpty(fieldText)) {
                Toast.makeText(this, fields[i] + "不能为空", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }


    /**
     * Sends the save request and, when the server returns an id, mirrors the saved values into the
     * local table.
     */
    private class ReplaceT extends AsyncT {
        private ContentValues values;

        public ReplaceT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject rootObj = (JSONObject) params[0];
            values = (ContentValues) params[1];
            return ReqUtils.postUser(rootObj);
        }

        @Override
        public void handleResult(JSONObject result) {
            // The server's d_id decides success. For a new driver it is the newly assigned id, and
            // it is put into values before replace so that the local row gets the same key.
            String driverId = result.optJSONObject("res_params").optString("d_id");
            // An empty id shows the failure toast and leaves the screen in edit mode with the
            // entered text intact.
            if (!TextUtils.isEmpty(driverId)) {
                mDriverId = driverId;
                values.put("d_id", driverId);
                mDBHelper.replace(values);
                setResult(RESULT_OK);
                // A new driver closes the screen; an existing one stays open and returns to
                // read-only view.
                if (mInsertMode)
                    finish();
                else {
                    mEditMode = false;
                    ensureInputStatus();
                }
                Toast.makeText(ModifyDriverInfoActivity.this, "保存司机信息成功", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(ModifyDriverInfoActivity.this, "保存司机信息至本地失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public String getErrorMessage() {
            return "保存司机信息失败";
        }

        @Override
        public void afterAll() {
            // Hides the progress shown before execute was called.
            dismissProgress();
        }
    }

    /**
     * Deletes the driver on the server, then from the local table.
     */
    private class DeleteT extends AsyncT {
        public DeleteT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            // Arguments follow the execute call in the delete confirmation: login name, user type,
            // driver id.
            String account = (String) params[0];
            String type = (String) params[1];
            String id = (String) params[2];

            JSONObject object;
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "SJSC");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", account);
                paramObj.put("u_user_type", type);
                paramObj.put("d_id", id);
                rootObj.put("req_params", paramObj);
                object = ReqUtils.postUser(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
            return object;
        }

        @Override
        public void handleResult(JSONObject result) {
            // Removes the local row by mDriverId and closes the screen with RESULT_OK so the
            // caller can refresh.
            mDBHelper.delete(mDriverId);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public String getErrorMessage() {
            return "删除司机信息失败";
        }

        @Override
        public void afterAll() {
            dismissProgress();
        }
    }
}
