/*
 * Null-tolerant helpers: with a null view or context the call does nothing.
 */
package droid.juning.li.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Small null-safe helpers for views and activities.
 */
public class AppUtils {

	public static void setViewVisibility(View v, int visibility) {
		// Visibility is set only when it differs from the current one.
		if (v != null && v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	public static void startActivity(Context c, Class<?> clazz) {
		if (c != null) {
			c.startActivity(new Intent(c, clazz));
		}
	}
}
