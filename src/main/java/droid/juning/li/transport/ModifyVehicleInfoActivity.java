/*
 * Screen for creating or editing one vehicle record, which is stored on the server and mirrored in
 * the local "Vehicles" table. An empty or missing "a_id" extra selects insert mode; otherwise the
 * record is read from the local database into the input fields. Saving validates the inputs, sends
 * a "CLWH" request with the collected values, and writes them locally once the reply carries an
 * id. Deleting asks for confirmation, sends "CLSC", then removes the local row. The mInsertMode
 * and mEditMode flags, through ensureInputStatus, decide whether the fields are editable and which
 * buttons show.
 */
package droid.juning.li.transport;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.VehicleDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyVehicleInfoActivity extends CstmActivity implements
		View.OnClickListener {

	/**
	 * Gives access to the local vehicle table, both for the row read in loadVehicleInfo and for
	 * the replace or delete done after a server reply.
	 */
	private VehicleDB mDBHelper;
	// input fields
	private EditText mCPHMInput;
	private EditText mSSGSInput;
	private EditText mMCInput;
	private EditText mDHInput;
	private EditText mDZInput;
	private EditText mCLXHInput;
	private EditText mHDZZInput;
	private EditText mFDJHInput;
	private EditText mBXHInput;
	private EditText mCJHInput;
	private EditText mDPHInput;
	private EditText mBZInput;

	/**
	 * All twelve inputs in one array, remarks included, so ensureInputStatus can switch their
	 * editability in a single loop.
	 */
	private EditText[] INPUT_FIELDS;

	// buttons
	private View mEditAndDel;
	/**
	 * The save button, shown only while input is enabled; mEditAndDel is the edit/delete group
	 * shown the rest of the time.
	 */
	private View mAdditionalBtn;

	// vehicle id
	private String mVehicleId;

	// 编辑模式 / 新增模式
	private boolean mEditMode, mInsertMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is null or empty for a new vehicle, and that is all insert mode depends on.
		mVehicleId = getIntent().getStringExtra("a_id");
		mInsertMode = TextUtils.isEmpty(mVehicleId);
		setContentView(R.layout.activity_modify_vehicle);
		mDBHelper = new VehicleDB(this);

		// 初始化
		mCPHMInput = (EditText) findViewById(R.id.et_cphm);
		mSSGSInput = (EditText) findViewById(R.id.et_ssgs);
		mMCInput = (EditText) findViewById(R.id.et_mc);
		mDHInput = (EditText) findViewById(R.id.et_dh);
		mDZInput = (EditText) findViewById(R.id.et_dz);
		mCLXHInput = (EditText) findViewById(R.id.et_clxh);
		mHDZZInput = (EditText) findViewById(R.id.et_hdzz);
		mFDJHInput = (EditText) findViewById(R.id.et_fdjh);
		mBXHInput = (EditText) findViewById(R.id.et_bxh);
		mCJHInput = (EditText) findViewById(R.id.et_cjh);
		mDPHInput = (EditText) findViewById(R.id.et_dph);
		mBZInput = (EditText) findViewById(R.id.et_bz);

		mEditAndDel = findViewById(R.id.ll_edit_delete);
		mAdditionalBtn = findViewById(R.id.btn_additional);

		INPUT_FIELDS = new EditText[] { mCPHMInput, mSSGSInput, mMCInput,
				mDHInput, mDZInput, mCLXHInput, mHDZZInput, mFDJHInput,
				mBXHInput, mCJHInput, mDPHInput, mBZInput };
		// At this point mEditMode is still false, so only insert mode enables input; the call at
		// the end of setup applies the final state.
		ensureInputStatus();

		TextView title = (TextView) findViewById(R.id.tv_title);
		if (mInsertMode) {
			title.setText(R.string.new_vehicle);
		} else {
			title.setText(R.string.vehicle_info);
		}

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_additional).setOnClickListener(this);
		findViewById(R.id.btn_edit).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);

		// A new record starts editable. An existing one starts read-only until the edit button is
		// pressed.
		mEditMode = mInsertMode;
		ensureInputStatus();

		// Runs last, after the views exist, because fillData writes into them and may finish the
		// activity if the row is gone.
		loadVehicleInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			// Nothing is sent unless all eleven required fields are non-empty.
			if (ensureNotNull()) {
				// On insert mVehicleId is empty, so "a_id" goes out as an empty string and the
				// server's reply supplies the real id.
				ContentValues values = collectFields(mVehicleId);
				try {
					JSONObject rootObj = new JSONObject();
					JSONObject paramObj = DBUtils.values2json(values);
					// The user type is added only to the request JSON, not to values, so it is
					// never written into the local row.
					paramObj.put("u_user_type", getLoginUser().getType());

					rootObj.put("method", "CLWH");
					rootObj.put("req_params", paramObj);

					showProgress();
					// The ContentValues travel with the request so ReplaceT can write exactly what
					// was sent to the local table after the reply.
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
			DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					// The argument order (account name, user type, id) must match the params
					// indexes read in DeleteT.post.
					new DeleteT(ModifyVehicleInfoActivity.this).execute(
							getLoginUser().getName(), getLoginUser().getType(),
							mVehicleId);
				}
			};
			ConfirmDialog.showConfirm(this, R.string.sure_to_delete_record,
					positiveClick);
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes the current vehicle on the server, then removes the local row and closes the screen
	 * with RESULT_OK.
	 */
	private class DeleteT extends AsyncT {
		public DeleteT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			String account = (String) params[0];
			String type = (String) params[1];
			String id = (String) params[2];
			JSONObject object = null;
			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "CLSC");

				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", account);
				paramObj.put("u_user_type", type);
				paramObj.put("a_id", id);

				rootObj.put("req_params", paramObj);
				object = ReqUtils.postUser(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public void handleResult(JSONObject r) {
			// The content of r is not read; the local row is removed by the activity's current
			// mVehicleId.
			mDBHelper.delete(mVehicleId);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "删除车辆信息失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}

	/**
	 * Sends the "CLWH" save request and, when the reply holds an id, stores the same values in the
	 * local table under that id.
	 */
	private class ReplaceT extends AsyncT {
		private ContentValues values;

		public ReplaceT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject rootObj = (JSONObject) params[0];
			// Kept in a field so handleResult can reuse the exact values that were sent.
			values = (ContentValues) params[1];
			return ReqUtils.postUser(rootObj);
		}

		@Override
		public void handleResult(JSONObject r) {
			JSONObject subObj = r.optJSONObject("res_params");
			// The id comes from the reply's "res_params" object. An empty id means nothing is
			// written locally, and the failure toast is shown instead.
			String vehicleId = subObj.optString("a_id");
			if (!TextUtils.isEmpty(vehicleId)) {
				// Updating mVehicleId means a later delete or save on this screen targets the id
				// the server returned.
				mVehicleId = vehicleId;
				values.put("a_id", vehicleId);

				mDBHelper.replace(values);

				setResult(RESULT_OK);
				// A new record closes the screen after saving. An edited one stays open and goes
				// back to read-only.
				if (mInsertMode) {
					finish();
				} else {
					mEditMode = false;
					ensureInputStatus();
				}
				Toast.makeText(ModifyVehicleInfoActivity.this, "保存车辆信息成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ModifyVehicleInfoActivity.this, "保存车辆信息至本地失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public String getErrorMessage() {
			return "保存车辆信息失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}

	/**
	 * Applies the current mode to the UI. Input is enabled when inserting or editing; then the
	 * save button replaces the edit/delete group, the twelve fields accept focus and clicks, and
	 * focus goes to the plate number field.
	 */
	private void ensureInputStatus() {
		boolean enableInput = mInsertMode || mEditMode;
		if (enableInput) {
			AppUtils.setViewVisibility(mEditAndDel, View.GONE);
			AppUtils.setViewVisibility(mAdditionalBtn, View.VISIBLE);
		} else {
			AppUtils.setViewVisibility(mAdditionalBtn, View.GONE);
			AppUtils.setViewVisibility(mEditAndDel, View.VISIBLE);
		}
		TextView tv;
		for (int i = 0; i < INPUT_FIELDS.length; i++) {
			tv = INPUT_FIELDS[i];
			tv.setClickable(enableInput);
			tv.setFocusable(enableInput);
			tv.setFocusableInTouchMode(enableInput);
		}
		if (enableInput) {
			mCPHMInput.requestFocus();
		}
	}

	/**
	 * In insert mode nothing is loaded. Otherwise the row matching mVehicleId is read; if none
	 * exists the screen finishes with RESULT_CANCELED. The cursor and the database are closed in
	 * finally even if the query throws.
	 */
	private void loadVehicleInfo() {
		if (!mInsertMode) {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = mDBHelper.getDBHelper().getReadableDatabase();
				c = db.query("Vehicles", null, "a_id=?",
						new String[] { mVehicleId }, null, null,
						"a_plate_number");
				if (c != null && c.getCount() > 0) {
					fillData(c);
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Only the first row of the cursor is used. The column names here are the same keys
	 * collectFields writes, so a load and a later save round-trip the same columns.
	 */
	private void fillData(Cursor c) {
		if (c != null && c.moveToFirst()) {
			// Resets mVehicleId from the row itself, so later saves and deletes use the stored id.
			mVehicleId = c.getString(c.getColumnIndexOrThrow("a_id"));
			mCPHMInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_plate_number")));
			mSSGSInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_company")));
			mMCInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_link_man")));
			mDHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_link_phone")));
			mDZInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_address")));
			mCLXHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_type")));
			mHDZZInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_allow_weight")));
			mFDJHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_engine_number")));
			mBXHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_insurance_number")));
			mCJHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_frame_number")));
			mDPHInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_chasiss_number")));
			mBZInput.setText(c.getString(c
					.getColumnIndexOrThrow("a_remarks")));
		}
	}

	/**
	 * Builds the row to save from the current field text, together with the logged-in account
	 * name. Field text is taken as typed, not trimmed.
	 */
	private ContentValues collectFields(String vehicleId) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(vehicleId)) {
			values.put("a_id", vehicleId);
		} else {
			values.put("a_id", "");
		}
		values.put("u_account", getLoginUser().getName());
		values.put("a_plate_number", mCPHMInput.getText().toString());
		values.put("a_company", mSSGSInput.getText().toString());
		values.put("a_link_man", mMCInput.getText().toString());
		values.put("a_link_phone", mDHInput.getText().toString());
		values.put("a_address", mDZInput.getText().toString());
		values.put("a_type", mCLXHInput.getText().toString());
		values.put("a_allow_weight", mHDZZInput.getText().toString());
		values.put("a_engine_number", mFDJHInput.getText().toString());
		values.put("a_insurance_number", mBXHInput.getText().toString());
		values.put("a_frame_number", mCJHInput.getText().toString());
		values.put("a_chasiss_number", mDPHInput.getText().toString());
		values.put("a_remarks", mBZInput.getText().toString());
		return values;
	}

	/**
	 * The two arrays are parallel, and remarks (mBZInput) is left out, so it may be empty. The
	 * check stops at the first empty field and shows a toast naming it. For example, if the plate
	 * is filled and the company is empty, the toast uses fields[1] and false is returned.
	 */
	private boolean ensureNotNull() {
		TextView[] inputs = new TextView[] { mCPHMInput, mSSGSInput, mMCInput,
				mDHInput, mDZInput, mCLXHInput, mHDZZInput, mFDJHInput,
				mBXHInput, mCJHInput, mDPHInput };
		String[] fields = new String[] { "车牌号", "所属公司", "联系人", "电话", "地址",
				"车辆型号", "核载重", "发动机号", "保险号", "车架号", "底盘号" };
		String fieldName, fieldText;
		for (int i = 0; i < inputs.length; i++) {
			fieldText = inputs[i].getText().toString();
			if (TextUtils.isEmpty(fieldText)) {
				fieldName = fields[i];
				Toast.makeText(this, fieldName + "不能为空", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}
		return true;
	}
}
