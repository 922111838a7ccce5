/*
 * Builds the crash directory path, external storage plus "/Transport/Crash/", once at class load.
 */
package droid.juning.li.transport.val;

import android.os.Environment;

/**
 * 常量
 */
public class Transport {

    private static final String MY_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Transport/";
    public static final String CRASH_DIR = MY_DIR + "Crash/";
}
