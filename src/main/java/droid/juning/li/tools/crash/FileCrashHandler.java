/*
 * Handles an uncaught exception by writing a log file, then passing the exception on to the
 * handler given at construction. The log's first line holds the package, device model, OS release
 * and time, and the stack trace follows it.
 */
package droid.juning.li.tools.crash;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception, with the device and time, to a file in the crash directory, then
 * hands it on to the previous handler.
 */
public class FileCrashHandler implements Thread.UncaughtExceptionHandler {
	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	private final String mDir;

	public FileCrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler, String dir) {
		mContext = context;
		mDefaultHandler = defaultHandler;
		mDir = dir;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(mDir);
			dir.mkdirs();
			// With Locale.US the file name stays ASCII; a second crash within the same second
			// overwrites the same file.
			String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
			pw.println(mContext.getPackageName() + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + time);
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when writing the log failed.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
