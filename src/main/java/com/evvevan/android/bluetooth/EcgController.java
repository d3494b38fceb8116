package com.evvevan.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.telronia.android.ecghandle.ByteArrayUtil;
import com.telronia.android.ecghandle.ClsUtils;
import com.telronia.android.ecghandle.EcgView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EcgController {
	/** 测量模式：SIMPLE 简单模式 */
	public static final int MODE_SIMPLE = 0x01;
	/** 测量模式：MONITOR 监护模式 */
	public static final int MODE_MONITOR = 0x02;

	/** 未搜索到配对设备 */
	public static final int DEVICE_NOTFOUND = 1;
	/** 连接失败 用户取消 */
	public static final int DEVICE_CANCEL = 2;
	/** 正在查找设备 */
	public static final int DEVICE_SEARCHING = 0;
	/** 连接中 */
	public static final int BOND_BONDING = 3;
	/** 连接已连接 */
	public static final int BOND_BONDED = 4;
	/** 连接成功 */
	public static final int CONNECTION_SUCCESS = 5;
	/** 连接失败 */
	public static final int CONNECTION_FAIL = 6;
	/** 数据读取失败 */
	public static final int DATA_READ_FAIL = 7;
	/** 暂无历史数据 */
	public static final int DATA_HOVE_NOT = 8;
	/** 数据读取完成 */
	public static final int DATA_READ_FINISH = 9;
	/** 测量模式错误 */
	public static final int MEASURE_MODE_ERROR = 10;

	private int mState = DEVICE_CANCEL;

	/**
	 * Device address bytes stay 0xff until a working-mode reply supplies the real ones in
	 * PocketAnalyze. Commands built before that carry 0xff.
	 */
	private int mAddr0 = 0xff;
	private int mAddr1 = 0xff;
	private int mAddr2 = 0xff;
	private int mAddr3 = 0xff;
	private int mMeasureMode = 0x00;

	private static final int MSG_READ_DATA_FAIL = 0;
	private static final int MSG_HAVE_NOT_DATA = 1;
	private static final int MSG_READ_DATA_FINISH = 2;
	private static final int MSG_ECG_STATE_CHANGE = 3;

	private static final int MSG_MEASURE_MODE_ERROR = 4;
	private static final int MSG_MEASURE_START_CONNECT = 5;
	private static final int MSG_MEASURE_MODE_RESPONE = 6;
	private static final int MSG_STATE_RESPONED = 7;

	private static final int STEP_WORKING_MODE_GET = 1;
	private static final int STEP_DATA_FIND = 2;
	private static final int STEP_DATA_GET_READY = 3;

	private int mStep = STEP_WORKING_MODE_GET;

	private Context mContext;
	private OnEcgHelperListener mOnEcgHelperListener;
	private BluetoothAdapter mAdapter;
	private String text = "";

	private boolean isDebug = false;
	private boolean isEnabled = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ECG_STATE_CHANGE:
				if (mOnEcgHelperListener != null) {
					// The reported state is the high nibble of the state byte.
					mOnEcgHelperListener.onEcgStateChanged(mEcgState >> 0x04, mEcgHr);
				}
				break;
			case MSG_READ_DATA_FAIL:
				disable();
				if (mOnEcgHelperListener != null) {
					mOnEcgHelperListener.onStateResponed(DATA_READ_FAIL);
				}
				break;
			case MSG_HAVE_NOT_DATA:
				disable();
				if (mOnEcgHelperListener != null) {
					mOnEcgHelperListener.onStateResponed(DATA_HOVE_NOT);
				}
				break;
			case MSG_READ_DATA_FINISH:
				disable();
				if (mOnEcgHelperListener != null) {
					mOnEcgHelperListener.onStateResponed(DATA_READ_FINISH);
				}
				break;
			case MSG_MEASURE_MODE_ERROR:
				disable();
				if (mOnEcgHelperListener != null) {
					mOnEcgHelperListener.onStateResponed(MEASURE_MODE_ERROR);
				}
				break;
			case MSG_MEASURE_START_CONNECT:
				new ConnectThread().start();
				break;
			case MSG_STATE_RESPONED:
				if (mOnEcgHelperListener != null) {
					mOnEcgHelperListener.onStateResponed(msg.arg1);
				}
				break;
			case MSG_MEASURE_MODE_RESPONE:
				if (mOnEcgHelperListener != null) {
					int mode = MODE_SIMPLE;
					if (mMeasureMode == MODE_SIMPLE) {
						if (mEcgView != null) {
							mEcgView.disableRealMode();
						}
					} else {
						mode = MODE_MONITOR;
						if (mEcgView != null) {
							mEcgView.enableRealMode();
						}
					}
					mOnEcgHelperListener.onModeResponed(mode);
				}
				break;
			}
		}
	};

	/**
	 * 构造一个EcgController
	 * 
	 * @param context
	 * @param listener
	 */
	public EcgController(Context context, OnEcgHelperListener listener) {
		this(context, listener, 0L);
	}

	/**
	 * 
	 * @param context
	 * @param listener
	 * @param duration
	 */
	public EcgController(Context context, OnEcgHelperListener listener, long duration) {
		mOnEcgHelperListener = listener;
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private boolean isScaning = false;

	private BroadcastReceiver mOutBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isDebug) {
				System.out.println("[EcgController]mOutBroadcastReceiver=>action=" + action);
				String addr = intent.getStringExtra(ACTION_DEVICE_ADDRESS);
				System.out.println("[EcgController]mOutBroadcastReceiver=>addr=" + addr + ",myDeviceAddr=" + myDeviceAddr);
			}
			if (ACTION_BONDED_DEVICE.equals(action)) {
				isScaning = false;
				mState = BOND_BONDED;
				// The connect is delayed by 1 s after the bond broadcast; the handler then starts it
				// on a ConnectThread.
				mHandler.sendEmptyMessageDelayed(MSG_MEASURE_START_CONNECT, 1000);
			}
		}
	};

	/** 注册Receiver来获取蓝牙设备相关的结果 */
	private void enable() {
		if (!isEnabled) {
			isEnabled = true;
			// 用BroadcastReceiver来取得搜索结果
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // 搜索开始
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);// 搜索结束
			filter.addAction(BluetoothDevice.ACTION_FOUND);// 发现设备
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 状态改变
			mReceive = new BluetoothDeviceFoundReceive();
			mContext.registerReceiver(mReceive, filter);

			IntentFilter outFilter = new IntentFilter();
			outFilter.addAction(ACTION_BONDED_DEVICE);
			mContext.registerReceiver(mOutBroadcastReceiver, outFilter);
			// Filter coefficients are written on every enable(). The filter history is not reset.
			hpxparam[0] = 0.9946827273808357;
			hpxparam[1] = -1.9893654547616715;
			hpxparam[2] = 0.9946827273808357;
			hpyparam[0] = 1.9893371811737162;
			hpyparam[1] = -0.989393728349627;
		}
	}

	/** 取消注册Receiver、取消搜索服务 */
	private void disable() {
		// Guarded so the receivers are unregistered only once. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (isEnabled) {
			isEnabled = false;
			stopScan();
			mContext.unregisterReceiver(mReceive);
			mContext.unregisterReceiver(mOutBroadcastReceiver);
		}
	}

	/** 开始搜索所有已打开的蓝牙设备 */
	public void startScan() {
		if (!isScaning) {
			if (isDebug) {
				System.out.println("[EcgController]startScan");
			}
			enable();
			isScaning = true;
			if (mAdapter != null) {
				mAdapter.startDiscovery();
			}
		}
	}

	/** 停止搜索，所有操作释放/取消 */
	public void stopScan() {
		if (isDebug) {
			System.out.println("[EcgController]stopScan");
		}
		isRunning = false;
		isScaning = false;
		if (mAdapter != null && mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		disconnect();
	}

	/** 释放所有资源，执行此操作后EcgController将无法再使用 */
	public void onDestroy() {
		disable();
		mAdapter = null;
	}

	/** 开启本地蓝牙服务 */
	public void onStart() {
		// mAdapter is null on devices without Bluetooth and after onDestroy; the listener then
		// hears false.
		boolean isAdapterEnabled = mAdapter != null && mAdapter.isEnabled();
		if (!isAdapterEnabled && mAdapter != null) {
			isAdapterEnabled = mAdapter.enable();
		}
		if (mOnEcgHelperListener != null) {
			mOnEcgHelperListener.onAdapterEnabled(isAdapterEnabled);
		}
	}

	/**
	 * 蓝牙数据监听器，获取当前工作模式、用户静息状态
	 * 
	 * @model 当前心电图工作模式(1:简单模式 2:监护模式)
	 * @hr 当前心率数
	 */
	public interface OnEcgHelperListener {
		void onEcgStateChanged(int state, int heartRate);

		void onStateResponed(int state);

		void onModeResponed(int mode);

		void onAdapterEnabled(boolean enable);
	}

	/** 蓝牙设备配对成功广播 */
	public static final String ACTION_BONDED_DEVICE = "ACTION_BONDED_DEVICE";

	/** 蓝牙设备配对成功广播携带扩展信息（设备地址） */
	public static final String ACTION_DEVICE_ADDRESS = "ACTION_DEVICE_ADDRESS";

	private BluetoothDevice myDevice;
	private String myDeviceAddr;
	/**
	 * Standard Serial Port Profile UUID for RFCOMM.
	 */
	private String MYUUID = "00001101-0000-1000-8000-00805F9B34FB";
	private volatile boolean isRunning = true;
	private BluetoothSocket mySocket = null;
	private OutputStream myOs = null;
	private DataOutputStream myDos = null;
	private DataInputStream myDis = null;
	private BluetoothDeviceFoundReceive mReceive;

	private int mEcgState = -1;
	private int mEcgHr = -1;

	private boolean isDrawByStep = true;

	private EcgView mEcgView;

	/** 设置EcgView来显示当前获取的心电波形 */
	public void setEcgView(EcgView ecgView) {
		this.mEcgView = ecgView;
	}

	public void setDrawByStep(boolean drawByStep) {
		this.isDrawByStep = drawByStep;
	}

	private int[] recPacket = new int[512];
	private int check = 0;
	private int dataLength = 0;
	private int recNo = 0;
	ArrayList<Integer> datalist = new ArrayList<Integer>();
	ArrayList<Integer> templist = new ArrayList<Integer>();

	private ArrayList<Integer> getStepDatas(int step) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		switch (step) {
		case STEP_WORKING_MODE_GET:
			// The leading 0x4d is 0x4f ^ 0x02, the two header bytes, so the last byte of each
			// command is the XOR of every byte before it. With all four address bytes at their
			// 0xff default: 0x4d ^ 0x03 ^ 0xfc = 0xb2.
			int workingModeCheck = 0x4d ^ mAddr0 ^ mAddr1 ^ 0x03 ^ mAddr2 ^ mAddr3;
			workingModeCheck = workingModeCheck ^ 0xfc;
			list.add(0x4f);
			list.add(0x02);
			list.add(mAddr0);
			list.add(mAddr1);
			list.add(0x03);
			list.add(mAddr2);
			list.add(mAddr3);
			list.add(0xfc);
			list.add(workingModeCheck);
			break;
		case STEP_DATA_FIND:
			int dataFindCheck = 0x4d ^ mAddr0 ^ mAddr1 ^ 0x04 ^ mAddr2 ^ mAddr3;
			dataFindCheck = dataFindCheck ^ 0x05;
			list.add(0x4f);
			list.add(0x02);
			list.add(mAddr0);
			list.add(mAddr1);
			list.add(0x04);
			list.add(mAddr2);
			list.add(mAddr3);
			list.add(0x00);
			list.add(0x05);
			list.add(dataFindCheck);
			break;
		case STEP_DATA_GET_READY:
			int dataGetReadyCheck = 0x4d ^ mAddr0 ^ mAddr1 ^ 0x03 ^ mAddr2 ^ mAddr3;
			dataGetReadyCheck = dataGetReadyCheck ^ 0xfe;
			list.add(0x4f);
			list.add(0x02);
			list.add(mAddr0);
			list.add(mAddr1);
			list.add(0x03);
			list.add(mAddr2);
			list.add(mAddr3);
			list.add(0xfe);
			list.add(dataGetReadyCheck);
			break;
		default:
			break;
		}
		return list;
	}

	private void sendBtdata(List<Integer> list) throws IOException {
		if (list == null || list.isEmpty()) {
			return;
		}
		if (isDebug) {
			System.out.println("[" + mStep + "]");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("send=>{");
		for (int index = 0, size = list.size(); index < size; index++) {
			myDos.writeByte(list.get(index));
			if (index != 0) {
				sb.append(",");
			}
			sb.append(list.get(index));
		}
		sb.append("}");
		if (isDebug) {
			System.out.println(sb.toString());
		}

		myOs.flush();
	}

	private class ProcessReadThread extends Thread {
		public ProcessReadThread() {
		}

		@Override
		public void run() {
			while (isRunning) {
				try {
					AddRecDatas(myDis.readUnsignedByte());
				} catch (Exception e) {
					// Any read error ends the thread, including the stream being closed by
					// disconnect. A link lost while still running is reported as DATA_READ_FAIL;
					// stopScan clears isRunning before disconnect, so a stop is not.
					if (isRunning) {
						sendMessage(MSG_READ_DATA_FAIL);
					}
					break;
				}
			}
		}
	}

	private void receive(ArrayList<Integer> list) {
		if (isDebug) {
			StringBuffer sb = new StringBuffer("[" + mStep + "]");
			sb.append("receive=>{");
			for (int index = 0, size = list.size(); index < size; index++) {
				if (index != 0) {
					sb.append(",");
				}
				sb.append(list.get(index));
			}
			sb.append("}");
			System.out.println(sb.toString());
		}
	}

	private static final double[] hpxparam = new double[3];
	private static final double[] hpyparam = new double[2];
	/**
	 * The filter history is static, so every EcgController instance shares one filter state.
	 */
	private static final double[] hpyvalue = new double[2];
	private static final double[] hpxvalue = new double[2];
	private static final int HP_ORDER = 2;

	/**
	 * Second-order IIR high-pass filter. The x coefficients satisfy b1 = -2·b0 and b2 = b0, so
	 * they sum to zero and a constant input decays to 0 output. Only coefficients set in enable()
	 * apply; before that they are all 0.
	 */
	public int HighPassFilterFloat(int ecgdata) {
		double dout = 0.0;
		dout += ecgdata * hpxparam[0];
		dout += hpxvalue[0] * hpxparam[1];
		dout += hpxvalue[1] * hpxparam[2];

		dout += hpyvalue[0] * hpyparam[0];
		dout += hpyvalue[1] * hpyparam[1];

		hpxvalue[1] = hpxvalue[0];
		hpxvalue[0] = ecgdata;

		hpyvalue[1] = hpyvalue[0];
		hpyvalue[0] = dout;
		// Truncated toward zero, not rounded.
		return (int) dout;
	}

	private void RecVariableInit() {
		check = 0;
		recNo = 0;
		dataLength = 0;
		for (int i = 0; i < 512; i++) {
			recPacket[i] = 0;
		}
	}

	public void AddRecDatas(int data) {
		if (recNo == 0) { // 起始DATA检测
			// Only a byte whose high nibble is 4 or 5 can start a frame. Any other byte is dropped
			// and the parser stays at the start, which lets it resync after noise.
			if (((data & 0xF0) == 0x40) || ((data & 0xF0) == 0x50)) { // 检测数据包头
				recPacket[recNo++] = data; // 包头符合填入
			} else {
				RecVariableInit();
				return;
			}
		} else if (recNo == 4) { // 长度DATA检测
			recPacket[recNo++] = data;
			// Byte 4 is the payload length. The frame adds 6 more bytes, the last being the
			// checksum: a length of 3 gives a 9-byte frame at indexes 0..8.
			dataLength = data + 6; // 取得数据报实长度
		} else {
			// This is the last byte of the frame. It is compared with the XOR of all earlier bytes
			// and is never folded into check itself, because RecVariableInit runs and the method
			// returns first.
			if (dataLength - 1 == recNo) { // 数据报完整接收
				int xxor = 0;
				for (int i = 0; i < dataLength; i++) {
					xxor = xxor ^ recPacket[i];
				}
				recPacket[recNo++] = data;
				if (check == data) { // 校验数据验证
					// Frames whose checksum does not match are dropped without notice.
					PocketAnalyze(recPacket, dataLength);
				}
				RecVariableInit();
				return;
			} else {
				recPacket[recNo++] = data;
			}
		}
		// A byte rejected at the start returned above, so check holds only the frame's own bytes.
		check = check ^ data; // XOR效验
	}

	private long mEcgCreateTime = 0;

	public void PocketAnalyze(int[] data, int len) {
		try {
			switch (mStep) {
			case STEP_WORKING_MODE_GET:
				if (data[4] == 4) { // data[4]命令号
					mAddr0 = data[2];
					mAddr1 = data[3];
					mAddr2 = data[5];
					mAddr3 = data[6];
					mMeasureMode = data[8];
					// The address is captured before MSG_MEASURE_MODE_RESPONE is handled and
					// before the ready command is built, so that command carries the real address.
					sendMessage(MSG_MEASURE_MODE_RESPONE);
					mEcgCreateTime = System.currentTimeMillis();
					mStep = STEP_DATA_GET_READY;
					sendBtdata(getStepDatas(mStep));
				}
				break;
			case STEP_DATA_FIND:
				int dataFind = data[9]; // 0表示没有数据
				if (dataFind == 0) { // 没有
					sendMessage(MSG_HAVE_NOT_DATA);
				} else {
					mEcgCreateTime = System.currentTimeMillis();
					mStep = STEP_DATA_GET_READY;
					sendBtdata(getStepDatas(mStep));
				}
				break;
			case STEP_DATA_GET_READY:
				// Position of state and heart rate depends on packet type byte data[8]. 0x01 puts
				// them at 9 and 10, and 0x07 at 15 and 16. Any other type leaves both at index 0.
				if (data[1] == 2) {
					// 状态与心率在数据包中的位置由data[8]决定
					int statePos = 0;
					int hrPos = 0;
					if (0x01 == data[8]) {
						statePos = 9;
						hrPos = 10;
					}
					if (0x07 == data[8]) {
						statePos = 15;
						hrPos = 16;
					}
					int cmd = data[4]; // data[4] 命令
					if (cmd == 3) {
						// A command-3 packet whose byte 7 is 0xfe ends the transfer. It reports
						// completion and writes the collected bytes, then clears them for the next
						// session. The reader ends here, so a link closed after it is no read failure.
						if (0xfe == data[7]) {
							isRunning = false;
							sendMessage(MSG_READ_DATA_FINISH);
							new FileTool().createEcgDatas(mContext, datalist);
							datalist.clear();
						}
					} else {
						// Stores payload length + 5 bytes, one fewer than the received frame, so
						// the checksum byte is not kept.
						int datalen = data[4] + 5;
						for (int i = 0; i < datalen; i++) {
							datalist.add(data[i]);
							templist.add(data[i]);
						}
						// Bounds templist to about 30 packets of the current size. Past that it is
						// emptied completely, so createFileDatas only sees the recent tail.
						if (templist.size() > 30 * datalen) {
							templist.clear();
						}

						if (mEcgView != null) {
							int state = data[statePos];
							int hr = data[hrPos];
							if (state != mEcgState || hr != mEcgHr) {
								mEcgState = state;
								mEcgHr = hr;
								sendMessage(MSG_ECG_STATE_CHANGE);
							}
							if (0x01 == data[8]) {
								// Simple-mode packets send their first sample flagged true and
								// then every following byte as a raw sample, unfiltered.
								mEcgView.setEcgData(true, data[hrPos + 1]);
								for (int i = hrPos + 1; i < datalen; i++) {
									mEcgView.setEcgData(false, data[i]);
								}
							} else {
								// Samples come in 5-byte groups. The first byte holds the top 2
								// bits of each of the next four samples, high pair first. Example:
								// flag 0x80 with next byte 0x20 gives (2 << 8) + 0x20 = 544.
								byte flag = 0;
								int cellCode = 0;
								int j = 0;
								int cellNO = 0;
								boolean isDraw = true;
								for (int i = hrPos + 1; i < datalen; i++) {
									if (j % 5 == 0) {
										flag = (byte) (data[i] & 255);
									} else {
										if (j % 5 == 1) {
											cellCode = ((flag & 192) >> 6 << 8) + data[i];
										} else {
											if (j % 5 == 2) {
												cellCode = ((flag & 48) >> 4 << 8) + data[i];
											} else {
												if (j % 5 == 3) {
													cellCode = ((flag & 12) >> 2 << 8) + data[i];
												} else {
													if (j % 5 == 4) {
														cellCode = ((flag & 3) << 8) + data[i];
													}
												}
											}
										}
										// The filter runs on every sample, so its history stays
										// continuous even though only one in five samples is
										// drawn.
										cellCode = HighPassFilterFloat(cellCode);
										// Only every fifth filtered sample is passed to the view,
										// offset by 100. The first one drawn in a packet is
										// flagged true.
										if (cellNO % 5 == 0) {
											if (isDraw) {
												mEcgView.setEcgData(true, cellCode + 100);
												isDraw = false;
											} else {
												mEcgView.setEcgData(false, cellCode + 100);
											}
										}
										cellNO++;
									}
									j++;
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// a command that cannot be sent or a packet that cannot be handled ends the reading
			if (isRunning) {
				sendMessage(MSG_READ_DATA_FAIL);
			}
		}
	}

	/**
	 * Layout: two 0x55 bytes, mode byte, 4-byte data length, 8-byte current time, 4-byte version,
	 * then the raw bytes. That is a 19-byte header. Returns null when there is nothing collected
	 * or on any exception.
	 */
	public byte[] createFileDatas() {
		ByteArrayOutputStream dataBaos = null;
		ByteArrayOutputStream baos = null;
		try {
			if (templist.isEmpty()) {
				return null;
			}
			int total_data_len = templist.get(10);
			dataBaos = new ByteArrayOutputStream();
			for (int i = 0, size = templist.size(); i < size; i++) {
				dataBaos.write(templist.get(i));
			}
			byte[] flags = new byte[] { (byte) 0x55, (byte) 0x55 };
			byte mode = 0x00;
			if (mMeasureMode == MODE_SIMPLE) {
				mode = 0x01;
			} else if (mMeasureMode == MODE_MONITOR) {
				mode = 0x02;
			}

			long monitor_starttime = System.currentTimeMillis();
			byte[] time = ByteArrayUtil.to8Bytes(monitor_starttime);// timestamp

			byte[] version = new byte[4];
			version[0] = (byte) 0x01;
			version[1] = (byte) 0;
			version[2] = (byte) 0;
			version[3] = (byte) 0;
			int file_len = dataBaos.toByteArray().length;
			baos = new ByteArrayOutputStream();
			baos.write(flags);
			baos.write(mode);
			baos.write(ByteArrayUtil.to4bytes(file_len));
			baos.write(time);
			baos.write(version);
			baos.write(dataBaos.toByteArray());
			return baos.toByteArray();
		} catch (Exception e) {
			System.out.println("心电数据！！！！");
		} finally {
			if (dataBaos != null)
				try {
					dataBaos.close();
				} catch (IOException e) {
				}
			if (baos != null)
				try {
					baos.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	private void sendMessage(int msg) {
		// At most one copy of each message is pending at a time, so a burst of frames causes one
		// callback.
		mHandler.removeMessages(msg);
		mHandler.sendEmptyMessage(msg);
	}

	private class BluetoothDeviceFoundReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isScaning) {
				String action = intent.getAction();
				if (isDebug) {
					System.out.println("[EcgController]onReceive=>action=" + action);
				}
				// The listener hears a state only when it differs from the last one reported,
				// and mState is updated only when a listener exists.
				int state = DEVICE_SEARCHING;
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device.getName() != null && (device.getName().equals("yicheng") || device.getName().equals("telronia"))) {
						isScaning = false;
						myDevice = device;
						myDeviceAddr = myDevice.getAddress();
						// 找到设备后停止搜索
						if (mAdapter.isDiscovering()) {
							mAdapter.cancelDiscovery();
						}
						try {
							int bondState = device.getBondState();
							switch (bondState) {
							case BluetoothDevice.BOND_BONDED:
								// An already bonded device starts connecting straight away and
								// returns, skipping the state report below.
								new ConnectThread().start();
								return;
							case BluetoothDevice.BOND_BONDING:

								break;
							case BluetoothDevice.BOND_NONE:
								state = BOND_BONDING;
								ClsUtils.setPin(device.getClass(), device, "1234");
								ClsUtils.createBond(device.getClass(), device);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							isScaning = false;
							if (mOnEcgHelperListener != null) {
								mOnEcgHelperListener.onStateResponed(CONNECTION_FAIL);
							}
							return;
						}
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// While no device is bonded, a finished scan or an adapter state change
					// restarts discovery, so searching continues until a match or stopScan.
					if (mState != BOND_BONDED) {
						// 停止查找并重新开始
						if (mAdapter.isDiscovering()) {
							mAdapter.cancelDiscovery();
						}
						mAdapter.startDiscovery();
					}
				}

				if (state != mState) {
					if (mOnEcgHelperListener != null) {
						mState = state;
						mOnEcgHelperListener.onStateResponed(mState);
					}
				}
			}
		}
	}

	/** The RFCOMM connect blocks until the link is up or fails, so it runs here, off the main thread. */
	private class ConnectThread extends Thread {
		@Override
		public void run() {
			connect();
		}
	}

	private void connect() {
		if (myDevice != null) {
			try {
				if (isDebug) {
					System.out.println("[BluetoothScanActivity]connect=>开始连接socket!");
				}
				mySocket = myDevice.createRfcommSocketToServiceRecord(UUID.fromString(MYUUID));
				// Discovery is cancelled first because an active scan slows or breaks an RFCOMM
				// connect. connect() blocks this ConnectThread until it succeeds or throws.
				if (mAdapter.isDiscovering()) {
					mAdapter.cancelDiscovery();
				}
				mySocket.connect();
				myOs = mySocket.getOutputStream();
				myDos = new DataOutputStream(myOs);
				// 输入数据流启动线程
				myDis = new DataInputStream(mySocket.getInputStream());
				// the listener hears the result on the main thread
				mHandler.obtainMessage(MSG_STATE_RESPONED, CONNECTION_SUCCESS, 0).sendToTarget();
				// isRunning must be set before the reader starts, or the loop exits at once.
				// stopScan clears it to end the reader.
				isRunning = true;
				new ProcessReadThread().start();
				mStep = STEP_WORKING_MODE_GET;
				sendBtdata(getStepDatas(mStep));
			} catch (Exception e) {
				e.printStackTrace();
				if (isDebug) {
					System.out.println("[BluetoothScanActivity]connect=>socket打开错误!");
				}
				mHandler.obtainMessage(MSG_STATE_RESPONED, CONNECTION_FAIL, 0).sendToTarget();
				disconnect();
			}
		}
	}

	private void disconnect() {
		if (myDos != null) {
			try {
				myDos.close();
			} catch (IOException e1) {
			}
			myDos = null;
		}
		if (myDis != null) {
			try {
				myDis.close();
			} catch (IOException e1) {
			}
			myDis = null;
		}
		if (myOs != null) {
			try {
				myOs.close();
			} catch (IOException e) {
			}
			myOs = null;
		}
		if (mySocket != null) {
			try {
				mySocket.close();
			} catch (IOException e) {
			}
			mySocket = null;
		}
	}
}
