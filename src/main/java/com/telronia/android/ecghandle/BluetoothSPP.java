/*
 * Finds an ECG device over Bluetooth by name, bonds with it if needed, opens an RFCOMM serial
 * socket and reads its byte stream on a worker thread. Bytes are framed into XOR-checked packets,
 * and mStep decides how each packet is read: the working-mode reply fixes the device address and
 * mode and triggers the data request, and later packets carry heart rate, state and samples for
 * EcgView. Results reach the listener through mHandler, on the looper of the thread that built
 * this object. The caller runs onStart, then startScan; stopScan and onDestroy close the
 * connection and end the scan.
 */
package com.telronia.android.ecghandle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telronia.ecganalysis.EcgAnalysis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothSPP {
		// state
		public static final int MODE_MONITOR = 2;
		public static final int MODE_SIMPLE = 1;
		public static final int BOND_BONDING = 3;
		public static final int CONNECTION_SUCCESS = 5;
		public static final int CONNECTION_FAIL = 6;
		public static final int DATA_READ_FAIL = 7;// 读取数据错误
		public static final int DATA_HOVE_NOT = 8;// 没有数据
		public static final int DATA_READ_FINISH = 9;// 读取数据完成
		public static final int MEASURE_MODE_ERROR = 10;// 当前测量方式错误
		public static final int BOND_BONDED = 4;// 已经绑定
		public static final int DEVICE_SEARCHING = 0;
		public static final int DEVICE_NOTFOUND = 1;
		public static final int DEVICE_CANCEL = 2;
		
		public static final String ACTION_DEVICE_ADDRESS = "ACTION_DEVICE_ADDRESS";
		public static final String ACTION_BONDED_DEVICE = "ACTION_BONDED_DEVICE";
		
		private OnEcgSPPHelperListener mOnEcgHelperListener;
		
		private EcgData mEcgData;
		/**
		 * Last state reported by the discovery receiver; starting at 2 rather than
		 * DEVICE_SEARCHING makes its first event report. Once it is BOND_BONDED, discovery is no
		 * longer restarted.
		 */
		private int mState = 2;
		/**
		 * Device address bytes placed in every command; until the working-mode reply fills them,
		 * all four stay 0xFF, so the first mode query carries 0xFF in each address position.
		 */
		private int mAddr0 = 0xFF;
		private int mAddr1 = 0xFF;
		private int mAddr2 = 0xFF;
		private int mAddr3 = 0xFF;
		private int mMeasureMode = 0;// 0:无意义,1:小电图,7:拼包
		
		/**
		 * Protocol step that decides how PocketAnalyze reads a packet and which command
		 * getStepDatas builds; connect sets it to STEP_WORKING_MODE_GET and the mode reply moves
		 * it to STEP_DATA_GET_READY.
		 */
		private int mStep = 1;
		private static final int STEP_WORKING_MODE_GET = 1;
		private static final int STEP_DATA_FIND = 2;
		private static final int STEP_DATA_GET_READY = 3;
		
		private Context mContext;
		private boolean isEnabled = false;
		private BluetoothAdapter mAdapter;
		private String myDeviceAddr;
		private BluetoothDevice myDevice;
		private BluetoothDeviceFoundReceive mReceive;

		/**
		 * Carries results from the reader and connect threads to the listener. The read-fail,
		 * no-data, finish and mode-error cases first call disable, which clears isRunning, closes
		 * the connection and unregisters both receivers.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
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
				case MSG_ECG_STATE_CHANGE:
					if (mOnEcgHelperListener != null) {
						// Reads mEcgState and the heart rate when the message is delivered, not
						// when it was posted, so the newest values are shown; only the bits above
						// the low four of the state byte are passed.
						mOnEcgHelperListener.onEcgStateChanged(mEcgState >> 4,mEcgData.getHr());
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
				case MSG_CONNECT_STATE:
					if (mOnEcgHelperListener != null) {
						mOnEcgHelperListener.onStateResponed(msg.arg1);
					}
					break;
				case MSG_MEASURE_MODE_RESPONE:
					// A measure mode of 1 is reported as MODE_SIMPLE with real-time drawing off;
					// any other mode, such as 7, is MODE_MONITOR with it on.
					if(mOnEcgHelperListener!=null){
						int mode = MODE_MONITOR;
						if(mMeasureMode != 1){
							if(mEcgView!=null){
								mEcgView.enableRealMode();
							}
						}else{
							mode = MODE_SIMPLE;
							if(mEcgView!=null){
								mEcgView.disableRealMode();
							}
						}
						mOnEcgHelperListener.onModeResponed(mode);
					}
					break;
				}
			}
		};
		private boolean isScaning = false;

		/**
		 * 写的广播接收器
		 */
		private BroadcastReceiver mOutBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (isDebug){
					System.out.println("[EcgController]mOutBroadcastReceiver=>action="+ action);
					String addr = intent.getStringExtra(ACTION_DEVICE_ADDRESS);
					System.out.println("[EcgController]mOutBroadcastReceiver=>addr=" + addr+",myDeviceAddr="+myDeviceAddr);
				}
				// Once bonding ends, the connection opens after a 1000 ms delay through
				// MSG_MEASURE_START_CONNECT, which starts a ConnectThread; marking the state
				// BOND_BONDED keeps the discovery receiver from restarting discovery.
				if(ACTION_BONDED_DEVICE.equals(action)){
					isScaning = false;
					mState = BOND_BONDED;
					mHandler.sendEmptyMessageDelayed(MSG_MEASURE_START_CONNECT, 1000);
				}
			}
		};

		private BluetoothSocket mySocket;
		/**
		 * Standard Serial Port Profile UUID, used to open the RFCOMM socket.
		 */
		private String MYUUID = "00001101-0000-1000-8000-00805F9B34FB";
		/**
		 * Written from other threads and read by the reader thread, hence volatile; it keeps the
		 * read loop going and tells a deliberate stop apart from a read failure.
		 */
		private volatile boolean isRunning = true;
		private OutputStream myOs = null;
		private DataOutputStream myDos = null;
		private DataInputStream myDis = null;
		private boolean isDebug = false;
		private static final int MSG_READ_DATA_FAIL = 0;
		private static final int MSG_HAVE_NOT_DATA = 1;
		private static final int MSG_READ_DATA_FINISH = 2;
		private static final int MSG_ECG_STATE_CHANGE = 3;
		private static final int MSG_MEASURE_MODE_ERROR = 4;
		private static final int MSG_MEASURE_START_CONNECT = 5;
		private static final int MSG_MEASURE_MODE_RESPONE = 6;
		private static final int MSG_CONNECT_STATE = 7;
		/**
		 * Reads one unsigned byte at a time and feeds it to the packet framer. Any exception ends
		 * the loop, including one thrown when disconnect() closes the stream under a blocked read;
		 * unless isRunning was cleared first (a stop or the end of the data), it is a read failure.
		 */
		private class ProcessReadThread extends Thread {
			public ProcessReadThread() {
				Log.e("", "数据读取线程：");
			}

			public void run() {
				// 连接成功，开始读心率数据
				while (isRunning) {
					try {
						AddRecDatas(myDis.readUnsignedByte());
					} catch (Exception e) {
						if (isRunning) {
							sendMessage(MSG_READ_DATA_FAIL);
						}
						break;
					}
				}
			}
		}
		/**
		 * Runs connect() off the main thread, since the socket's connect() blocks until the device
		 * answers. connect() reports its result to the listener through mHandler.
		 */
		private class ConnectThread extends Thread {
			public void run() {
				connect();
			}
		}
		/**
		 * Last ECG state byte from a data packet; -1 makes the first data packet always count as a
		 * change and report.
		 */
		private int mEcgState = -1;
		
		private EcgAnalysis mAnalysis;
		private int mDeviceId;
		/**
		 * Builds the analysis object and takes the default adapter; nothing is registered until
		 * startScan runs enable.
		 */
		public BluetoothSPP(Context context, OnEcgSPPHelperListener listener) {
			mOnEcgHelperListener = listener;
			mContext = context;
			mEcgData = new EcgData();
			mAnalysis = new EcgAnalysis();
			mAnalysis.EcgAnalysisInit(100,0 , 100);
			mAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		public interface OnEcgSPPHelperListener {
			void onStateResponed(int state);
			void onEcgStateChanged(int ecgState,int hr);
			void onAdapterEnabled(boolean isEnable);
			void onModeResponed(int mode);
		}

		/**
		 * 注册蓝牙广播接收器并初始化滤波参数
		 */
		private void enable() {
			// Guarded by isEnabled so the receivers are registered once; disable clears the flag
			// and unregisters both. The filter coefficients are written here, so until enable has
			// run the high-pass filter outputs 0.
			if (!this.isEnabled) {
				this.isEnabled = true;
				// Register for broadcasts when a device is discovered
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				
				mReceive = new BluetoothDeviceFoundReceive();
				this.mContext.registerReceiver(mReceive,filter);
				
				IntentFilter outFilter = new IntentFilter();
				outFilter.addAction(ACTION_BONDED_DEVICE);
				this.mContext.registerReceiver(mOutBroadcastReceiver,outFilter);
				
				// Feed-forward coefficients; they sum to exactly zero, so a constant input gives
				// no steady output.
				hpxparam[0] = 0.99468272738083567317;
				hpxparam[1] = -1.98936545476167134634;
				hpxparam[2] = 0.99468272738083567317;

				// Feedback coefficients applied to the last two outputs.
				hpyparam[0] = 1.98933718117371628165;
				hpyparam[1] = -0.98939372834962717961;
			}
		}

		/**
		 * Stops the scan and any connection before unregistering; the guard keeps a second call
		 * from unregistering receivers that are no longer registered, which would throw.
		 */
		private void disable() {
			if (this.isEnabled) {
				this.isEnabled = false;
				stopScan();
				mContext.unregisterReceiver(mReceive);
				mContext.unregisterReceiver(mOutBroadcastReceiver);
			}
		}
		
		// High pass filter
		static final private double hpxparam[] = new double[3];
		/**
		 * Coefficients and histories are static, so every instance shares them and a new
		 * connection continues from the previous filter history.
		 */
		static final private double hpyparam[] = new double[2];
		static final private int HP_ORDER = 2;
		static final private double hpyvalue[] = new double[2];
		static final private double hpxvalue[] = new double[2];

		/**
		 * 过滤函数
		 * @param invalue
		 * @return
		 */
		public int HighPassFilterFloat(int invalue) {
			// Second-order IIR step: out = b0*x[n] + b1*x[n-1] + b2*x[n-2] + a1*y[n-1] +
			// a2*y[n-2], then each history shifts by one. With empty history and input 500, the
			// first output is about 497; holding 500, the next is about 492, falling toward 0. The
			// cast truncates toward zero.
			double out = invalue * hpxparam[0] + hpxvalue[0] * hpxparam[1]
					+ hpxvalue[1] * hpxparam[2] + hpyvalue[0] * hpyparam[0]
					+ hpyvalue[1] * hpyparam[1];
			hpxvalue[1] = hpxvalue[0];
			hpxvalue[0] = invalue;
			hpyvalue[1] = hpyvalue[0];
			hpyvalue[0] = out;
			return (int) out;
		}
		private EcgView mEcgView;
		public void setEcgView(EcgView view) {
			mEcgView = view;
		}
		public void startScan(){
			// Ignored while a scan runs; the receivers are registered before discovery so its
			// first broadcasts are caught.
			if(!isScaning){
				if(isDebug)System.out.println("[EcgController]startScan");
				enable();
				isScaning = true;
				if(mAdapter!=null){
					mAdapter.startDiscovery();
				}
			}
		}
		public void stopScan(){
			if(isDebug)System.out.println("[EcgController]stopScan");
			// Clearing isRunning before disconnect lets the reader treat the closed stream as a
			// stop, not a failure; stopping a scan also closes any open connection.
			isRunning = false;
			this.isScaning = false;
			if (mAdapter != null && mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}
			disconnect();
		}
		
		
		/**
		 * 注销广播接收器并释放蓝牙适配器
		 */
		public void onDestroy() {
			// disable also stops scanning and closes the connection before the adapter reference
			// is dropped.
			disable();
			this.mAdapter = null;
		}
		
		public void onStart(){
			// BluetoothAdapter.enable returns true once switching on has begun, not when it has
			// finished, so success means on or turning on.
			boolean success = mAdapter.isEnabled();
			
			if(!success)
				success = this.mAdapter.enable();
			if(mOnEcgHelperListener!=null){
				mOnEcgHelperListener.onAdapterEnabled(success);
			}
		}
		
		private void connect() {
			// Runs on a ConnectThread; with no device found it returns without reporting anything.
			if (myDevice != null) {
				try {
					if (this.isDebug){
						System.out.println("[BluetoothScanActivity]connect=>开始连接socket!");
					}
					mySocket = myDevice
							.createRfcommSocketToServiceRecord(UUID
									.fromString(MYUUID));
					
					// An ongoing discovery slows a connection attempt, so it is cancelled first.
					if (mAdapter.isDiscovering()) {
						mAdapter.cancelDiscovery();
					}
					
					mySocket.connect();
					myOs = mySocket.getOutputStream();
					myDos = new DataOutputStream(myOs);
					myDis = new DataInputStream(mySocket.getInputStream());
					// Success is posted before the first command is written; if that write throws,
					// the catch below also posts CONNECTION_FAIL and closes the socket.
					if(mOnEcgHelperListener!=null){
						mHandler.obtainMessage(MSG_CONNECT_STATE, CONNECTION_SUCCESS, 0).sendToTarget();
					}
					// The reader starts before the mode query is sent, so its reply goes straight
					// into the packet framer.
					isRunning = true;
					new ProcessReadThread().start();
					mStep = STEP_WORKING_MODE_GET;
					sendBtdata(getStepDatas(mStep));
				} catch (Exception ex) {
					ex.printStackTrace();
					if (this.isDebug){
						System.out.println("[BluetoothScanActivity]connect=>socket打开错误!");
					}
					if(mOnEcgHelperListener!=null){
						mHandler.obtainMessage(MSG_CONNECT_STATE, CONNECTION_FAIL, 0).sendToTarget();
					}
					disconnect();
				}
			}
		}
		private boolean isDrawByStep = true;

		public void setDrawByStep(boolean drawByStep) {
			this.isDrawByStep = drawByStep;
		}

		/**
		 * A packet is at most 255 + 6 = 261 bytes, so the 512 slots are never exceeded.
		 */
		private int[] recPacket = new int[512];
		/**
		 * Running XOR of every byte of the current packet before its check byte.
		 */
		private int check = 0;
		private int dataLength = 0;
		private int recNo = 0;
		// 收取新的一包数据

		private void RecVariableInit() {
			check = 0;
			recNo = 0;
			dataLength = 0;
			for (int i = 0; i < 512; i++) {
				recPacket[i] = 0;
			}
		}

		/**
		 * Called for each byte by the reader. Byte 0 must have high nibble 4 or 5, else it is
		 * dropped; byte 4 counts the bytes between it and the check byte, so a packet is that
		 * count plus 6 bytes long. The last byte must equal the XOR of all earlier ones. Example:
		 * 4F 02 A B 03 C D FE ct has count 3, so dataLength is 9 and ct is compared at index 8.
		 */
		public void AddRecDatas(int data) {
			if (recNo == 0) {
				if ((data & 0xf0) == 0x40 || (data & 0xf0) == 0x50) {
					recPacket[recNo++] = data;
				} else {
					RecVariableInit();
					return;
				}
			} else if (recNo == 4) {
				recPacket[recNo++] = data;
				dataLength = data + 6;
			} else if (dataLength - 1 == recNo) {
				int xxor = 0;

				for (int i = 0; i < dataLength; i++) {
					xxor ^= recPacket[i];
				}

				recPacket[recNo++] = data;
				// A packet whose check byte does not match is dropped silently and framing
				// restarts with the next byte.
				if(check==data){
					PocketAnalyze(recPacket,dataLength);
				}
				RecVariableInit();
				return;
			} else {
				recPacket[recNo++] = data;
			}
			check ^= data;
		}

		/**
		 * Runs on the reader thread, so listener calls go through sendMessage while EcgView is
		 * called directly. The packet still holds its check byte at index length - 1.
		 */
		public void PocketAnalyze(int[] pocket, int length) {
			try{
			int num = 0;
			switch(mStep){
			case STEP_WORKING_MODE_GET:
				// Mode reply: address bytes sit at 2, 3, 5 and 6 around the count byte, and index
				// 8 holds the measure mode. Example: 0x12, 0x34, 0x56, 0x78 give mDeviceId
				// 0x12345678; a first byte of 0x80 or more makes it negative.
				if (pocket[4] == 4) {
					mAddr0 = pocket[2];
					mAddr1 = pocket[3];
					mAddr2 = pocket[5];
					mAddr3 = pocket[6];
					mDeviceId = (mAddr0<<24 | mAddr1<<16 | mAddr2<<8 | mAddr3);

					mMeasureMode = pocket[8];
					sendMessage(MSG_MEASURE_MODE_RESPONE);
					mStep = STEP_DATA_GET_READY;
					sendBtdata(getStepDatas(mStep));
				}
				break;
			case STEP_DATA_FIND:
				// Index 9 holds a record count; zero ends the session with DATA_HOVE_NOT,
				// otherwise the data request is sent.
				int count = pocket[9];
				if (count == 0) {
					sendMessage(MSG_HAVE_NOT_DATA);
				} else {
					mStep = STEP_DATA_GET_READY;
					sendBtdata(getStepDatas(mStep));
				}
				break;
				
			case STEP_DATA_GET_READY:
				// Only packets with 2 at index 1 are read. A count of 3 with 0xFE at index 7 marks
				// the end of data; any other count is a data packet.
				if (pocket[1] == 2) {
					if (0x03 == pocket[4]) {
						if (0xFE == pocket[7]) {
							isRunning = false;// the reader stops after the end
							sendMessage(MSG_READ_DATA_FINISH);
							// Only measure mode 1 gathers samples in list, so only it saves: one
							// row in the ecgW table, an upload through HttpTool and a file write,
							// after which the sample lists are cleared for the next record.
							if (mMeasureMode == 1) {
								long time = mEcgData.getTime();
								// The name and stored path use the time stamped by the last data
								// packet, giving history/e/<time>.avg.
								String title = String.valueOf(time)+".avg";

								// 依次将读取的心电数据保存到文件中
								String path = "history"+ File.separator+ "e";
								String dataPath = path+File.separator+title;
								
								ContentValues values = new ContentValues();
								values.put("time",time);
								values.put("path",dataPath);
								values.put("hr", mEcgData.getHr());
								values.put("deviceid", mEcgData.getDeviceid());
								values.put("isup",-1);

								DatabaseHelper dbHelper = new DatabaseHelper(
										mContext,"telroniaW",2);
								SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
								// insert returns the new row id, or -1 on failure, and that
								// becomes the record id.
								mEcgData.setId((int) sqliteDatabase.insert("ecgW", null, values));
								
								dbHelper.close();
								
								HttpTool.httpEcg(mEcgData, mContext);
								FileTool_SPP fileSave = new FileTool_SPP();
								fileSave.createEcgDatas(mContext, mEcgData.getEcgList(),mEcgData.getHr(),mEcgData.getTime());
								
								mEcgData.getEcgList().clear();
								list.clear();
							}
							
						}
					} else {
						// The mode at index 8 sets where state and heart rate sit: 1 uses 9 and
						// 10, 7 uses 15 and 16, and any other mode falls back to 9 and 10. Samples
						// begin right after the heart-rate byte.
						int statepos = 9;
						int hrpos = 10;
						if (1 == pocket[8]) {
								statepos = 9;
								hrpos = 10;
						}
						if (7 == pocket[8]) {
								statepos = 15;
								hrpos = 16;
						}
						
						// Without an EcgView the packet is ignored entirely, including state,
						// heart rate and the record fields set below.
						if(mEcgView!=null){
							int state = pocket[statepos];
							int hr = pocket[hrpos];

							if(state!=mEcgState || hr!=mEcgData.getHr() ){
								mEcgState = state;
								mEcgData.setHr(hr);
								sendMessage(MSG_ECG_STATE_CHANGE);
							}
							if (1 == pocket[8]) {
								// 小电图
								num = pocket[4] - 6;
								int[] filterBuf = new int[num];
								for (int i = 0; i < num; i++) {
									int ecg = pocket[i + 11];
									filterBuf[i] = (128 - ecg);
								}
								
								// The first filtered value is drawn with the true flag and then
								// again, with false, as the first value of the loop.
								int[] fbuf = mAnalysis.EcgFilterMain(filterBuf,num);
								mEcgView.setEcgData(true, fbuf[0]);
								for (int i = 0; i < num; i++) {
									list.add(fbuf[i]);
									mEcgView.setEcgData(false, fbuf[i]);
								}
								mEcgData.setEcgList(list);
							} else {
	
								// Other modes pack four 10-bit samples into each five bytes: the
								// first byte holds the top two bits of the next four, from bits
								// 7-6 down to 1-0. Example: header 0x93 and next byte 0x20 give (2
								// << 8) + 0x20 = 544.
								int cnt = 0;
								int ecgdata = 0;
								boolean ispacket = true;
								byte header = 0x00;
								
								// 解压数据
								int drawecg = 0;
	
								// Stops before the check byte at length - 1; a trailing group
								// shorter than five bytes still decodes the samples it has.
								for (int i = hrpos+1; i < length - 1; i++) {
									if (cnt % 5 == 0) {
										header = (byte) (pocket[i] & 0xff);
									} else {
										if (cnt % 5 == 1) {
											ecgdata = ((header>>6)&0x03)<<8;
											ecgdata += pocket[i];
										} else if (cnt % 5 == 2) {
											ecgdata = ((header>>4)&0x03)<<8;
											ecgdata += pocket[i];
										} else if (cnt % 5 == 3) {
											ecgdata = ((header>>2)&0x03)<<8;
											ecgdata += pocket[i];
										} else if (cnt % 5 == 4) {
											ecgdata = (header&0x03)<<8;
											ecgdata += pocket[i];
										}
										// Every sample passes the high-pass filter, but only every
										// fifth is drawn, shifted up by 100; the first one drawn
										// in each packet gets the true flag.
										ecgdata = HighPassFilterFloat(ecgdata);
										if ((drawecg % 5) == 0) {
											if (ispacket) {
												mEcgView.setEcgData(true, ecgdata+100);
												ispacket = false;
											} else {
												mEcgView.setEcgData(false, ecgdata+100);
											}
										}
										drawecg++;
									}
									cnt++;
								}
							}
							// Stamps the record with this device and the current time; the save on
							// the end packet uses these values.
							mEcgData.setDeviceid(mDeviceId);
							mEcgData.setTime(System.currentTimeMillis());
							mEcgData.setIsup(-1);
						}
					}
				}
				break;
			}
			}catch(Exception ex){
				// a command that cannot be sent or a packet that cannot be handled ends the reading
				if (isRunning) {
					sendMessage(MSG_READ_DATA_FAIL);
				}
			}
		}

		private void sendMessage(int flag) {
			// Removing a still-pending message of the same kind makes bursts collapse into one
			// delivery, which reads the fields as they are then.
			mHandler.removeMessages(flag);
			mHandler.sendEmptyMessage(flag);
		}
		
		/**
		 * Filtered mode-1 samples gathered over all data packets of one record.
		 */
		ArrayList<Integer> list = new ArrayList<Integer>();

		private ArrayList<Integer> getStepDatas(int step){
			// Each command is 0x4F, 0x02, two address bytes, a count of the bytes before the check
			// byte, two more address bytes, the payload and the XOR of all earlier bytes, the
			// framing AddRecDatas checks. An unknown step gives an empty list, which sendBtdata
			// ignores.
			ArrayList<Integer> datas = new ArrayList<Integer>();
			int head = 0x4F;
			int ct;
			// 校验码为之前所有字节的异或值
			switch(step){
			case STEP_DATA_FIND:
				ct = head^0x02^mAddr0^mAddr1^0x04^mAddr2^mAddr3^0x00^0x05;
				datas.add(0x4f);
				datas.add(0x02);
				datas.add(mAddr0);
				datas.add(mAddr1);
				datas.add(0x04);
				datas.add(mAddr2);
				datas.add(mAddr3);
				datas.add(0x00);
				datas.add(0x05);
				datas.add(ct);
				break;
			case STEP_DATA_GET_READY:
				ct = head^0x02^mAddr0^mAddr1^0x03^mAddr2^mAddr3^0xFE;
				datas.add(0x4f);
				datas.add(0x02);
				datas.add(mAddr0);
				datas.add(mAddr1);
				datas.add(0x03);
				datas.add(mAddr2);
				datas.add(mAddr3);
				datas.add(0xfe);
				datas.add(ct);
				break;
			case STEP_WORKING_MODE_GET:
				// WORKING MODE FIND {CMD_MODE-FIND}
				ct = head^0x02^mAddr0^mAddr1^0x03^mAddr2^mAddr3^0xFC;
				datas.add(0x4f);
				datas.add(0x02);
				datas.add(mAddr0);
				datas.add(mAddr1);
				datas.add(0x03);
				datas.add(mAddr2);
				datas.add(mAddr3);
				datas.add(0xfc);
				datas.add(ct);
				break;
			}
			return datas;
		}
		
		/**
		 * writeByte sends the low 8 bits of each value; an IOException goes to the caller, whose
		 * catch reports the failure.
		 */
		private void sendBtdata(List<Integer> datas) throws IOException {
			if (datas == null || datas.isEmpty()) {
				return;
			}
			if (this.isDebug){
				System.out.println("[" + mStep + "]");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("send=>{");
			int size = datas.size();
			for (int i = 0; i < size; i++) {
				this.myDos.writeByte(datas.get(i));
				if (i != 0)
					sb.append(",");
				sb.append(datas.get(i));
			}
			sb.append("}");
			if (this.isDebug){
				System.out.println(sb.toString());
			}
			myOs.flush();
		}
		
		
		/**
		 * Only builds debug output when isDebug is set; it never touches the stream.
		 */
		private void receive(ArrayList<Integer> datas){
			if (this.isDebug){
				StringBuffer sb = new StringBuffer();
				sb.append("[" + mStep + "]receive=>{");
				
				int size = datas.size();
				for (int i = 0; i < size; i++) {
					if (i != 0)
						sb.append(",");
					sb.append(datas.get(i));
				}
				sb.append("}");
				System.out.println(sb.toString());
			}
		}

		/**
		 * 断开连接
		 */
		private void disconnect() {
			// Closes the wrapped streams, then the socket, ignoring close errors and clearing each
			// field, so a repeat call finds them null and does nothing. Closing the input ends the
			// reader thread's blocked read with an exception.
			if (myDos != null) {
				try {
					myDos.close();
				} catch (IOException e) {
				}
				myDos = null;
			}
			if (myDis != null) {
				try {
					myDis.close();
				} catch (IOException e) {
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
		

		/**
		 * 扫描之后  接受广播信息
		 */
		private class BluetoothDeviceFoundReceive extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts are ignored once scanning stops, including after a device is matched,
				// so the first matching device wins.
				if(!isScaning){
					return;
				}
				String action = intent.getAction();
				if(isDebug)System.out.println("[EcgController]onReceive=>action=" + action);

				int state = DEVICE_SEARCHING;
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				}else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					// Only devices named yicheng or telronia are taken. An unbonded one gets a PIN
					// and a bond request, and connecting waits for ACTION_BONDED_DEVICE; a bonded
					// one connects at once without reporting a state; one still bonding gets
					// neither.
					if (device.getName() != null
							&& (device.getName().equals("yicheng") || device.getName().equals("telronia"))) {
						isScaning = false;
						myDevice = device;
						myDeviceAddr = myDevice.getAddress();
						if (mAdapter.isDiscovering()) {
							mAdapter.cancelDiscovery();
						}
						try {
							// 判断是否已经绑定
							int bdstatus = device.getBondState();
							if (bdstatus == BluetoothDevice.BOND_NONE) {
								state = BOND_BONDING;
								// 配对
								ClsUtils.setPin(device.getClass(), device, "1234");
								// 开始配对
								ClsUtils.createBond(device.getClass(), device);
							} else if (bdstatus == BluetoothDevice.BOND_BONDED) {
								new ConnectThread().start();
								return;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// A failure while starting the bond reports CONNECTION_FAIL at once,
							// on the receiver's thread.
							isScaning = false;
							if(mOnEcgHelperListener!=null){
								mOnEcgHelperListener.onStateResponed(CONNECTION_FAIL);
							}
							return;
						}
					}
				}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
						|| BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// Before a bond exists, the end of discovery or an adapter state change
					// restarts discovery, so searching goes on until a device matches or stopScan
					// runs.
					if (mState != BOND_BONDED){
						if (mAdapter.isDiscovering()) {
							mAdapter.cancelDiscovery();
						}
						mAdapter.startDiscovery();
					}
				}
				// state stays DEVICE_SEARCHING unless bonding began. The listener is notified
				// only when the value changes.
				if(state!=mState && mOnEcgHelperListener!=null){
					mState = state;
					mOnEcgHelperListener.onStateResponed(mState);
				}
			}
		}
}
