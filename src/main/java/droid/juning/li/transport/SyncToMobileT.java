/*
 * Background task that downloads one list for the logged-in account, choosing between three
 * request method codes by task type. The caller sets the type and a listener, then runs execute
 * with the account and user type. post builds and sends the request. The "res_params" array, the
 * error message and the completion callback are all handed to the listener.
 */
package droid.juning.li.transport;

import android.content.Context;

import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncToMobileT extends AsyncT {

	private OnDownloadFinishedListener mListener;
	public static final int TASK_TYPE_SYNC_CLIENTS = 0;
	public static final int TASK_TYPE_SYNC_VEHICLES = 1;
	public static final int TASK_TYPE_SYNC_DRIVERS = 2;
	/**
	 * Clients is the default type when setTaskType is never called.
	 */
	private int mTaskType = TASK_TYPE_SYNC_CLIENTS;
	
	public SyncToMobileT(Context context) {
		super(context);
	}
	public void setOnDownloadFinishedListener(OnDownloadFinishedListener l) {
		mListener = l;
	}
	public void setTaskType(int type) {
		mTaskType = type;
	}
	/**
	 * Any type other than vehicles or drivers, including unknown values, maps to the clients code.
	 */
	public String getMethodByType() {
		String method;
		switch (mTaskType) {
		case TASK_TYPE_SYNC_VEHICLES:
			method = "XZCLXX";
			break;
		case TASK_TYPE_SYNC_DRIVERS:
			method = "XZSJXX";
			break;
		default:
			method = "XZKHXX";
			break;
		}
		return method;
	}
	@Override
	public JSONObject post(Object... params) {
		JSONObject result = null;
		// Expects exactly the account, then the user type, both as Strings; other types fail the
		// cast.
		String account = (String) params[0];
		String userType = (String) params[1];
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("method", getMethodByType());
			
			JSONObject paramObj = new JSONObject();
			paramObj.put("u_account", account);
			paramObj.put("u_user_type", userType);
			rootObj.put("req_params", paramObj);
			
			result = ReqUtils.postUser(rootObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public void handleResult(JSONObject r) {
		// optJSONArray gives null when "res_params" is absent or is not an array, so the listener
		// can receive null.
		JSONArray dataArr = r.optJSONArray("res_params");
		if (mListener != null) {
			mListener.onDownloadFinished(dataArr);
		}
	}
	@Override
	public String getErrorMessage() {
		// With no listener the error message is null.
		if (mListener != null) {
			return mListener.onGetErrorMessage();
		}
		return null;
	}
	@Override
	public void afterAll() {
		if (mListener != null) {
			mListener.onAfterAll();
		}
	}
	public interface OnDownloadFinishedListener {
		void onDownloadFinished(JSONArray dataArr);
		String onGetErrorMessage();
		void onAfterAll();
	}
}
