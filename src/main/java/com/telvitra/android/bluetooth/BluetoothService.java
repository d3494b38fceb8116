package com.telvitra.android.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

/**
 * Bound service that owns the one BluetoothIBridgeAdapter of the app. ServiceBinder binds to it
 * and takes the adapter from its binder.
 */
public class BluetoothService extends Service {
	private BluetoothIBridgeAdapter mAdapter;
	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Works only in-process: ServiceBinder casts the IBinder straight to this class.
	 */
	class LocalBinder extends Binder {
		BluetoothIBridgeAdapter getAdapter() {
			return mAdapter;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAdapter = new BluetoothIBridgeAdapter(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// The adapter comes from onCreate, so it is non-null here.
		mAdapter.destroy();
		super.onDestroy();
	}
}
