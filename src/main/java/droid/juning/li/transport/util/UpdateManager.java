package droid.juning.li.transport.util;

import android.content.Context;

public class UpdateManager {

	public static void checkUpdate(Context mContext, boolean isSilence) {
		// Runs CheckUpdateT asynchronously with isSilence as its only parameter.
		new CheckUpdateT(mContext).execute(isSilence);
	}
}
