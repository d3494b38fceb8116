package com.telvitra.android.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;

/**
 * Listens to the adapter's events for the home page: it keeps the list of devices found by a
 * scan and posts MSG_DEVICES_CHANGED to the page's handler whenever that list changes. The page
 * uses what 0 and 2 for other things, so this class never sends them.
 */
public class BtEventHandler implements BluetoothIBridgeAdapter.EventReceiver {
	/**
	 * Must differ from every other message the page's handler uses, including 0 and 2.
	 */
	public static final int MSG_DEVICES_CHANGED = 4097;

	private final Handler mHandler;
	private BluetoothIBridgeAdapter mAdapter;
	private final ArrayList<BluetoothIBridgeDevice> mDevices = new ArrayList<BluetoothIBridgeDevice>();

	public BtEventHandler(Context ctx, Handler handler) {
		mHandler = handler;
	}

	public void setBluetoothAdapter(BluetoothIBridgeAdapter adapter) {
		// The old adapter is unregistered first, so its events stop filling this list.
		if (mAdapter != null) {
			mAdapter.unregisterEventReceiver(this);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerEventReceiver(this);
		}
	}

	/** Starts a new scan, LE or classic; the list then holds what this scan finds. */
	public void scan(boolean useLe) {
		// The message goes out only if the list really changed. setBluetoothAdapter must have
		// given a non-null adapter before scanning.
		if (!mDevices.isEmpty()) {
			mDevices.clear();
			mHandler.sendEmptyMessage(MSG_DEVICES_CHANGED);
		}
		if (useLe) {
			mAdapter.startLeScan();
		} else {
			mAdapter.startDisoveryClassic();
		}
	}

	public ArrayList<BluetoothIBridgeDevice> getBleDeviceLists() {
		// Returns the live list, not a copy; it changes whenever MSG_DEVICES_CHANGED is sent.
		return mDevices;
	}

	public void onDestroy() {
		setBluetoothAdapter(null);
		// Pending messages are removed so the page does not read the list after it is cleared.
		mHandler.removeMessages(MSG_DEVICES_CHANGED);
		mDevices.clear();
	}

	// Only named devices are listed: the page reads every name.
	@Override
	public void onDeviceFound(BluetoothIBridgeDevice device) {
		// Devices already in the list, as decided by their equals, are not added again.
		if (device.getDeviceName() != null && !mDevices.contains(device)) {
			mDevices.add(device);
			mHandler.sendEmptyMessage(MSG_DEVICES_CHANGED);
		}
	}

	// The page shows only the found devices; the link itself is run by EcgController.
	@Override
	public void onDiscoveryFinished() {
	}

	@Override
	public void onDeviceConnected(BluetoothIBridgeDevice device) {
	}

	@Override
	public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg) {
	}

	@Override
	public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg) {
	}

	@Override
	public void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg) {
	}
}
