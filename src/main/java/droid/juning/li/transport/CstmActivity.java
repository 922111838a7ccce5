/*
 * Base activity that caches the login user from TransportApplication and a progress dialog from
 * ProgressUtils in onCreate, forwards pause and resume to JPushInterface, and formats bill
 * numbers. Subclasses must call super.onCreate before using getLoginUser, showProgress or
 * dismissProgress, since those fields are set there.
 */
package droid.juning.li.transport;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import droid.juning.li.tools.activity.NoTitleActivity;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.val.LoginUser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CstmActivity extends NoTitleActivity {
	private LoginUser mUser;
	private ProgressDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgress = ProgressUtils.getInstance(this);
		
		Application application = getApplication();
		if(application != null && application instanceof TransportApplication){
			TransportApplication app = (TransportApplication) application;
			// mUser stays null when the application is not a TransportApplication. Callers of
			// getLoginUser dereference the result directly.
			mUser = app.getLoginUser();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	public LoginUser getLoginUser() {
		return mUser;
	}

	/**
	 * Both progress methods check isShowing first, so repeated show or dismiss calls do nothing.
	 */
	public void showProgress() {
		if (mProgress != null) {
			if (!mProgress.isShowing()) {
				mProgress.show();
			}
		}
	}

	public void dismissProgress() {
		if (mProgress != null) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
		}
	}
	
	/**
	 * Six digits get the user's getUser() value and the current two-digit year prefixed, e.g.
	 * "123456" becomes user-yy-123456; 13 digits split 5-2-6, e.g. "1234567890123" to
	 * "12345-67-890123"; 10 digits split 5-5; any other input, null or empty comes back unchanged.
	 */
	public String getFormattedBillNo(String billNo) {
		if (!TextUtils.isEmpty(billNo)) {
			if (billNo.matches("\\d{6}")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yy");
				String dateString = sdf.format(new Date(System
						.currentTimeMillis()));
				billNo = getLoginUser().getUser() + "-" + dateString + "-"+ billNo;
			} else if (billNo.matches("\\d{13}")) {
				billNo = billNo.substring(0, 5) + "-" + billNo.substring(5, 7)+ "-" + billNo.substring(7);
			} else if (billNo.matches("\\d{10}")) {
				billNo = billNo.substring(0, 5) + "-" + billNo.substring(5);
			}
		}
		return billNo;
	}
}
