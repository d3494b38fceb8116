package com.telronia.android.ecghandle;

import android.bluetooth.BluetoothDevice;

/** Calls the BluetoothDevice pairing methods through reflection (hidden before API 19). */
public class ClsUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		Object r = btClass.getMethod("setPin", byte[].class).invoke(device, pin.getBytes());
		return Boolean.TRUE.equals(r);
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Object r = btClass.getMethod("createBond").invoke(device);
		return Boolean.TRUE.equals(r);
	}
}
