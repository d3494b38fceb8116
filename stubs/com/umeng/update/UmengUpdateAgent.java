/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), which is not on Maven
 * Central. It has only the three static calls the app makes and asks no server: every check
 * reports in the log that no update is available. The app's own update check is UpdateManager.
 */
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static boolean sUpdateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	/** Automatic check: skipped off Wi-Fi when so set, otherwise it finds no update. */
	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (sUpdateOnlyWifi && (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)) {
			Log.i(TAG, "update check skipped: not on Wi-Fi");
			return;
		}
		Log.i(TAG, "no update available");
	}

	/** Check asked for by the user: always done, and it finds no update. */
	public static void forceUpdate(Context context) {
		Log.i(TAG, "no update available");
	}
}
