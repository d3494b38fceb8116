/*
 * Stand-in for the IVT iBridge Bluetooth SDK's BluetoothIBridgeAdapter (com.ivt.bluetooth.ibridge,
 * not on Maven Central), written for this project with only the members the app calls. It is
 * built on android.bluetooth: classic discovery through BluetoothAdapter and its broadcasts, an
 * RFCOMM socket (SPP UUID) with a reader thread for classic devices, the LE scanner (ended after
 * a scan period) and GATT for LE devices. Event callbacks come on the main thread; data callbacks
 * come on the reader (or GATT) thread.
 */
package com.ivt.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothIBridgeAdapter {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Client Characteristic Configuration descriptor, switches notifications on
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long LE_SCAN_PERIOD = 5000;

	public interface DataReceiver {
		void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int dataLength);
	}

	public interface EventReceiver {
		void onDeviceFound(BluetoothIBridgeDevice device);
		void onDiscoveryFinished();
		void onDeviceConnected(BluetoothIBridgeDevice device);
		void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg);
		void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg);
		void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg);
	}

	private interface Event {
		void send(EventReceiver receiver);
	}

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<DataReceiver> mDataReceivers = new CopyOnWriteArrayList<DataReceiver>();
	private final List<EventReceiver> mEventReceivers = new CopyOnWriteArrayList<EventReceiver>();
	// one wrapper per address, so every callback hands out the same object for a device
	private final Map<String, BluetoothIBridgeDevice> mDevices = new HashMap<String, BluetoothIBridgeDevice>();
	private String mPincode;
	private boolean mAutoWritePincode;
	private boolean mClassicScanning;
	private boolean mLeScanning;
	private BluetoothLeScanner mLeScanner;

	public BluetoothIBridgeAdapter(Context context) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		mContext.registerReceiver(mReceiver, filter);
	}

	/** Called by the owning service when it goes away. */
	public void destroy() {
		mContext.unregisterReceiver(mReceiver);
	}

	public boolean isEnabled() {
		return mAdapter.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			mAdapter.enable();
		} else {
			mAdapter.disable();
		}
	}

	public void registerDataReceiver(DataReceiver receiver) {
		mDataReceivers.add(receiver);
	}

	public void unregisterDataReceiver(DataReceiver receiver) {
		mDataReceivers.remove(receiver);
	}

	public void registerEventReceiver(EventReceiver receiver) {
		mEventReceivers.add(receiver);
	}

	public void unregisterEventReceiver(EventReceiver receiver) {
		mEventReceivers.remove(receiver);
	}

	public void setPincode(String pincode) {
		mPincode = pincode;
	}

	public void setAutoWritePincode(boolean auto) {
		mAutoWritePincode = auto;
	}

	public Set<BluetoothIBridgeDevice> getBondedDevices() {
		Set<BluetoothIBridgeDevice> set = new HashSet<BluetoothIBridgeDevice>();
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			set.add(wrap(device));
		}
		return set;
	}

	public synchronized void startDisoveryClassic() {
		mClassicScanning = true;
		mAdapter.startDiscovery();
	}

	/** Stops whichever scan is running; the app also ends an LE scan this way. */
	public synchronized void stopDiscovery() {
		if (mLeScanning) {
			stopLeScan();
		}
		if (mClassicScanning) {
			mAdapter.cancelDiscovery();
			classicScanEnded();
		}
	}

	public synchronized void startLeScan() {
		mLeScanning = true;
		mLeScanner = mAdapter.getBluetoothLeScanner();
		// with the radio off there is no scanner; the scan then just ends after its period
		if (mLeScanner != null) {
			mLeScanner.startScan(mScanCallback);
		}
		mHandler.postDelayed(mLeScanTimeout, LE_SCAN_PERIOD);
	}

	public synchronized void stopLeScan() {
		if (mLeScanning) {
			mLeScanning = false;
			mHandler.removeCallbacks(mLeScanTimeout);
			if (mLeScanner != null) {
				mLeScanner.stopScan(mScanCallback);
			}
			fire(r -> r.onDiscoveryFinished());
		}
	}

	public boolean connectDevice(BluetoothIBridgeDevice device) {
		return connectDevice(device, 0);
	}

	/** Opens an RFCOMM link to the SPP service; timeout in seconds, 0 for the socket's own. */
	public boolean connectDevice(final BluetoothIBridgeDevice device, int timeout) {
		final BluetoothSocket socket;
		synchronized (this) {
			if (device.mSocket != null) {
				return false;
			}
			try {
				socket = device.mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				fire(r -> r.onDeviceConnectFailed(device, e.getMessage()));
				return false;
			}
			device.mSocket = socket;
		}
		if (timeout > 0) {
			mHandler.postDelayed(() -> {
				if (!device.mConnected) {
					closeSocket(device, socket, "connect timeout");
				}
			}, timeout * 1000L);
		}
		new Thread("iBridge-" + device.getDeviceAddress()) {
			@Override
			public void run() {
				try {
					socket.connect();
				} catch (IOException e) {
					closeSocket(device, socket, e.getMessage());
					return;
				}
				synchronized (BluetoothIBridgeAdapter.this) {
					if (device.mSocket != socket) {
						return;
					}
					device.mReader = this;
					device.mConnected = true;
				}
				fire(r -> r.onDeviceConnected(device));
				readLoop(device, socket);
			}
		}.start();
		return true;
	}

	public void send(final BluetoothIBridgeDevice device, byte[] data, int length) {
		BluetoothSocket socket = device.mSocket;
		try {
			if (socket == null) {
				throw new IOException("not connected");
			}
			socket.getOutputStream().write(data, 0, length);
		} catch (IOException e) {
			fire(r -> r.onWriteFailed(device, e.getMessage()));
		}
	}

	/** May be called from inside onDataReceived; reports onDeviceDisconnected once. */
	public void disconnectDevice(BluetoothIBridgeDevice device) {
		BluetoothSocket socket = device.mSocket;
		if (socket != null) {
			closeSocket(device, socket, null);
		}
	}

	public void connectLeDevice(final BluetoothIBridgeDevice device) {
		synchronized (this) {
			if (device.mGatt != null) {
				return;
			}
			device.mGatt = device.mDevice.connectGatt(mContext, false, new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						closeGatt(device, gatt, "GATT status " + status);
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// the link is the first service with a writable characteristic; replies come
					// as notifications of that service, when it has a notifying characteristic
					for (BluetoothGattService service : gatt.getServices()) {
						BluetoothGattCharacteristic notify = null;
						for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
							int p = c.getProperties();
							if (device.mWriteChar == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
									| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
								device.mWriteChar = c;
							}
							if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								notify = c;
							}
						}
						if (device.mWriteChar != null) {
							if (notify != null) {
								gatt.setCharacteristicNotification(notify, true);
								BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
								if (ccc != null) {
									ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									gatt.writeDescriptor(ccc);
								}
							}
							break;
						}
					}
					if (device.mWriteChar == null) {
						closeGatt(device, gatt, "no writable characteristic");
						return;
					}
					device.mConnected = true;
					fire(r -> r.onDeviceConnected(device));
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
					dataReceived(device, c.getValue(), c.getValue().length);
				}

				// API 33 and later call this one instead of the one above
				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
					dataReceived(device, value, value.length);
				}
			});
		}
	}

	public void sendLe(final BluetoothIBridgeDevice device, byte[] data, int length) {
		BluetoothGatt gatt = device.mGatt;
		BluetoothGattCharacteristic c = device.mWriteChar;
		byte[] value = new byte[length];
		System.arraycopy(data, 0, value, 0, length);
		if (gatt == null || c == null || !c.setValue(value) || !gatt.writeCharacteristic(c)) {
			fire(r -> r.onWriteFailed(device, "GATT write failed"));
		}
	}

	public void disconnectLeDevice(BluetoothIBridgeDevice device) {
		BluetoothGatt gatt = device.mGatt;
		if (gatt != null) {
			closeGatt(device, gatt, null);
		}
	}

	private void readLoop(BluetoothIBridgeDevice device, BluetoothSocket socket) {
		String msg = null;
		byte[] buf = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int n;
			while (device.mSocket == socket && (n = in.read(buf)) > 0) {
				dataReceived(device, buf, n);
			}
		} catch (IOException e) {
			msg = e.getMessage();
		}
		closeSocket(device, socket, msg);
	}

	private void dataReceived(BluetoothIBridgeDevice device, byte[] data, int length) {
		for (DataReceiver r : mDataReceivers) {
			r.onDataReceived(device, data, length);
		}
	}

	// Ends a classic link once: a link that never came up is reported as a failed connect.
	private void closeSocket(final BluetoothIBridgeDevice device, BluetoothSocket socket, final String msg) {
		final boolean wasConnected;
		synchronized (this) {
			if (device.mSocket != socket) {
				return;
			}
			device.mSocket = null;
			wasConnected = device.mConnected;
			device.mConnected = false;
			try {
				socket.close();
			} catch (IOException e) {
				// the link is gone either way
			}
			// wakes a reader blocked in read(); not when the reader itself disconnects
			Thread reader = device.mReader;
			device.mReader = null;
			if (reader != null && reader != Thread.currentThread()) {
				reader.interrupt();
			}
		}
		if (wasConnected) {
			fire(r -> r.onDeviceDisconnected(device, msg));
		} else {
			fire(r -> r.onDeviceConnectFailed(device, msg));
		}
	}

	// Ends an LE link once, in the same way.
	private void closeGatt(final BluetoothIBridgeDevice device, BluetoothGatt gatt, final String msg) {
		final boolean wasConnected;
		synchronized (this) {
			if (device.mGatt != gatt) {
				return;
			}
			device.mGatt = null;
			device.mWriteChar = null;
			wasConnected = device.mConnected;
			device.mConnected = false;
			gatt.disconnect();
			gatt.close();
		}
		if (wasConnected) {
			fire(r -> r.onDeviceDisconnected(device, msg));
		} else {
			fire(r -> r.onDeviceConnectFailed(device, msg));
		}
	}

	private synchronized void classicScanEnded() {
		if (mClassicScanning) {
			mClassicScanning = false;
			fire(r -> r.onDiscoveryFinished());
		}
	}

	private synchronized void deviceFound(BluetoothDevice device) {
		final BluetoothIBridgeDevice dev = wrap(device);
		fire(r -> r.onDeviceFound(dev));
	}

	private synchronized BluetoothIBridgeDevice wrap(BluetoothDevice device) {
		String address = device.getAddress().toUpperCase(Locale.US);
		BluetoothIBridgeDevice dev = mDevices.get(address);
		if (dev == null) {
			dev = new BluetoothIBridgeDevice(device);
			mDevices.put(address, dev);
		}
		return dev;
	}

	// Hands an event to every registered receiver on the main thread.
	private void fire(final Event event) {
		mHandler.post(() -> {
			for (EventReceiver r : mEventReceivers) {
				event.send(r);
			}
		});
	}

	private final Runnable mLeScanTimeout = () -> stopLeScan();

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			synchronized (BluetoothIBridgeAdapter.this) {
				if (mLeScanning) {
					deviceFound(result.getDevice());
				}
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				synchronized (BluetoothIBridgeAdapter.this) {
					if (mClassicScanning) {
						deviceFound(device);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				classicScanEnded();
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				if (mAutoWritePincode && mPincode != null) {
					device.setPin(mPincode.getBytes());
				}
			}
		}
	};
}
