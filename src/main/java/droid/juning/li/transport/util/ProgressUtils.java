/*
 * Builds a ProgressDialog with a message from a string resource, by default R.string.processing.
 * The user can cancel it with back or by touching outside. It is returned unshown, so callers must
 * call show().
 */
package droid.juning.li.transport.util;

import android.app.ProgressDialog;
import android.content.Context;

import droid.juning.li.transport.R;

public class ProgressUtils {

	public static ProgressDialog getInstance(Context context) {
		return getInstance(context, R.string.processing);
	}

	public static ProgressDialog getInstance(Context context, int stringId) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(stringId));
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		return pd;
	}
}
