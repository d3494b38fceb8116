package com.telvitra.android.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.ArrayList;

/**
 * Binds to BluetoothService and hands its adapter to the registered listeners: created when the
 * service connects, destroyed on unbind or when the service goes away. Callbacks come on the
 * main thread.
 */
public class ServiceBinder {
	public interface BluetoothAdapterListener {
		void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter);
		void onBluetoothAdapterDestroyed();
	}

	private final Context mContext;
	private final ArrayList<BluetoothAdapterListener> mListeners = new ArrayList<BluetoothAdapterListener>();
	private BluetoothIBridgeAdapter mAdapter;
	/**
	 * True only while a successful bindService has not been undone.
	 */
	private boolean mBound;

	public ServiceBinder(Context context) {
		mContext = context;
	}

	public void registerBluetoothAdapterListener(BluetoothAdapterListener listener) {
		mListeners.add(listener);
	}

	public void unregisterBluetoothAdapterListener(BluetoothAdapterListener listener) {
		mListeners.remove(listener);
	}

	public void doBindService() {
		// bindService returns false when it cannot bind; doUnbindService then does nothing.
		mBound = mContext.bindService(new Intent(mContext, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void doUnbindService() {
		if (mBound) {
			// The flag is cleared before unbinding, so a repeated call cannot unbind twice.
			mBound = false;
			mContext.unbindService(mConnection);
			// Android does not call onServiceDisconnected on an unbind, so the listeners are told here.
			adapterDestroyed();
		}
	}

	private void adapterDestroyed() {
		// Listeners hear "destroyed" once, even when both an unbind and a disconnect happen.
		if (mAdapter != null) {
			mAdapter = null;
			// Iterates over a copy, so a listener may unregister itself during the callback.
			for (BluetoothAdapterListener l : new ArrayList<BluetoothAdapterListener>(mListeners)) {
				l.onBluetoothAdapterDestroyed();
			}
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only because the service runs in this process.
			mAdapter = ((BluetoothService.LocalBinder) service).getAdapter();
			for (BluetoothAdapterListener l : new ArrayList<BluetoothAdapterListener>(mListeners)) {
				l.onBluetoothAdapterCreated(mAdapter);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			adapterDestroyed();
		}
	};
}
