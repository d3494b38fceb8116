package com.evvevan.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telronia.android.ecghandle.ClsUtils;
import com.telvitra.android.R;

public class BluetoothConnectReceiver extends BroadcastReceiver {

	String strPsw = "1234";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only pairing requests are handled; any other action is ignored, and a null action throws
		// here.
		if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only the recorder is answered, by the names the controllers pair with; any other
			// device's request is left to the system's own pairing dialog.
			if (!"yicheng".equals(btDevice.getName()) && !"telronia".equals(btDevice.getName())) {
				return;
			}
			
			try {
				// The PIN is set before bonding so the device can answer the request without the
				// user typing it.
				ClsUtils.setPin(btDevice.getClass(), btDevice, strPsw);// 手机和蓝牙采集器配对
				ClsUtils.createBond(btDevice.getClass(), btDevice);
				btDevice.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(btDevice, true);//false 用户手动输入的模式，true， UI界面只需要点击提示信息中的确定
				Toast.makeText(context, R.string.label_text_name1, Toast.LENGTH_LONG).show();
				// hidden and without arguments; newer Android lacks it, so it comes after the toast
				btDevice.getClass().getMethod("cancelPairingUserInput").invoke(btDevice);
			} catch (Exception e) {
				
			}
			
			//处理完配对请求后 发广播到主界面
			Intent bondDeviceIntent = new Intent("ACTION_BONDED_DEVICE");
			// This runs even when pairing failed above, since the catch swallows every exception.
			bondDeviceIntent.putExtra("ACTION_DEVICE_ADDRESS", btDevice.getAddress());
			context.sendBroadcast(bondDeviceIntent);
		}
	}

}
