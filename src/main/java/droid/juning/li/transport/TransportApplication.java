/*
 * Application class that keeps a static reference to itself, a cached login user, a single "logged
 * in elsewhere" dialog and the app-update download. onCreate captures the previous crash handler
 * and installs FileCrashHandler in its place. It then initialises JPush and registers a receiver
 * for finished downloads. downloadUpdate queues update.apk in the public Downloads folder. When a
 * download completes, the receiver opens the installer only if the archive's package name and
 * signatures match this app's.
 */
package droid.juning.li.transport;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import droid.juning.li.tools.crash.FileCrashHandler;
import droid.juning.li.transport.val.LoginUser;
import droid.juning.li.transport.val.Transport;

import java.io.File;
import java.util.Arrays;

public class TransportApplication extends Application {

	/**
	 * Set in onCreate and cleared in onTerminate, so getInstance returns null outside that span.
	 */
	private static TransportApplication mSelf;
	private LoginUser mUser;
	private Dialog mSSOdialog;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mSelf = this;
		// The current default handler must be read before it is replaced, or the new handler would
		// only get a reference to itself.
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new FileCrashHandler(this, defaultHandler, Transport.CRASH_DIR));
		try {
			// Loading AsyncTask here runs its static initialisation on the thread that calls
			// onCreate, which is the main thread.
			Class.forName("android.os.AsyncTask"); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		registerReceiver(mDownloadCompleteL, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	public static TransportApplication getInstance() {
		return mSelf;
	}
	@Override
	public void onTerminate() {
		mSelf = null;
		super.onTerminate();
		JPushInterface.stopPush(this);
	}
	/**
	 * Builds the user lazily from the preferences file named after the package, with missing keys
	 * giving null and a node of 0. After the first call it never returns null, and it keeps the
	 * cached user until setUser replaces it.
	 */
	public LoginUser getLoginUser() {
		if (mUser == null) {
			final SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			String username = sp.getString("username", null);
			String usertype = sp.getString("usertype", null);
			int node = sp.getInt("node", 0);
			String company = sp.getString("company", null);
			
			mUser = new LoginUser(username, usertype, node);
			mUser.setCompany(company);
		}
		return mUser;
	}
	public void setUser(LoginUser user) {
		mUser = user;
	}

	/**
	 * The dialog is built once, then reused, and it is not shown again while already visible.
	 */
	public void showSSOdialog() {
		if (!isSSOdialogShowing()) {
			if (mSSOdialog == null) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("您的账号已在别处登录，请尝试重新登录");
				b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A running MainActivity is brought forward and then finished before
						// LoginActivity starts. NEW_TASK is needed because these starts come from
						// the application context.
						if (MainActivity.exists()) {
							Intent itt = new Intent(getApplicationContext(), MainActivity.class);
							itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(itt);
							MainActivity.finishMyself();
						}
						Intent itt = new Intent(getApplicationContext(), LoginActivity.class);
						itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(itt);
					}
				});
				// Not cancelable, so only the confirm button closes it.
				b.setCancelable(false);
				mSSOdialog = b.create();
				// This context has no activity window, so the dialog is given the system-alert
				// window type in order to appear.
				mSSOdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			mSSOdialog.show();
		}
	}
	
	public boolean isSSOdialogShowing() {
		return mSSOdialog != null && mSSOdialog.isShowing();
	}
	private BroadcastReceiver mDownloadCompleteL = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// Only broadcasts whose package is this app's are handled.
				if (data.getPackage().equals(getPackageName())) {
					// This is the same path downloadUpdate writes to.
					File f = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/update.apk");
					if (f.exists() && isOwnPackageArchive(f)) {
						Toast.makeText(getInstance(), "更新下载完成", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f),
								"application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Toast.makeText(getInstance(), "更新下载失败 ", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	/**
	 * Returns true only when the archive parses, carries signatures and has this app's package
	 * name, and when this app's non-empty signature array equals the archive's element by element.
	 * A lookup failure returns false.
	 */
	private boolean isOwnPackageArchive(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && own.signatures.length > 0
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public void downloadUpdate(String url) {
		Uri resource = Uri.parse(url);
		DownloadManager.Request request;
		try {
			// A URI the DownloadManager does not accept makes the constructor throw, so the user
			// gets a toast and nothing is queued.
			request = new DownloadManager.Request(resource);
		} catch (Exception e) {
			Toast.makeText(getInstance(), "初始化下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + Environment.DIRECTORY_DOWNLOADS + "/update.apk");
		// An earlier archive is removed, so the download keeps the name the receiver opens.
		f.delete();
		// Wi-Fi or mobile data is allowed, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type comes from the URL's extension and is null when the extension is unknown.
		String mimeString = mimeTypeMap
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);
		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);
		// sets the local saved address
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk");
		request.setTitle("物流管家更新");
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Completion is reported through the broadcast that mDownloadCompleteL, registered in
		// onCreate, listens for.
		dm.enqueue(request);
	}
}
