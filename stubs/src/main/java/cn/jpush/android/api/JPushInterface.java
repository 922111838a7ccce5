package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * STAND-IN for the JPush push SDK (its service can't be had here): init, alias and pause/resume do no
 * network work. The action and extra names are those the manifest's receiver declares; a push is
 * simulated by sending that broadcast with EXTRA_EXTRA.
 */
public class JPushInterface {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void stopPush(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}
}
