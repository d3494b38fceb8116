package com.evvevan.android.bluetooth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether any network is connected. */
public class NetworkStateManager {
	private static final NetworkStateManager sInstance = new NetworkStateManager();
	private ConnectivityManager mConnectivity;

	public static NetworkStateManager instance() {
		return sInstance;
	}

	public void init(Context context) {
		mConnectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isNetworkConnected() {
		if (mConnectivity == null)
			return false;
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
