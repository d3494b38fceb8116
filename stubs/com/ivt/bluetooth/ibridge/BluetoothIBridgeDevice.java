/*
 * Stand-in for the IVT iBridge Bluetooth SDK's BluetoothIBridgeDevice (com.ivt.bluetooth.ibridge,
 * not on Maven Central), written for this project with only the members the app calls. It wraps
 * an android.bluetooth.BluetoothDevice; BluetoothIBridgeAdapter keeps the open link in it.
 */
package com.ivt.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.util.Locale;

public class BluetoothIBridgeDevice {
	final BluetoothDevice mDevice;
	// the link set up by the adapter: an RFCOMM socket and its reader, or a GATT connection
	volatile BluetoothSocket mSocket;
	volatile Thread mReader;
	volatile BluetoothGatt mGatt;
	volatile BluetoothGattCharacteristic mWriteChar;
	volatile boolean mConnected;

	BluetoothIBridgeDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public String getDeviceName() {
		return mDevice.getName();
	}

	public String getDeviceAddress() {
		return mDevice.getAddress().toUpperCase(Locale.US);
	}

	public boolean isLeDevice() {
		return mDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE;
	}

	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BluetoothIBridgeDevice && getDeviceAddress().equals(((BluetoothIBridgeDevice) o).getDeviceAddress());
	}

	@Override
	public int hashCode() {
		return getDeviceAddress().hashCode();
	}
}
