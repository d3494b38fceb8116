/*
 * Drives a Bluetooth ECG recorder from discovery through to a saved recording. Scanning runs in LE
 * mode first and falls back to classic discovery. Devices are matched by advertised name and
 * address prefix; the first match is connected, and on failure or disconnect the next listed
 * device is tried. Once connected, a background thread resends the command for the current
 * handshake step every second. Meanwhile the adapter's data callback reassembles XOR-checked
 * frames, and PocketAnalyze advances mStep, draws filtered samples and accumulates them. Results
 * reach the listener partly through a Handler and partly directly, and an end-of-data reply stores
 * the recording in SQLite and a file.
 */
package com.telronia.android.ecghandle;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telronia.ecganalysis.EcgAnalysis;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as both data and event receiver of the adapter in the constructor and unregistered in
 * onDestroy, so the callbacks below are driven by the adapter.
 */
public class EcgController implements BluetoothIBridgeAdapter.DataReceiver, BluetoothIBridgeAdapter.EventReceiver {
//判断是否使用low energe
    public boolean mUseBleBluetooth = true;//默认为4.0模式
    /**
     * Together with isBleHadScanned, this lets bleScan run each scan kind at most once per
     * controller; onDeviceFound uses the pair to tell which scan phase a device came from.
     */
    private boolean isSPPHadScanned = false; //经典蓝牙是否扫描
    private boolean isBleHadScanned = false;
    /**
     * Set on the first accepted device; once it is set and a finish has led to a connect,
     * onDiscoveryFinished ignores later finish events.
     */
    private boolean isHadFindDevices = false;//是否有发现所需设备
    /**
     * Counts discovery-finish events that led to a connection attempt; it gates
     * onDiscoveryFinished together with isHadFindDevices.
     */
    private int nScanfinished = 0;//扫描次数

    /**
     * Index into mBleDevicesList of the device being tried; the connect-failure and disconnect
     * handlers step it forward.
     */
    private int mBtReceiverNo = 0; //搜索的设备指针
    private boolean isBondConnect = false; //是否为手机已连接设备
    /**
     * Blocks a second connectBluetooth until a connect fails, a device disconnects, or
     * devThreadStart runs.
     */
    private boolean isConnecting = false; //是否正在连接中
    /**
     * Set once the device answers at the ready step; from then on it blocks new connections and
     * new scans until devThreadStart clears it.
     */
    private boolean isHadFinded = false; //是否已完成查找

    /**
     * Set when a streaming packet arrives so the handshake thread stops resending the ready
     * command; the broadcast step clears it again.
     */
    private boolean isRecFEResponed = false;
    private boolean isBroadcastResponed = false;
    private boolean isGetWorkingModeResponed = false;
    private boolean isDataFindResponed = false;
    /**
     * Loop condition of the handshake thread; volatile because it is written from adapter
     * callbacks and read by that thread.
     */
    private volatile boolean isDeviceFindedThread = false; //线程的启动标志位

    /**
     * Handshake thread, non-null only between devThreadStart and devThreadStop.
     */
    DeviceHandleThread mDeviceThread = null;

    private int mDeviceId;//设备Id
    private int mDevType = 0; //获取设备的类型,默认是无设备
    /**
     * PocketAnalyze only ever sets this to 1 or 2, from byte 8 of a streaming packet; it keeps its
     * old value when that byte is neither 0 nor 1.
     */
    private int mDevModel = 0;//0:E100以前的旧模式 1:E100模式 2：E150设备 3:E5D8b 4:E101
    /**
     * Address bytes copied from the broadcast reply; they stay 0xff until then, matching the 0xff
     * address bytes of the broadcast command.
     */
    private int mAddr0 = 0xff;//获取设备地址
    private int mAddr1 = 0xff;
    private int mAddr2 = 0xff;
    private int mAddr3 = 0xff;

    /**
     * Byte 8 of the working-mode reply. MODE_SIMPLE makes recordings accumulate and be saved; any
     * other value is treated as monitor mode.
     */
    private int mMeasureMode = 0;//测量模式
    /**
     * Last state byte from a streaming packet; starts at -1 so the first packet always counts as a
     * change.
     */
    private int mEcgState = -1;

    /**
     * Frame assembly buffer. The length byte is at most 255, so a frame is at most 261 bytes and
     * always fits.
     */
    private int[] recPacket = new int[512];
    /**
     * check is the running XOR of the bytes received so far, dataLength is the full frame size
     * taken from byte 4, and recNo is the next write index.
     */
    private int check = 0;
    private int dataLength = 0;
    private int recNo = 0;
    private EcgView mEcgView;

    public static final String ACTION_DEVICE_ADDRESS = "ACTION_DEVICE_ADDRESS";
    public static final String ACTION_BONDED_DEVICE = "ACTION_BONDED_DEVICE";

    /**
     * State codes passed to OnEcgHelperListener.onStateResponed.
     */
    public static final int DEVICE_SEARCHING = 0;
    public static final int DEVICE_NOTFOUND = 1;
    public static final int DEVICE_CANCEL = 2;
    public static final int BOND_BONDING = 3;
    public static final int BOND_BONDED = 4;
    public static final int CONNECTION_SUCCESS = 5;
    public static final int CONNECTION_FAIL = 6;
    public static final int DATA_READ_FAIL = 7;
    public static final int DATA_HOVE_NOT = 8;
    public static final int DATA_READ_FINISH = 9;
    public static final int MEASURE_MODE_ERROR = 10;
    public static final int LOCAL_NO_ADAPTER = 11;

    /**
     * Handshake steps. PocketAnalyze moves from broadcast to working mode to ready; the data-find
     * step has its own command and reply handler.
     */
    private static final int STEP_BOCAST_SEARCH = 0;
    private static final int STEP_WORKING_MODE_GET = 1;
    private static final int STEP_DATA_FIND = 2;
    private static final int STEP_GET_READY = 3;

    /**
     * Handler message codes. sendMessage drops a queued copy of the same code before posting, so
     * bursts collapse into one delivery.
     */
    private static final int MSG_READ_DATA_FAIL = 0;
    private static final int MSG_NO_VALID_DEV = 1;
    private static final int MSG_HAVE_NOT_DATA = 2;
    private static final int MSG_READ_DATA_FINISH = 3;
    private static final int MSG_ECG_STATE_CHANGE = 4;
    private static final int MSG_MEASURE_MODE_ERROR = 5;
    private static final int MSG_MEASURE_START_CONNECT = 6;
    private static final int MSG_MEASURE_MODE_RESPONE = 7;

    /**
     * Values of mMeasureMode as reported to onModeResponed.
     */
    public static final int MODE_SIMPLE = 1;
    public static final int MODE_MONITOR = 2;

    private static final int DEV_E100_OLD = 1;
    private static final int DEV_E100 = 2;
    private static final int DEV_E150 = 3;
    private static final int DEV_5D8B = 4;
    private static final int DEV_E101 = 5;

    /**
     * Accepted values of the constructor's usingType: an ECG device continues the handshake only
     * if its type equals this value or the value is USING_TYPE_FULL.
     */
    public static final int USING_TYPE_ECG = 1;
    public static final int USING_TYPE_FULL = 4097;

    private static final int DEV_TYPE_ECG = 1;

    /**
     * Single record reused across the session: heart rate and samples are updated per packet, and
     * saveEcgData persists it.
     */
    private EcgData mEcgData;
    private OnEcgHelperListener mOnEcgHelperListener;

    /**
     * Samples gathered across streaming packets in simple mode and handed to mEcgData; cleared on
     * every packet in monitor mode and after saving.
     */
    ArrayList<Integer> templist = new ArrayList<Integer>();
    private Context mContext;

    //低功耗蓝牙Code
    private static BluetoothIBridgeAdapter mBleAdapter;
    /**
     * Device currently being connected to or talked to; every send and every handshake disconnect
     * targets it, so it must be set before bleSendBtdata runs.
     */
    private BluetoothIBridgeDevice mBleReceiver;
    private ArrayList<BluetoothIBridgeDevice> mBleDevicesList;

    /**
     * Written on the data-callback thread and read by the handshake thread, hence volatile.
     */
    private volatile int mStep;
    private EcgAnalysis mAnalysis;
    private int mMainUsingType;

    /**
     * Sets the handshake to the broadcast step and initialises the filter before any data can
     * arrive. The adapter, device list and receiver registration are set up only above API 17, the
     * level from which Android supports LE. Below that level the device list stays null and the
     * static adapter field keeps whatever value it already had.
     */
    public EcgController(Context context, OnEcgHelperListener onEcgHelperListener, BluetoothIBridgeAdapter bleAdapter, int usingType) {
        mOnEcgHelperListener = onEcgHelperListener;
        mContext = context;

        mMainUsingType = usingType;

        mEcgData = new EcgData();
        mStep = STEP_BOCAST_SEARCH;
        //心电算法初始化
        mAnalysis = new EcgAnalysis();
        mAnalysis.EcgAnalysisInit(100, 0, 100);

        //版本号大于4.2，启用4.x以上的扫描服务
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
            mBleAdapter = bleAdapter;
            mBleDevicesList = new ArrayList<BluetoothIBridgeDevice>();

            // Turns the radio on if needed, registers this object for data and events, and sets a
            // fixed PIN with automatic PIN writing enabled.
            if(mBleAdapter != null){
                if (!mBleAdapter.isEnabled()){
                    mBleAdapter.setEnabled(true);
                }

                mBleAdapter.registerDataReceiver(this);
                mBleAdapter.registerEventReceiver(this);

                mBleAdapter.setPincode("1234");
                mBleAdapter.setAutoWritePincode(true);
            }
        }
    }

    public void setEcgView(EcgView ecgView){
        mEcgView = ecgView;
    }

    /**
     * Builds the command frame for a handshake step. The frame is 0x4f, then bytes at index 1 and
     * 4 that are 0x02 and the length (in either order), the address bytes, the command and
     * payload, and finally a checksum equal to the XOR of all earlier bytes. The seed 0x4d is 0x4f
     * ^ 0x02 folded together. An unknown step yields an empty list, which bleSendBtdata ignores.
     */
    private ArrayList<Integer> getStepDatas(int step){
        ArrayList<Integer> list = new ArrayList<Integer>();

        switch (step){
            case STEP_BOCAST_SEARCH:
                // All address bytes are 0xff. Worked example: check0 is 0x4d, and 0x4d ^ 0xff =
                // 0xb2, which equals the XOR of the seven bytes before it; the length byte 0x02
                // makes the frame 8 bytes.
                int check0 = 0x4d ^ 0xff ^ 0xff;
                list.add(0x4f);
                list.add(0xff);
                list.add(0xff);
                list.add(0xff);
                list.add(0x02);
                list.add(0xff);
                list.add(0xff);
                list.add(check0^0xff);
                break;
            case STEP_WORKING_MODE_GET:
                // The length byte 0x03 gives a 9-byte frame; the checksum folds in the four
                // address bytes, the length and the command 0xfc.
                check0 = 0x4d^mAddr0 ^ mAddr1 ^ 0x03;
                check0 = check0  ^ mAddr2 ^ mAddr3 ^ 0xfc;

                list.add(0x4f);
                list.add(0x02);
                list.add(mAddr0);
                list.add(mAddr1);
                list.add(0x03);
                list.add(mAddr2);
                list.add(mAddr3);
                list.add(0xfc);
                list.add(check0);
                break;
            case STEP_DATA_FIND:
                // The length byte 0x04 covers the command 0x00 plus the byte 0x05, giving a
                // 10-byte frame; the zero leaves the XOR unchanged, so it is left out of check0.
                check0 = 0x4d^mAddr0 ^ mAddr1 ^ 0x04;
                check0 = check0  ^ mAddr2 ^ mAddr3 ^ 0x05;
                list.add(0x4f);
                list.add(0x02);
                list.add(mAddr0);
                list.add(mAddr1);
                list.add(0x04);
                list.add(mAddr2);
                list.add(mAddr3);
                list.add(0x00);
                list.add(0x05);
                list.add(check0);
                break;
            case STEP_GET_READY:
                // Same layout as the working-mode query but with command 0xfe; the end reply
                // recognised in PocketAnalyze carries the same command.
                check0 = 0x4d^mAddr0 ^ mAddr1 ^ 0x03;
                check0 = check0 ^ mAddr2 ^ mAddr3 ^ 0xfe;
                list.add(0x4f);
                list.add(0x02);
                list.add(mAddr0);
                list.add(mAddr1);
                list.add(0x03);
                list.add(mAddr2);
                list.add(mAddr3);
                list.add(0xfe);
                list.add(check0);
                break;
        }

        return list;
    }

    //向当前设备发送命令数据
    private void bleSendBtdata(List<Integer> list){
        // Narrows each value to its low byte and sends the result to mBleReceiver. LE sending is
        // used only when LE mode is on and the device is an LE device.
        if(list != null && !list.isEmpty()){
            byte[] bytes = new byte[list.size()];
            for(int i=0;i<bytes.length;i++){
                bytes[i] = (byte) (list.get(i).intValue());
            }
            if(mUseBleBluetooth && mBleReceiver.isLeDevice())
                mBleAdapter.sendLe(mBleReceiver, bytes, bytes.length);
            else
                mBleAdapter.send(mBleReceiver, bytes,bytes.length);
        }
    }

    /**
     * Reports DEVICE_SEARCHING first, then either LOCAL_NO_ADAPTER or a scan in the current mode;
     * onDiscoveryFinished calls this again after switching to classic.
     */
    public void startScan(){
        if (mOnEcgHelperListener != null) {
            mOnEcgHelperListener.onStateResponed(DEVICE_SEARCHING);
        }
        if (mBleAdapter == null) {
            mOnEcgHelperListener.onStateResponed(LOCAL_NO_ADAPTER);
        } else {
            bleScan();
        }
    }

    /**
     * Stops the handshake thread before disconnecting each connected listed device according to
     * its kind. It then unregisters and drops the shared adapter, so later calls that check
     * mBleAdapter do nothing.
     */
    public void onDestroy(){
        devThreadStop();
        if(mBleDevicesList != null){
            for(BluetoothIBridgeDevice device : mBleDevicesList){
                if (device != null && device.isConnected()) {
                    if (mBleAdapter != null) {
                        if (device.isLeDevice()) {
                            mBleAdapter.disconnectLeDevice(device);
                        } else {
                            mBleAdapter.disconnectDevice(device);
                        }
                    }
                }
            }
        }

        if (mBleAdapter != null) {
            mBleAdapter.unregisterDataReceiver(this);
            mBleAdapter.unregisterEventReceiver(this);
            mBleAdapter = null;
        }
    }

    /**
     * Reports the adapter as enabled without checking it.
     */
    public void onStart() {
        if (mOnEcgHelperListener != null) {
            mOnEcgHelperListener.onAdapterEnabled(true);
        }
    }

    /**
     * Starts a connection only when mBleReceiver and the adapter exist and neither a connect
     * attempt nor a found session is in progress. isConnecting stays set until a connect failure,
     * a disconnect or devThreadStart resets it. Classic connects pass 30 as the second argument.
     */
    public void connectBluetooth(BluetoothIBridgeDevice device) {
        if (mBleReceiver != null && mBleAdapter != null) {
            if ((!isConnecting) && (!isHadFinded)) {
                Log.e("onDiscoveryFinished", "开始连接设备");
                isConnecting = true;
                if (mBleAdapter != null) {
                    if (mUseBleBluetooth && device.isLeDevice()) {
                        mBleAdapter.connectLeDevice(device);
                    } else {
                        mBleAdapter.connectDevice(device, 30);
                    }
                }
            }
        }


    }
    //接收数据初始化
    private void RecVariableInit() {
        // Resets the assembler after a complete frame or a bad first byte, so the next byte is
        // read as a new header.
        check = 0;
        recNo = 0;
        dataLength = 0;
        for (int i = 0; i < 512; i++) {
            recPacket[i] = 0;
        }
    }

    /**
     * Reassembles frames one byte at a time across data callbacks. Byte 0 must have high nibble
     * 0x4 or 0x5, and byte 4 sets the frame size to its value plus 6. The final byte must equal
     * the XOR of all earlier bytes for PocketAnalyze to run. Example: length byte 3 gives
     * dataLength 9, so byte 8 is compared with the XOR of bytes 0 to 7, and a mismatch silently
     * drops the frame.
     */
    public void AddRecDatas(byte rec) {
        int value = rec & 0x000000ff;
        if (recNo == 0) {
            // Before byte 4 arrives dataLength is 0, so the last-byte test below cannot match
            // early; a stray header byte just resets and waits.
            if (((rec & 0xf0) == 0x40) || (((rec & 0xf0) == 0x50))) {
                recPacket[recNo++] = value;
            } else {
                RecVariableInit();
                return;
            }
        } else if (recNo == 4) {
            recPacket[recNo++] = value;
            dataLength = value + 6;
        } else if ((dataLength - 1) == recNo) {

            recPacket[recNo++] = value;
            // At this point check holds the XOR of every byte before the last one, because the
            // last byte is compared before being folded in.
            if (check == value) {
                PocketAnalyze(recPacket, dataLength);
            }
            RecVariableInit();
            return;
        } else {
            recPacket[recNo++] = value;
        }
        // Folded in after storing, which is why the checksum byte itself never enters check.
        check ^= value;
        return;
    }

    /**
     * Runs only in simple mode. Inserts a row with the time, the relative path
     * history/e/<time>.avg, heart rate, device id and isup -1, then stores the row id from insert,
     * which is -1 on error. After setId the record goes to HttpTool.httpEcg and FileTool writes
     * mEcgData, whereas the row is built from ecg. The sample lists are cleared last so the file
     * write still sees them.
     */
    public void saveEcgData(EcgData ecg) {
        if (mMeasureMode == MODE_SIMPLE) {
            long time = ecg.getTime();
            String name = time + ".avg";
            String dirPath = "history" + File.separator + "e";
            String path = dirPath + File.separator + name;
            ContentValues values = new ContentValues();
            values.put("time", time);
            values.put("path", path);
            values.put("hr", ecg.getHr());
            values.put("deviceid", ecg.getDeviceid());
            values.put("isup", -1);
            DatabaseHelper helper = new DatabaseHelper(mContext, "telroniaW", 2);
            SQLiteDatabase db = helper.getWritableDatabase();
            ecg.setId((int) db.insert("ecgW", null, values));
            helper.close();
            HttpTool.httpEcg(ecg, mContext);
            //文件存换
            new FileTool().createEcgDatas(mContext, mEcgData);
            //清空数组
            mEcgData.getEcgList().clear();
            Log.e("size大小", "" + templist.size());
            templist.clear();
        }
    }

    /**
     * Removes any queued message with the same code before posting. The Handler was created during
     * construction, so messages run on the looper of the thread that built the controller, not on
     * the data-callback thread.
     */
    private void sendMessage(int msg) {
        mHandler.removeMessages(msg);
        mHandler.sendEmptyMessage(msg);
    }

    /**
     * Stops whichever scan kind matches the current mode; onDeviceFound calls this as soon as a
     * device is accepted.
     */
    public void stopScan() {

        if (mBleAdapter != null) {
            if (mUseBleBluetooth) {
                mBleAdapter.stopLeScan();
            } else {
                mBleAdapter.stopDiscovery();
            }
        }

    }

    /**
     * The dataLength parameter shadows the frame-size field: the loop uses the callback's byte
     * count, while AddRecDatas uses the field.
     */
    @Override
    public void onDataReceived (BluetoothIBridgeDevice device, byte[] data, int dataLength){
        for (int i = 0; i < dataLength; i++) {
            AddRecDatas(data[i]);
        }
    }

    /**
     * Accepts a new device only if its name is one of the listed names, then applies
     * address-prefix rules that depend on which scans have already run. Each accepted device is
     * added and stops scanning, and the list is locked while it is changed.
     */
    @Override
    public void onDeviceFound(BluetoothIBridgeDevice device) {
        if (!deviceExisted(device)) {
            synchronized (mBleDevicesList) {
                String btName = device.getDeviceName();
                Log.e("onDeviceFound", "未配对的蓝牙设备：" + device.getDeviceName());
                if (btName != null) {
                    if (btName.equals("telronia") || btName == "telronia" || btName.equals("TELRONIA") || btName == "TELRONIA"
                            || btName.equals("Telronia") || btName == "Telronia" || btName.equals("yicheng") || btName == "yicheng"
                            || btName.equals("YiCheng") || btName == "YiCheng" || btName.equals("telronia_NIBP") || btName == "telronia_NIBP"
                            || btName.equals("telronia_Spo2") || btName == "telronia_Spo2" || btName.equals("telronia_Scale") || btName == "telronia_Scale"
                            || btName.equals("telronia_Ecg") || btName == "telronia_Ecg") {
                        String mac = device.getDeviceAddress();
                        Log.e("onDiscoveryFinished", "++++++++++++++++++++ " + btName + ":" + mac);
                        // Prefix rules, in order: the first range is dropped while the classic
                        // scan has not run; the second, seen after both scans, forces LE mode; the
                        // third, seen during the LE scan only, forces classic mode; any other
                        // match is added with the mode unchanged.
                        if (mac.substring(0, 8).compareTo("8C:DE:52") == 0 && (!isSPPHadScanned)) {
                            // 经典蓝牙扫描前忽略该地址段的设备
                        } else if ((mac.substring(0, 8).compareTo("C0:15:83") == 0) && isSPPHadScanned && isBleHadScanned) {
                            mUseBleBluetooth = true;
                            mBleDevicesList.add(device);
                            isHadFindDevices = true;
                            stopScan();
                        } else if ((mac.substring(0, 8).compareTo("00:15:83") == 0) && isBleHadScanned && (!isSPPHadScanned)) {
                            mUseBleBluetooth = false;
                            mBleDevicesList.add(device);
                            isHadFindDevices = true;
                            stopScan();
                        } else {
                            mBleDevicesList.add(device);
                            isHadFindDevices = true;
                            stopScan();
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only while no device has been accepted, before the first finish that connects, or
     * before any LE scan. With an empty list in LE mode it switches to classic and scans again;
     * with an empty list in classic mode it reports DEVICE_NOTFOUND; otherwise it connects device
     * 0. Example: an LE scan with no hits falls back to classic, and if that also finds nothing
     * the listener gets DEVICE_NOTFOUND.
     */
    @Override
    public void onDiscoveryFinished() {
        if (!isHadFindDevices || nScanfinished < 1 || !isBleHadScanned) {
            if (isBleHadScanned && (!isSPPHadScanned)) {
                Log.e("onDiscoveryFinished", "++++++++++++++++++++4.0扫描结束");
            }
            if (isSPPHadScanned && isBleHadScanned) {
                Log.e("onDiscoveryFinished", "++++++++++++++++++++2.0扫描结束");
            }
            if (mBleDevicesList.size() == 0 && mUseBleBluetooth) {
                mUseBleBluetooth = false;
                startScan();
            } else if (mBleDevicesList.size() == 0 && (!mUseBleBluetooth)) {
                if (mOnEcgHelperListener != null) {
                    mOnEcgHelperListener.onStateResponed(DEVICE_NOTFOUND);
                }
            } else {
                nScanfinished++;
                mBtReceiverNo = 0;
                int deviceLength = mBleDevicesList.size();
                if (deviceLength > 0) {
                    mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                    connectBluetooth(mBleReceiver);
                }
            }
        }
    }

    /**
     * Restarts the handshake at the broadcast step. After sleeping one second on the callback's
     * thread, it starts the handshake thread and reports CONNECTION_SUCCESS. If any of that
     * throws, it reports CONNECTION_FAIL and disconnects mBleReceiver according to its kind.
     */
    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Log.e("onDeviceConnected", "+++++++++++++++ connect success");
                mStep = STEP_BOCAST_SEARCH;
                threadDelayMs(1000);
                devThreadStart();
                if (mOnEcgHelperListener != null) {
                    mOnEcgHelperListener.onStateResponed(CONNECTION_SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mOnEcgHelperListener != null) {
                    mOnEcgHelperListener.onStateResponed(CONNECTION_FAIL);
                }
                if (mBleReceiver.isConnected()) {
                    if (mBleReceiver.isLeDevice()) {
                        mBleAdapter.disconnectLeDevice(mBleReceiver);
                    } else {
                        mBleAdapter.disconnectDevice(mBleReceiver);
                    }
                }
            }
        }
    }

    /**
     * Clears isConnecting and stops the thread. With more than one listed device it moves
     * mBtReceiverNo to the next entry and connects it. When the list is exhausted or has a single
     * entry, it rescans, after clearing the list, only if isBondConnect is set; otherwise nothing
     * further happens.
     */
    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg){
        isConnecting = false;
        devThreadStop();//线程挂起
        Log.e("onDeviceDisconnected", "+++++++++++++++设备已经断开");
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1){
            int deviceLength = mBleDevicesList.size();
            if (mBleDevicesList.size() > 1 && mBtReceiverNo < mBleDevicesList.size()) {
                Log.e("onDeviceDisconnected", "+++++++++++++++断开之后，开始下一个设备的连接");
                mBtReceiverNo++;
                if (mBtReceiverNo < deviceLength) {
                    mBleReceiver=null;
                    mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                    connectBluetooth(mBleReceiver);
                } else {
                    if (isBondConnect) {
                        isBondConnect = false;
                        if (!mBleDevicesList.isEmpty()) {
                            mBleDevicesList.clear();
                        }
                        bleScan();
                    }
                }
            } else {
                if (isBondConnect) {
                    isBondConnect = false;
                    if (!mBleDevicesList.isEmpty()) {
                        mBleDevicesList.clear();
                    }
                    bleScan();
                }
            }
        }
    }

    /**
     * Walks the list the same way as onDeviceDisconnected, but when neither a next device nor a
     * rescan applies, the listener gets CONNECTION_FAIL. Example: with three devices, a failure at
     * index 2 moves the index to 3, past the end, so CONNECTION_FAIL is reported; a single-device
     * list reports it at once. The trailing log line runs unless a reconnect or rescan returned
     * early.
     */
    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg){
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1){
            Log.e("onDeviceConnectFailed", "设备连接失败");
            isConnecting = false;
            devThreadStop();//线程挂起

            int deviceLength = mBleDevicesList.size();
            if (mBleDevicesList.size() > 1 && mBtReceiverNo < mBleDevicesList.size()) {
                mBtReceiverNo++;
                if (mBtReceiverNo < deviceLength) {
                    mBleReceiver=null;
                    mBleReceiver = mBleDevicesList.get(mBtReceiverNo);
                    Log.e("onDeviceConnectFailed", "开始连接下一个设备");
                    connectBluetooth(mBleReceiver);
                    return;
                }else{
                    if (isBondConnect) {
                        isBondConnect = false;
                        if (!mBleDevicesList.isEmpty()) {
                            mBleDevicesList.clear();
                        }
                        bleScan();
                        Log.e("onDeviceConnectFailed", "开始新的扫描");
                        return;
                    }else{
                        mOnEcgHelperListener.onStateResponed(CONNECTION_FAIL);
                    }
                }
            } else {
                if (isBondConnect) {
                    isBondConnect = false;
                    if (!mBleDevicesList.isEmpty()) {
                        mBleDevicesList.clear();
                    }
                    bleScan();
                    Log.e("onDeviceConnectFailed", "开始新的扫描");
                    return;
                }else{
                    mOnEcgHelperListener.onStateResponed(CONNECTION_FAIL);
                }
            }
        }
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++读操作");
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg){
        Log.v("BluetoothIBridgeAdapter", "+++++++++++++++写操作");
    }

    /**
     * Linear search using equals; a null device counts as not listed.
     */
    private boolean deviceExisted(BluetoothIBridgeDevice device) {
        boolean existed = false;
        if (device != null) {
            for (BluetoothIBridgeDevice dev : mBleDevicesList) {
                if (dev != null && dev.equals(device)) {
                    existed = true;
                    break;
                }
            }
        }
        return existed;
    }

    /**
     * Keeps only devices that are still connected, swapping in a new list object instead of
     * editing the old one in place.
     */
    public void clearDevices() {
        if (mBleDevicesList != null) {
            ArrayList<BluetoothIBridgeDevice> newDevicesList = new ArrayList<BluetoothIBridgeDevice>();
            for (BluetoothIBridgeDevice dev : mBleDevicesList) {
                if (dev != null && dev.isConnected()) {
                    newDevicesList.add(dev);
                }
            }
            if (newDevicesList != null) {
                synchronized (mBleDevicesList) {
                    mBleDevicesList = newDevicesList;
                }
            }
        }
    }

    /**
     * Does nothing once a session has reached the ready step. Each scan kind starts at most once
     * per controller, because its flag is set before the scan starts and nothing in this class
     * clears it, so a repeat call in the same mode is a no-op.
     */
    public void bleScan(){
        if( !isHadFinded){
            Log.e("Blutooth Scan", "++++++++++++++++++++蓝牙扫描");
            if (mUseBleBluetooth) {
                //蓝牙4.0扫描
                if (mBleAdapter != null && !isBleHadScanned) {
                    isBleHadScanned = true;
                    Log.e("onDiscoveryFinished", "++++++++++++++++++++4.0 开始扫描");
                    mBleAdapter.startLeScan();
                }
            } else {
                //2.0扫描
                if (mBleAdapter != null && !isSPPHadScanned) {
                    isSPPHadScanned = true;
                    Log.e("onDiscoveryFinished", "++++++++++++++++++++2.0开始扫描");
                    mBleAdapter.startDisoveryClassic();
                }
            }
        }
    }
    /**
     * Turns MSG_* codes into listener calls on the Handler's thread; MSG_MEASURE_START_CONNECT is
     * accepted and ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_READ_DATA_FAIL:
                    if (mOnEcgHelperListener != null) {
                        mOnEcgHelperListener.onStateResponed(DATA_READ_FAIL);
                    }
                    break;
                case MSG_NO_VALID_DEV:
                    if (mOnEcgHelperListener != null) {
                        mOnEcgHelperListener.onStateResponed(DEVICE_NOTFOUND);
                    }
                    break;
                case MSG_HAVE_NOT_DATA:
                    if (mOnEcgHelperListener != null) {
                        mOnEcgHelperListener.onStateResponed(DATA_HOVE_NOT);
                    }
                    break;
                case MSG_READ_DATA_FINISH:
                    if (mOnEcgHelperListener != null) {
                        mOnEcgHelperListener.onStateResponed(DATA_READ_FINISH);
                    }
                    break;
                case MSG_ECG_STATE_CHANGE:
                    if (mOnEcgHelperListener != null) {
                        // Passes only the upper four bits of the state byte; for example, 0x35
                        // gives 3.
                        mOnEcgHelperListener.onEcgStateChanged(mEcgState >> 4, mEcgData.getHr());
                    }
                    break;
                case MSG_MEASURE_MODE_ERROR:
                    if (mOnEcgHelperListener != null) {
                        mOnEcgHelperListener.onStateResponed(MEASURE_MODE_ERROR);
                    }
                    break;
                case MSG_MEASURE_START_CONNECT:
                    break;
                // A mode byte of 1 disables the view's real-time mode and reports MODE_SIMPLE; any
                // other byte, including 0, enables it and reports MODE_MONITOR.
                case MSG_MEASURE_MODE_RESPONE:
                    if (mOnEcgHelperListener != null) {
                        int mode = MODE_SIMPLE;
                        if (mMeasureMode != MODE_SIMPLE) {
                            mode = MODE_MONITOR;
                            if (mEcgView != null){
                                mEcgView.enableRealMode();
                            }
                        } else {
                            if (mEcgView != null){
                                mEcgView.disableRealMode();
                            }

                        }
                        mOnEcgHelperListener.onModeResponed(mode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives state codes from this class's constants, ECG state with heart rate, and the measure
     * mode. Some calls come through the Handler and some come straight from scan and connection
     * callbacks.
     */
    public interface OnEcgHelperListener{
        public void onAdapterEnabled(boolean adapterEnabled);
        public void onEcgStateChanged(int state, int hr);
        public void onStateResponed(int state);

        public void onModeResponed(int mode);
    }

    //使用多线程数据采集处理设备
    private void threadDelayMs(int timeMS) {
        // Swallows interruption, so devThreadStop wakes a sleeping thread early and the loop then
        // sees the cleared flag instead of exiting by exception.
        try {
            Thread.sleep(timeMS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 进行设备和数据处理
     */
    private void doDeviceAndDataHandle() {
        // Loop of the handshake thread: each pass waits one second and resends the current step's
        // command unless that step's response flag is set. Where mStep is rechecked after the
        // sleep, a reply that advanced the step during the wait suppresses the stale command. The
        // loop ends once devThreadStop clears the flag.
        while(isDeviceFindedThread){
            switch(mStep){
                case STEP_BOCAST_SEARCH:
                    // Clearing this means that after a return to the broadcast step, the ready
                    // command will be sent again later.
                    isRecFEResponed = false;
                    if(isDeviceFindedThread){
                        threadDelayMs(1000);
                        if((mStep == STEP_BOCAST_SEARCH) && isDeviceFindedThread && (!isBroadcastResponed)){
                            bleSendBtdata(getStepDatas(mStep));
                            Log.e("devThread", "发送广播命令");
                        }
                    }
                    break;

                case STEP_WORKING_MODE_GET:
                    if(isDeviceFindedThread){
                        threadDelayMs(1000);
                        if(!isGetWorkingModeResponed && (mStep == STEP_WORKING_MODE_GET) && isDeviceFindedThread){
                            Log.e("devThread", "发送工作模式查询命令");
                            bleSendBtdata(getStepDatas(mStep));
                        }
                    }
                    break;

                case STEP_DATA_FIND:
                    Log.e("devThread", "发送数据查询命令");
                    if(isDeviceFindedThread){
                        threadDelayMs(1000);
                        if(!isDataFindResponed  && isDeviceFindedThread){
                            bleSendBtdata(getStepDatas(mStep));
                        }
                    }
                    break;

                case STEP_GET_READY:
                    // Once streaming packets set isRecFEResponed, this case sends nothing.
                    if(!isRecFEResponed){
                        Log.e("devThread", "发送FE命令");
                        if(isDeviceFindedThread && (mStep == STEP_GET_READY)){
                            threadDelayMs(1000);
                            if((mStep == STEP_GET_READY) && isDeviceFindedThread && (!isRecFEResponed)){
                                bleSendBtdata(getStepDatas(mStep));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles one checked frame according to mStep, on the adapter's data-callback thread. Frame
     * layout used here: byte 1 is the device type, bytes 2, 3, 5 and 6 the address, byte 4 the
     * length, byte 7 the command, and the payload starts at byte 8. Any exception, such as an
     * index past a short frame, is caught and printed, so it does not reach the adapter callback.
     */
    public void PocketAnalyze(int[] array,int length){
        //设置数据接收标志位
        try {
            switch (mStep) {
                case STEP_BOCAST_SEARCH://处理搜索数据包
                    //搜索设备
                    if ((array[0] & 0xf0) == 0x40 || (array[0] & 0xf0) == 0x50) {
                        //获取未知始端数据
                        mAddr0 = array[2];
                        // After masking, each byte is 0 to 255, so the id packs them big-endian:
                        // 0x12, 0x34, 0x56, 0x78 give 0x12345678, and a first byte of 0x80 or more
                        // makes the int negative.
                        mAddr1 = array[3];
                        mAddr2 = array[5];
                        mAddr3 = array[6];
                        //获取设备ID
                        mDeviceId = (mAddr0 << 0x18) | (mAddr1 << 0x10) | (mAddr2 << 0x08) | (mAddr3);

                        //设备类型,确保当前设备为心电设备
                        if (array[1] == 2) {
                            // Type byte 2 marks an ECG device; if the constructor's usingType
                            // rejects it, the step stays put and the broadcast keeps repeating.
                            mDevType = DEV_TYPE_ECG;
                            if ((mDevType == mMainUsingType) || (mMainUsingType == USING_TYPE_FULL)) {
                                mStep = STEP_WORKING_MODE_GET;
                                Log.e("DataHandle", "收到广播搜索回包，为心电设备");
                            }
                        } else {
                            // Any other type stops the thread, rewinds the step and disconnects
                            // after a one-second sleep taken on the data-callback thread.
                            Log.e("DataHandle", "不是心电设备，需要断开蓝牙连接，并准备退出设备握手线程");
                            devThreadStop();//线程挂起
                            mStep = STEP_BOCAST_SEARCH;
                            threadDelayMs(1000);
                            if (mBleReceiver.isConnected()) {
                                if (mBleReceiver.isLeDevice()) {
                                    mBleAdapter.disconnectLeDevice(mBleReceiver);
                                } else {
                                    mBleAdapter.disconnectDevice(mBleReceiver);
                                }
                            }
                        }
                    }
                    break;

                case STEP_WORKING_MODE_GET://确认设备的工作模式：监护模式或简易模式
                    // The mode is taken only from a reply with length 4 and command 0xfc;
                    // otherwise the previous mode is reported again. The step moves to ready
                    // either way, because mDevType must be ECG to reach this step.
                    if ((array[7] == 0xfc) && (array[4] == 0x04)) {
                        mMeasureMode = array[8];
                    }
                    sendMessage(MSG_MEASURE_MODE_RESPONE);
                    if (mDevType == DEV_TYPE_ECG) {
                        mStep = STEP_GET_READY;
                    }
                    break;

                case STEP_DATA_FIND://判断是否有数据采集
                    // Byte 9 is the count. Zero reports DATA_HOVE_NOT and keeps the step, so the
                    // handshake thread resends the query.
                    int count = array[9];
                    if (count == 0x00) {
                        sendMessage(MSG_HAVE_NOT_DATA);
                    } else {
                        mStep = STEP_GET_READY;
                    }
                    break;

                case STEP_GET_READY://确认设备状态
                    // Any reply at this step marks the session as found, which blocks new scans
                    // and connections until the next devThreadStart.
                    isHadFinded = true;
                    // Length 3 with command 0xfe is the end reply: it disconnects, stops the
                    // thread, saves and reports DATA_READ_FINISH, in that order. Anything else is
                    // treated as a streaming packet.
                    if (0x03 == array[4]) {
                        if (0xfe == array[7]) {
                            if (mBleReceiver.isConnected()) {
                                mBleAdapter.disconnectDevice(mBleReceiver);
                            }
                            endOfHandlingDeviceData();
                            saveEcgData(mEcgData);
                            sendMessage(MSG_READ_DATA_FINISH);
                        }

                    } else {
                        isRecFEResponed = true;
                        int stateIndex = 8;
                        int hrIndex = 9;
                        // Byte 8 picks the layout: 0 puts state and heart rate at bytes 8 and 9
                        // with samples from byte 10; 1 shifts them to bytes 9 and 10 with samples
                        // from byte 11.
                        if (array[8] == 0) {  //E100
                            mDevModel = 1;
                            stateIndex = 8;
                            hrIndex = 9;
                        }
                        if (0x01 == array[8]) {  //E150
                            mDevModel = 2;
                            stateIndex = 9;
                            hrIndex = 10;
                        }
                        if (mEcgView != null){

                            int eState = array[stateIndex];
                            int eHr = array[hrIndex];
                            // Only a change in state or heart rate posts MSG_ECG_STATE_CHANGE.
                            if (eState != mEcgState || eHr != mEcgData.getHr()) {
                                mEcgState = eState;
                                mEcgData.setHr(eHr);
                                sendMessage(MSG_ECG_STATE_CHANGE);
                            }
                            if (mDevModel == 2) {
                                // The sample count is the length byte minus 6, and each sample is
                                // inverted around 128. Example: length 0x20 gives 26 samples at
                                // bytes 11 to 36, just before the checksum at byte 37.
                                int ecgLength = array[4] - 6;
                                int[] filterBuf = new int[ecgLength];
                                for (int i = 0; i < ecgLength; i++) {
                                    filterBuf[i] = (128 - array[i + 11]);
                                }
                                //滤波
                                int[] fbuf = mAnalysis.EcgFilterMain(filterBuf, ecgLength);
                                Log.e("filgerbuf", "=====" + filterBuf + "---" + ecgLength);
                                // The first filtered sample is passed with true, then every
                                // sample, including the first again, is passed with false.
                                mEcgView.setEcgData(true, fbuf[0]);
                                for (int i = 0; i < (ecgLength); i++) {
                                    templist.add(fbuf[i]);
                                    mEcgView.setEcgData(false, fbuf[i]);
                                }
                                // Monitor mode keeps no history: the samples are drawn, but the
                                // list is emptied on every packet.
                                if (mMeasureMode != MODE_SIMPLE) {
                                    templist.clear();
                                }
                                mEcgData.setEcgList(templist);
                                Log.e("size大小1", "" + templist.size());
                            } else if (mDevModel == 1) { //E100
                                // The sample count is the length minus 5, taken from byte 10
                                // onward with 128 subtracted; length 0x20 gives 27 samples at
                                // bytes 10 to 36.
                                int ecgLength = array[4] - 5;
                                int[] filterBuf = new int[ecgLength];
                                for (int i = 0; i < ecgLength; i++) {
                                    filterBuf[i] = array[i + 10] - 128;
                                }
                                //滤波
                                int[] fbuf = mAnalysis.EcgFilterMain(filterBuf, ecgLength);
                                mEcgView.setEcgData(true, fbuf[0]);
                                for (int i = 0; i < (ecgLength); i++) {
                                    templist.add(fbuf[i]);
                                    mEcgView.setEcgData(false, fbuf[i]);
                                }
                                if (mMeasureMode != MODE_SIMPLE) {
                                    templist.clear();
                                }
                                mEcgData.setEcgList(templist);
                            } else if ((array[4] == 0xcd) &&
                                    (array[1] == 0x02) &&
                                    (array[7] == 0x02) &&
                                    mMeasureMode == 0) {
                                // Reached only when no model was ever set, the mode byte is 0 and
                                // the frame has length 0xcd. That gives 0xcd - 5 = 200 raw samples
                                // at bytes 10 to 209, which are drawn unfiltered and not stored.
                                int ecgLength = array[4] - 5;
                                int[] filterBuf = new int[ecgLength];
                                for (int i = 0; i < ecgLength; i++) {
                                    filterBuf[i] = array[i + 10] - 128;
                                }
                                mEcgView.setEcgData(true, filterBuf[0]);
                                for (int i = 0; i < ecgLength; i++) {
                                    mEcgView.setEcgData(false, filterBuf[i]);
                                }
                            }
                        }
                        // Metadata is refreshed on every streaming packet, so the saved time is
                        // that of the last packet, not the first.
                        mEcgData.setDeviceid(mDeviceId);
                        mEcgData.setTime(System.currentTimeMillis());
                        mEcgData.setIsup(-1);
                    }
                    break;



            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Disconnects mBleReceiver according to its kind if it is still connected, then stops the
     * handshake thread.
     */
    public void endOfHandlingDeviceData(){
        if (mBleReceiver.isConnected()) {
            if (mBleReceiver.isLeDevice()) {
                mBleAdapter.disconnectLeDevice(mBleReceiver);
            } else {
                mBleAdapter.disconnectDevice(mBleReceiver);
            }
        }
        devThreadStop();
    }
    /**
     * Clears the connecting and found flags so a new session can proceed, and creates a thread
     * only when none is held. Because devThreadStop nulls the reference, each start after a stop
     * gets a fresh thread.
     */
    public void devThreadStart(){
        isConnecting = false;
        isHadFinded = false;
        isDeviceFindedThread = true;
        Log.e("DeviceHandleThread", "启动线程");

        if(mDeviceThread == null){
            mDeviceThread = new DeviceHandleThread();
            mDeviceThread.start();
        }
    }

    /**
     * Clears the loop flag before interrupting, so the woken thread exits instead of sending.
     */
    public void devThreadStop(){
        if(mDeviceThread != null){
            isDeviceFindedThread = false;
            mDeviceThread.interrupt();
            mDeviceThread = null;
        }
    }

    /**
     * Runs the handshake loop once; a new instance is needed after each stop because a Java thread
     * cannot be restarted.
     */
    class DeviceHandleThread extends Thread {
        @Override
        public void run() {
            doDeviceAndDataHandle();
        }

    }
}
