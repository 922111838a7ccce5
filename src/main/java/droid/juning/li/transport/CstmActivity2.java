/*
 * Same login-user caching, progress dialog handling and bill number formatting as CstmActivity,
 * but built on NoTitleFragmentActivity and without the JPushInterface pause and resume calls.
 */
package droid.juning.li.transport;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import droid.juning.li.tools.activity.NoTitleFragmentActivity;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.val.LoginUser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CstmActivity2 extends NoTitleFragmentActivity {
	private LoginUser mUser;
	private ProgressDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgress = ProgressUtils.getInstance(this);
		
		Application application = getApplication();
		if(application != null && application instanceof TransportApplication){
			TransportApplication app = (TransportApplication) application;
			// mUser stays null when the application is not a TransportApplication, and
			// getFormattedBillNo dereferences it for six-digit numbers.
			mUser = app.getLoginUser();
		}
	}

	public LoginUser getLoginUser() {
		return mUser;
	}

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
	 * Only 6-, 10- and 13-digit strings are reshaped, e.g. "1234567890" becomes "12345-67890";
	 * other input, including null, is returned as given.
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
