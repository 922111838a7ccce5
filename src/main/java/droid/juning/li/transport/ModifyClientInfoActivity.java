/*
 * Screen for creating, viewing, editing or deleting one client record. onCreate reads c_id, c_name
 * and c_type from the intent, chooses insert mode when both id and name are empty, and otherwise
 * loads the row from the local Clients table in read-only mode until the edit button is pressed.
 * Saving checks the required fields, sends them to the server as method KHWH through ReplaceT, and
 * only after the reply carries a c_id writes the row locally with replace. Deleting asks for
 * confirmation, sends KHSC through DeleteT, then removes the local row and finishes with
 * RESULT_OK. mClientId, mInsertMode and mEditMode are shared between the UI handlers and the task
 * callbacks.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.dialog.ConfirmDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.val.Client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于插入或更新<br>客户信息<br>
 *
 */
public class ModifyClientInfoActivity extends CstmActivity implements View.OnClickListener {
	/**
	 * Set once in onCreate and never changed afterwards; decides whether a successful save closes
	 * the screen or returns it to read-only.
	 */
	private boolean mInsertMode;
	/**
	 * Replaced by the value read in fillData and by the id the server returns in ReplaceT, so a
	 * later delete uses the newest id.
	 */
	private String mClientId;
	private String mClientName;
	/**
	 * Falls back to Client.TYPE_SHIPPER when no type is passed, and is sent as c_type on every
	 * save.
	 */
	private String mClientType;

	// data base helper
	private ClientDB mDBHelper;

	// declare client info container
	private EditText mNameInput;// 客户名
	private EditText mAddressInput;// 客户地址
	private EditText mLinkManInput;// 客户联系人
	private EditText mTelephoneInput;
	private EditText mFaxInput;// 传真
	private EditText mEmailInput;
	private EditText mQQInput;
	private EditText mJSFSInput;// 结算方式
	private EditText mBankNameInput;// 开户行
	private EditText mBankManInput;// 持卡人
	private EditText mBankAccountInput;
	private Spinner mVipLevel;
	private EditText mCommentsInput;// 备注

	/**
	 * Holds the twelve text inputs whose state ensureInputStatus switches; the spinner is not in
	 * it and is enabled separately.
	 */
	private EditText[] INPUT_FIELDS;

	// if current edit mode is on
	private boolean mEditMode;

	// 确定、新增按钮
	private View mAdditionalBtn;

	// 编辑、删除按钮
	private View mEditAndDel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mClientId = getIntent().getStringExtra("c_id");
		mClientName = getIntent().getStringExtra("c_name");
		mClientType = getIntent().getStringExtra("c_type");

		if(TextUtils.isEmpty(mClientType)) {
			mClientType = Client.TYPE_SHIPPER;
		}

		// Both extras must be empty for insert mode; passing only one of them still opens an
		// existing client and queries with it.
		mInsertMode = TextUtils.isEmpty(mClientId) && TextUtils.isEmpty(mClientName);

		setContentView(R.layout.activity_modify_client);

		mDBHelper = new ClientDB(this);

		mNameInput = (EditText) findViewById(R.id.et_client_name);
		mAddressInput = (EditText) findViewById(R.id.et_client_address);
		mLinkManInput = (EditText) findViewById(R.id.et_link_man);
		mTelephoneInput = (EditText) findViewById(R.id.et_telephone);
		mFaxInput = (EditText) findViewById(R.id.et_fax);
		mEmailInput = (EditText) findViewById(R.id.et_email);
		mQQInput = (EditText) findViewById(R.id.et_qq);
		mJSFSInput = (EditText) findViewById(R.id.et_jsfs);
		mBankNameInput = (EditText) findViewById(R.id.et_bank_name);
		mBankManInput = (EditText) findViewById(R.id.et_bank_man);
		mBankAccountInput = (EditText) findViewById(R.id.et_bank_account);
		mVipLevel = (Spinner) findViewById(R.id.spinner_vip_level);
		mCommentsInput = (EditText) findViewById(R.id.et_comments);
		mEditAndDel = findViewById(R.id.ll_edit_delete);
		mAdditionalBtn = findViewById(R.id.btn_additional);

		// Built only after every findViewById above, because ensureInputStatus loops over this
		// array.
		INPUT_FIELDS = new EditText[] { mNameInput, mAddressInput, mLinkManInput, mTelephoneInput, mFaxInput, mEmailInput, mQQInput, mJSFSInput, mBankNameInput, mBankManInput, mBankAccountInput, mCommentsInput };

		ensureInputStatus();

		TextView title = (TextView) findViewById(R.id.tv_title);
		if(mInsertMode) {
			title.setText(R.string.new_client);
		} else {
			title.setText(R.string.client_info);
		}

		// back key
		findViewById(R.id.btn_back).setOnClickListener(this);

		// additional key
		findViewById(R.id.btn_additional).setOnClickListener(this);

		// edit key
		findViewById(R.id.btn_edit).setOnClickListener(this);

		// delete key
		findViewById(R.id.btn_delete).setOnClickListener(this);

		// A new client opens editable, an existing one opens read-only with the edit and delete
		// buttons shown.
		mEditMode = mInsertMode;
		ensureInputStatus();

		// May finish the activity with RESULT_CANCELED when no matching row exists.
		loadClientInfo();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back: {
			onBackPressed();
			break;
		}
		case R.id.btn_additional: {
			if(ensureNotNull()) {
				// For a new client c_id is an empty string; the same values object goes to
				// ReplaceT so it can be stored locally once the server assigns the id.
				ContentValues values = collectFields(mClientId);

				try {
					JSONObject rootObj = new JSONObject();
					JSONObject paramObj = DBUtils.values2json(values);
					rootObj.put("method", "KHWH");
					rootObj.put("req_params", paramObj);

					// start work
					showProgress();
					// Argument order must match the casts in ReplaceT.post: request first, field
					// values second.
					new ReplaceT(ModifyClientInfoActivity.this).execute(rootObj, values);
				} catch(JSONException e) {
					// The progress dialog is shown only after all puts succeed, so a JSON failure
					// here leaves no dialog open.
					e.printStackTrace();
				}
			}
			break;
		}
		case R.id.btn_edit: {
			mEditMode = true;
			ensureInputStatus();
			break;
		}
		case R.id.btn_delete: {
			// to sure delete
			DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					// Passes the login account and the current id, in the order DeleteT.post reads
					// them.
					new DeleteT(ModifyClientInfoActivity.this).execute(getLoginUser().getName(), mClientId);
				}
			};
			String message = String.format(getString(R.string.sure_delete_client), mClientName);
			ConfirmDialog.showConfirm(this, message, positiveClick);
			break;
		}
		}
	}

	// set edittext field clickable and focusable
	private void ensureInputStatus() {
		// Inputs are editable either for a new client or after the edit button was pressed.
		boolean enableInput = mInsertMode || mEditMode;

		mVipLevel.setEnabled(enableInput);

		// While editing, the save button replaces the edit and delete buttons; otherwise the
		// reverse.
		if(enableInput) {
			AppUtils.setViewVisibility(mEditAndDel, View.GONE);
			AppUtils.setViewVisibility(mAdditionalBtn, View.VISIBLE);
		} else {
			AppUtils.setViewVisibility(mAdditionalBtn, View.GONE);
			AppUtils.setViewVisibility(mEditAndDel, View.VISIBLE);
		}

		for(int i = 0;i < INPUT_FIELDS.length;i++) {
			TextView tv = INPUT_FIELDS[i];

			tv.setClickable(enableInput);
			tv.setFocusable(enableInput);
			tv.setFocusableInTouchMode(enableInput);
		}

		if(enableInput) {
			mNameInput.requestFocus();
		}
	}

	// return true if all required fields filled
	private boolean ensureNotNull() {
		// Only name and phone are required; the two arrays are parallel, and the loop stops at the
		// first empty field, so one toast names one field.
		TextView[] inputs = new TextView[] { mNameInput, mTelephoneInput };
		String[] fields = new String[] { "客户名称", "电话" };

		for(int i = 0;i < inputs.length;i++) {
			TextView input = inputs[i];

			String text = input.getText().toString();

			if(TextUtils.isEmpty(text)) {
				Toast.makeText(ModifyClientInfoActivity.this, fields[i] + "不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	// 从数据库取出客户信息并填充到控件中
	private void loadClientInfo() {
		// Insert mode has nothing to load, so the inputs stay blank.
		if(!mInsertMode) {
			SQLiteDatabase db = null;
			Cursor c = null;

			try {
				db = mDBHelper.getDBHelper().getReadableDatabase();
				// Both id and name must match; fillData uses only the first row.
				c = db.query("Clients", null, "c_id=? and c_name=?", new String[] { mClientId, mClientName }, null, null, "c_name");

				if((c != null) && (c.getCount() > 0)) {
					fillData(c);
				} else {
					// unexpected error
					setResult(RESULT_CANCELED);
					finish();
				}
			} finally {
				if((c != null) && !c.isClosed()) {
					c.close();
				}
				if((db != null) && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	private void fillData(Cursor c) {
		if((c != null) && c.moveToFirst()) {
			// Overwrites mClientId with the value stored in the row.
			mClientId = c.getString(c.getColumnIndexOrThrow("c_id"));
			mNameInput.setText(c.getString(c.getColumnIndexOrThrow("c_name")));
			mAddressInput.setText(c.getString(c.getColumnIndexOrThrow("c_address")));
			mLinkManInput.setText(c.getString(c.getColumnIndexOrThrow("c_link_man")));
			mTelephoneInput.setText(c.getString(c.getColumnIndexOrThrow("c_link_phone")));
			mFaxInput.setText(c.getString(c.getColumnIndexOrThrow("c_link_fax")));
			mEmailInput.setText(c.getString(c.getColumnIndexOrThrow("c_link_email")));
			mQQInput.setText(c.getString(c.getColumnIndexOrThrow("c_link_qq")));
			mJSFSInput.setText(c.getString(c.getColumnIndexOrThrow("c_settlement_way")));
			mBankNameInput.setText(c.getString(c.getColumnIndexOrThrow("c_bank")));
			mBankManInput.setText(c.getString(c.getColumnIndexOrThrow("c_payee")));
			mBankAccountInput.setText(c.getString(c.getColumnIndexOrThrow("c_bank_account")));

			// c_level is stored 1-based while spinner positions are 0-based, e.g. "3" selects
			// position 2; a missing or unparsable value leaves position 0.
			int vipLevel = 0;
			try {
				vipLevel = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("c_level"))) - 1;
			} catch(Exception e) {

			}
			mVipLevel.setSelection(vipLevel);

			mCommentsInput.setText(c.getString(c.getColumnIndexOrThrow("c_remarks")));
		}
	}

	/**
	 *
	 * @return the client fields collected from the inputs
	 */
	private ContentValues collectFields(String clientId) {
		ContentValues values = new ContentValues();
		values.put("c_name", mNameInput.getText().toString());
		values.put("c_type", mClientType);
		values.put("c_link_man", mLinkManInput.getText().toString());
		values.put("c_address", mAddressInput.getText().toString());
		values.put("c_link_phone", mTelephoneInput.getText().toString());
		values.put("c_link_fax", mFaxInput.getText().toString());
		values.put("c_link_email", mEmailInput.getText().toString());
		values.put("c_link_qq", mQQInput.getText().toString());
		values.put("c_settlement_way", mJSFSInput.getText().toString());
		values.put("c_bank", mBankNameInput.getText().toString());
		values.put("c_payee", mBankManInput.getText().toString());
		values.put("c_bank_account", mBankAccountInput.getText().toString());
		// Reverse of the load mapping: spinner position 2 is saved as "3".
		values.put("c_level", String.valueOf(mVipLevel.getSelectedItemPosition() + 1));
		values.put("c_remarks", mCommentsInput.getText().toString());

		// Null id is sent as an empty string, which marks a new client for the server.
		values.put("c_id", mClientId == null ? "" : mClientId);
		// Records the login account as the owner of the record.
		values.put("u_account", getLoginUser().getName());

		return values;
	}

	private class ReplaceT extends AsyncT {
		/**
		 * Kept from post so handleResult can store the same fields locally.
		 */
		private ContentValues values;

		public ReplaceT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			JSONObject rootObj = (JSONObject) params[0];
			values = (ContentValues) params[1];

			// Returns the server reply that is handed to handleResult.
			return ReqUtils.postUser(rootObj);
		}

		@Override
		public void handleResult(JSONObject r) {
			// Success is judged only by a non-empty c_id in res_params; without it the local
			// database is left untouched.
			String clientId = r.optJSONObject("res_params").optString("c_id");
			if(!TextUtils.isEmpty(clientId)) {
				mClientId = clientId;

				// put client id
				values.put("c_id", clientId);

				// insert to db
				mDBHelper.replace(values);

				setResult(RESULT_OK);
				// A new client closes the screen; an existing one returns to read-only with the
				// saved values still shown.
				if(mInsertMode) {
					finish();
				} else {
					mEditMode = false;
					ensureInputStatus();
				}

				Toast.makeText(ModifyClientInfoActivity.this, "保存客户信息成功", Toast.LENGTH_SHORT).show();
			} else {
				// Reached when the reply has no id, so nothing was written locally.
				Toast.makeText(ModifyClientInfoActivity.this, "保存客户信息至本地失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public String getErrorMessage() {
			return "保存客户信息失败";
		}

		@Override
		public void afterAll() {
			// Hides the progress dialog opened before execute.
			dismissProgress();
		}
	}

	private class DeleteT extends AsyncT {
		public DeleteT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			String account = (String) params[0];
			String id = (String) params[1];

			// Stays null when building the request throws.
			JSONObject object = null;

			try {
				JSONObject rootObj = new JSONObject();
				rootObj.put("method", "KHSC");

				JSONObject paramObj = new JSONObject();
				paramObj.put("u_account", account);
				paramObj.put("c_id", id);

				rootObj.put("req_params", paramObj);

				object = ReqUtils.postUser(rootObj);
			} catch(JSONException e) {
				e.printStackTrace();
			}

			return object;
		}

		@Override
		public void handleResult(JSONObject r) {
			// delete from db
			mDBHelper.delete(mClientId);
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public String getErrorMessage() {
			return "删除客户信息失败";
		}

		@Override
		public void afterAll() {
			// Hides the progress dialog opened in the confirm callback.
			dismissProgress();
		}
	}
}
