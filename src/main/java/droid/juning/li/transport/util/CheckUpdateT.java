/*
 * Asks the server whether a newer app version exists. post() builds a request with method "GXCX"
 * and the logged-in user's account, user type, installed versionCode and platform, then returns
 * whatever ReqUtils.postUser gives back. On success, handleResult opens ConfirmUpdateDialog with
 * the returned version details. When nothing is returned, it toasts that the app is current,
 * unless the check was started silently.
 */
package droid.juning.li.transport.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import droid.juning.li.transport.TransportApplication;
import droid.juning.li.transport.dialog.ConfirmUpdateDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateT extends AsyncT {

	private boolean _silence = false;

	public CheckUpdateT(Context mContext) {
		super(mContext);
	}

	@Override
	public JSONObject post(Object... params) {
		// params[0] must be a Boolean, as UpdateManager passes; the flag is kept so handleResult
		// can read it later on the UI thread.
		_silence = (Boolean) params[0];

		JSONObject reqRootObj = new JSONObject();
		try {
			reqRootObj.put("method", "GXCX");
			JSONObject reqParamsObj = new JSONObject();
			TransportApplication app = TransportApplication.getInstance();
			reqParamsObj.put("u_account", app.getLoginUser().getName());
			reqParamsObj.put("u_user_type", app.getLoginUser().getType());
			// 使用android.content.pm.PackageInfo.versionCode
			try {
				reqParamsObj.put("ver_no",
						String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			reqParamsObj.put("u_phone_type", "android");
			reqRootObj.put("req_params", reqParamsObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ReqUtils.postUser(reqRootObj);
	}

	@Override
	public void handleResult(JSONObject resObj) {
		JSONObject resParamsObj = resObj.optJSONObject("res_params");
		// A missing or empty res_params object means no update is offered.
		if (resParamsObj != null && resParamsObj.length() > 0) {
			ConfirmUpdateDialog.create(getContext(), resParamsObj.optString("ver_no"), resParamsObj.optString("ver_size"),
					resParamsObj.optString("ver_url"), resParamsObj.optString("ver_info")).show();
		} else {
			if (!_silence) {
				Toast.makeText(getContext(), "已经是最新版本", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public String getErrorMessage() {
		return "检查更新失败";
	}

	@Override
	public void afterAll() {
	}

}
