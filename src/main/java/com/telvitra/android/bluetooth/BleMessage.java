package com.telvitra.android.bluetooth;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

/**
 * Receives the Bluetooth adapter and the event handler once the service is bound, and
 * (null, null) when it goes away. PageManager passes them on to the pages that read a device.
 */
public interface BleMessage {
	/**
	 * Both arguments are null together; check before using either.
	 */
	void setBluetooth(BluetoothIBridgeAdapter adapter, BtEventHandler bt);
}
