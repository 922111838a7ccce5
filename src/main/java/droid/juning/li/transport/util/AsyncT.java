/*
 * Base for server calls: post() runs off the UI thread, then onPostExecute inspects the JSON reply
 * on the UI thread. A res_code of "1" goes to handleResult, any other code toasts the reply's
 * res_msg, and a null reply toasts the subclass's fixed error message. afterAll then runs unless a
 * subclass method throws.
 */
package droid.juning.li.transport.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncT extends AsyncTask<Object, Void, JSONObject> {
	private Context mContext;
	/**
	 * Turns true only after handleResult returns; it stays false for error codes, null replies and
	 * malformed replies.
	 */
	private boolean mIsResultHandled = false;

	public AsyncT(Context mContext) {
		this.mContext = mContext;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isResultHandled() {
		return mIsResultHandled;
	}

	public abstract JSONObject post(Object... params);

	/**
	 * it's only called when result code is 1
	 */
	public abstract void handleResult(JSONObject resObj);

	/**
	 * 弹出的信息不应该是从后台返回的，而是一个类中预先设置好的信息
	 */
	public abstract String getErrorMessage();

	public abstract void afterAll();

	@Override
	protected JSONObject doInBackground(Object... params) {
		return post(params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			try {
				// A reply missing res_code, or missing res_msg on the error path, throws
				// JSONException, which is only printed, so no toast appears.
				String resCode = result.getString("res_code");
				if ("1".equals(resCode)) {
					handleResult(result);
					mIsResultHandled = true;
				} else {
					String resMessage = result.getString("res_msg");
					toast(resMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (!TextUtils.isEmpty(getErrorMessage())) {
				toast(getErrorMessage());
			}
		}
		afterAll();
	}

	private void toast(String message) {
		if (mContext != null) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}
}
