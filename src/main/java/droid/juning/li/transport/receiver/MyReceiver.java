/*
 * Reacts to JPush notification broadcasts, doing nothing unless MainActivity.exists() reports
 * true. For received or opened notifications it parses the JSON extra. When that JSON's "type" is
 * "login", it asks TransportApplication to show its SSO dialog.
 */
package droid.juning.li.transport.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import droid.juning.li.transport.MainActivity;
import droid.juning.li.transport.TransportApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!MainActivity.exists()) {
			return;
		}
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)
				|| JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Bundle bundle = intent.getExtras();
			JSONObject extraObj;
			try {
				extraObj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
			} catch (JSONException e) {
				e.printStackTrace();
				// An unparsable extra becomes an empty object, whose optString returns "", so no
				// dialog is shown.
				extraObj = new JSONObject();
			}

			if ("login".equals(extraObj.optString("type"))) {
				TransportApplication.getInstance().showSSOdialog();
			}
		}
	}
}
