/*
 * Shows the logged-in account's profile, which is fetched with a "WDXX" request as the screen
 * opens and written into the views by fill. One button toggles the screen: the first press makes
 * the editable fields editable, and the next press checks that the required fields are filled and
 * sends a "XGXX" request built by collectFields. When the submit task's result arrives, the screen
 * returns to read-only. The account name, register date, expire date and user level are
 * display-only and are never sent back.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends CstmActivity implements View.OnClickListener {

	private TextView mAccountName;
	private EditText mCompanyName;
	private EditText mCompanyAddress;
	private EditText mLinkMan;
	private EditText mCompanyTel;
	private EditText mCompanyEmail;
	private EditText mCompanyQQ;
	private EditText mCompanyLines;
	private TextView mRegisterDate;
	private TextView mExpireDate;
	private TextView mUserLevel;
	private EditText mComments;
	private Button mEditBtn;

	/**
	 * Only these fields change editability; the date and level TextViews are not in it.
	 */
	private EditText[] mEditsHolder;
	// required fields and their display names
	private EditText[] NON_NULLS;
	private int[] FIELD_NAMES;

	private boolean mEditMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_info);

		mAccountName = (TextView) findViewById(R.id.tv_my_account);
		mAccountName.setText(getLoginUser().getName());

		mCompanyName = (EditText) findViewById(R.id.et_company_name);
		mCompanyAddress = (EditText) findViewById(R.id.et_company_address);
		mLinkMan = (EditText) findViewById(R.id.et_link_man);
		mCompanyTel = (EditText) findViewById(R.id.et_company_tel);
		mCompanyEmail = (EditText) findViewById(R.id.et_company_email);
		mCompanyQQ = (EditText) findViewById(R.id.et_company_qq);
		mCompanyLines = (EditText) findViewById(R.id.et_company_lines);
		mRegisterDate = (TextView) findViewById(R.id.tv_register_date);
		mExpireDate = (TextView) findViewById(R.id.tv_expire_date);
		mUserLevel = (TextView) findViewById(R.id.tv_user_level);
		mComments = (EditText) findViewById(R.id.et_comments);

		mEditsHolder = new EditText[] { mCompanyName, mCompanyAddress,
				mLinkMan, mCompanyQQ, mCompanyTel, mCompanyEmail,
				mCompanyLines, mComments};
		NON_NULLS = new EditText[] { mCompanyAddress, mLinkMan };
		FIELD_NAMES = new int[] { R.string.company_address, R.string.link_man };

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.my_information);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mEditBtn = (Button) findViewById(R.id.btn_additional);
		// This label is replaced right away by ensureInputStatus, which shows the edit label while
		// mEditMode is false.
		mEditBtn.setText(R.string.save);
		mEditBtn.setOnClickListener(this);

		mEditMode = false;
		ensureInputStatus();


		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("method", "WDXX");
			JSONObject paramObj = new JSONObject();
			paramObj.put("u_account", getLoginUser().getName());
			rootObj.put("req_params", paramObj);
			showProgress();
			new AsyncGetMyInfoT(MyInfoActivity.this).execute(rootObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void ensureInputStatus() {
		if (mEditMode) {
			mEditBtn.setText(R.string.save);
			// setCompoundDrawables draws using the drawable's bounds, so the bounds are set to its
			// minimum size first; without them the icon would not appear.
			Drawable drawableLeft = getResources().getDrawable(
					R.drawable.ic_accept);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			mEditBtn.setCompoundDrawables(drawableLeft, null, null, null);
		} else {
			mEditBtn.setText(R.string.eidt);
			mEditBtn.setCompoundDrawables(null, null, null, null);
		}
		if (mEditsHolder != null && mEditsHolder.length > 0) {
			EditText et;
			for (int i = 0; i < mEditsHolder.length; i++) {
				et = mEditsHolder[i];
				et.setFocusable(mEditMode);
				et.setFocusableInTouchMode(mEditMode);
				et.setClickable(mEditMode);
			}
		}
		if (mEditMode) {
			mCompanyName.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			if (!mEditMode) {
				mEditMode = true;
				ensureInputStatus();
			} else {
				// Text is trimmed, so a field holding only spaces counts as empty. The first empty
				// field stops the save with a toast.
				for (int i = 0; i < NON_NULLS.length; i++) {
					String txt = NON_NULLS[i].getText().toString().trim();
					if (TextUtils.isEmpty(txt)) {
						String message = getString(FIELD_NAMES[i]) + "不能为空";
						Toast.makeText(this, message, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				try {
					JSONObject rootObj = new JSONObject();
					rootObj.put("method", "XGXX");
					rootObj.put("req_params", collectFields());
					showProgress();
					new AsyncSubmitMyInfoT(MyInfoActivity.this)
							.execute(rootObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Reads each key with getString, so a missing key throws and the remaining views are left as
	 * they were. The dates are expected to hold at least eight characters and are split 4-2-2; for
	 * example, "ABCDEFGH" shows as "ABCD-EF-GH". A shorter value makes substring throw, and that
	 * exception is not caught here.
	 */
	private void fill(JSONObject obj) {
		try {
			mCompanyName.setText(obj.getString("u_company"));
			mCompanyAddress.setText(obj.getString("u_address"));
			mLinkMan.setText(obj.getString("u_link_man"));
			mCompanyQQ.setText(obj.getString("u_link_qq"));
			mCompanyTel.setText(obj.getString("u_link_phone"));
			mCompanyEmail.setText(obj.getString("u_link_email"));
			String registerDate = obj.getString("u_register_date");
			mRegisterDate.setText(registerDate.substring(0, 4) + "-"
					+ registerDate.substring(4, 6) + "-"
					+ registerDate.substring(6, 8));
			String expireDate = obj.getString("u_expire_date");
			mExpireDate.setText(expireDate.substring(0, 4) + "-"
					+ expireDate.substring(4, 6) + "-"
					+ expireDate.substring(6, 8));
			String userLvl = obj.getString("u_user_level");
			// Only a level of "2", ignoring surrounding spaces, shows the VIP label; any other
			// value shows the ordinary-user label.
			if (userLvl.trim().equals("2")) {
				mUserLevel.setText("VIP用户");
			} else {
				mUserLevel.setText("普通用户");
			}
			mCompanyLines.setText(obj.getString("u_operation_line"));
			mComments.setText(obj.getString("u_remarks"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only the editable fields plus the account name; the dates and user level are not
	 * included. A JSONException leaves the object partly filled, and it is returned anyway.
	 */
	private JSONObject collectFields() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("u_account", getLoginUser().getName());
			obj.put("u_company", mCompanyName.getText().toString());
			obj.put("u_address", mCompanyAddress.getText().toString());
			obj.put("u_link_man", mLinkMan.getText().toString());
			obj.put("u_link_qq", mCompanyQQ.getText().toString());
			obj.put("u_link_phone", mCompanyTel.getText().toString());
			obj.put("u_link_email", mCompanyEmail.getText().toString());
			obj.put("u_operation_line", mCompanyLines.getText().toString());
			obj.put("u_remarks", mComments.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private class AsyncSubmitMyInfoT extends AsyncT {
		public AsyncSubmitMyInfoT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postUser((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			// The reply's content is not read; a result here puts the screen back into read-only
			// mode.
			mEditMode = false;
			ensureInputStatus();
			Toast.makeText(MyInfoActivity.this, "保存个人信息成功",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public String getErrorMessage() {
			return "保存个人信息失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}

	private class AsyncGetMyInfoT extends AsyncT {
		public AsyncGetMyInfoT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			return ReqUtils.postUser((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject r) {
			// A null result leaves the views empty. A reply without "res_params" is caught below
			// and also fills nothing.
			if (null == r) {
				return;
			}
			try {
				JSONObject obj = r.getJSONObject("res_params");
				fill(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getErrorMessage() {
			return "查询个人信息失败";
		}

		@Override
		public void afterAll() {
			dismissProgress();
		}
	}
}
