/*
 * Shows an ECG either from a stored file or live from a Bluetooth device, and lets the user
 * compare it or share it as an image. The page is set up by setDataType and setFilterObj.
 * onAttachedToWindow then picks a controller by Android version and starts a timeout, and
 * onAnimationEnd either loads the file or starts the controller, once. Controller callbacks update
 * dialogs, the title and the state and heart-rate readouts, and a finished read can hand the
 * stored card number to SocketControl. Server replies reach onResult and become Handler messages
 * that show alerts, while the wake lock is taken in onResume and released in onPause and
 * onDestroy.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valdarex.android.control.FileManager;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.BluetoothSPP;
import com.telronia.android.ecghandle.ByteArrayUtil;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EDataFile;
import com.telronia.android.ecghandle.EcgController;
import com.telronia.android.ecghandle.EcgView;
import com.telronia.android.json.obj.YCLoginObj;
import com.telronia.android.net.HttpGetResult;
import com.telronia.android.socket.SocketControl;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙读取心电图表界面
 *
 */
@SuppressLint("NewApi")
public class ReadPage extends BasePage implements View.OnClickListener, SocketControl.OnHelperListener,
	EcgController.OnEcgHelperListener, HttpGetResult.YCListener, BluetoothSPP.OnEcgSPPHelperListener{

	private Context mContext;
	private ActivityInterface mAif;
	private TextView tv_ecg_state;
	private TextView tv_ecg_hr;
	/**
	 * Passed only to EcgController; BluetoothSPP is built without it.
	 */
	private BluetoothIBridgeAdapter mAdapter = null;
	private TextView tv_title;
	private boolean isBlueToothOpened;
	/**判断安卓os版本*/
	private int version = Build.VERSION.SDK_INT;
	/**显示类型，1：监护，2：显示静态数据*/
	private int mDataType = 0;
	/**
	 * Guards onAnimationEnd so the file load or controller start happens only on the first
	 * animation end.
	 */
	private boolean isFinishedInit = false;
	private EDataFile mDataFile;
	/**
	 * Last ECG state and heart rate, filled from the file, from setFilterObj or from
	 * onEcgStateChanged; the share button prints both into the image.
	 */
	private int mState = 0;
	private int mHr = 0;
	private String mEcgFilePath;
	/**非4.3以上用的处理类*/
	private BluetoothSPP mBluetoothSPP;
	/** wake lock. */
	private PowerManager.WakeLock mWakeLock;
	/**4.3及以上用的处理类*/
	private EcgController mEcgController;
	/**本界面心电图View*/
	private EcgView mEcgView;
	
	/**方式类型*/
	private boolean isBackLocked;
	
	private SocketControl sockettool;
	
	Message message =null;
	
	/**
	 * Written by getStatusJson and read right after it in onResult; it keeps the previous value
	 * when a reply has no errorCode.
	 */
	String errorCode="";
	
	/**
	 * Connection timeout of 180000 ms (180 s). Its onFinish closes the activity unless a
	 * connection success, a static file load or the OK button cancels it first.
	 */
	private TimeCount time;
	
	@SuppressLint("NewApi")
	public ReadPage(Context context, View rootView, ActivityInterface aif, BasePage returnPage,BluetoothIBridgeAdapter adpter) {
		super(context, rootView, aif, returnPage);
		
			mContext = context;

			mAif = aif;
			mAdapter = adpter;
			mDataFile = new EDataFile();
				
		View titleView = super.getTitleView(getMyViewPosition());
		View back = titleView.findViewById(R.id.btn_back);
		back.setOnClickListener(this);
		tv_title = (TextView) titleView.findViewById(R.id.tv_title);
		
		View btn_contrast = rootView.findViewById(R.id.btn_contrast);
		btn_contrast.setOnClickListener(this);
		View btn_send = rootView.findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		tv_ecg_state = (TextView) rootView.findViewById(R.id.tv_ecg_state);
		tv_ecg_hr = (TextView) rootView.findViewById(R.id.tv_ecg_hr_read);
		mEcgView = (EcgView) rootView.findViewById(R.id.ecg_view);
		
		// Created here but started only in onAttachedToWindow, and only for live data.
		time = new TimeCount(180000, Configs.COUNTDOWN_UNIT);
	}

	/**
	 * 设置显示类型
	 * @param type 1：监护，2：显示静态数据
	 */
	@Override
	public void setDataType(int type){
		this.mDataType = type;
	}

	/**
	 * 设置心电图文件地址和心率
	 * @param flag
	 * @param obj
	 */
	@Override
	public void setFilterObj(int flag,FilterObj obj) {
		if(obj!=null){
			// The tag is a path relative to the app files directory, joined with getFilesDir in
			// onAnimationEnd and for the contrast button; the flag is used as the heart rate shown
			// with that file.
			mEcgFilePath = (String) obj.getTag();
			mHr = obj.getFlag();
		}
	}
	
	@Override
	public void onAttachedToWindow(int flag,int enterPosition) {
		
		if(mDataType==Configs.DATA_TYPE_STATIC){//表示显示静态数据
			tv_title.setText(R.string.title_static_ecg);
		}else{
			if(mDataType==Configs.DATA_TYPE_MONITOR){//表示监护
				tv_title.setText(R.string.title_monitor);
			}
			// SDK 18 (Android 4.3) and above use EcgController; older versions use BluetoothSPP.
			// Every later branch on the same version test must match this one, since only one of the two
			// objects is ever created.
			if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
				mEcgController = new EcgController(mContext,this, mAdapter, EcgController.USING_TYPE_ECG);
				mEcgController.setEcgView(mEcgView);
				time.start();				
			}else{
				mBluetoothSPP=new BluetoothSPP(mContext,this);
				mBluetoothSPP.setEcgView(mEcgView);
				time.start();	
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation,int fromFlag) {
		if(!isFinishedInit){
			isFinishedInit = true;
			if(mDataType==Configs.DATA_TYPE_STATIC){//表示显示静态数据
				if(!TextUtils.isEmpty(this.mEcgFilePath)){
					time.cancel();
					// Example: the tag "history/e/12345.avg" is read from <files
					// dir>/history/e/12345.avg. If readEcg fails, nothing is drawn and the
					// readouts keep their earlier text.
					String strFilePath = mContext.getFilesDir()+File.separator+this.mEcgFilePath;
					if(mDataFile.readEcg(strFilePath)){
						mState = mDataFile.getState();
						tv_ecg_state.setText(Configs.formatEcgState(mState,mContext));
						// This heart rate is the one passed through setFilterObj, not a value read
						// from the file.
						tv_ecg_hr.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + 
								" %d", mHr));
						mEcgView.showEcgFileDatas(mDataFile.getDatas());
					}
				}
			}else{
				if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
					if(mEcgController!=null){
						mEcgController.onStart();
					}
				}else{
					if(mBluetoothSPP!=null){
						mBluetoothSPP.onStart();
					}
				}
			}
		}
	}

	@Override
	public void onDetachedFromWindow(int flag) {
		
	}

	@Override
	public int getMyViewPosition() {
		
		return Configs.VIEW_POSITION_READ;
		
	}
	
	
	@Override
	public void onResume() {
		// A new wake lock is made on each resume. SCREEN_BRIGHT keeps the screen lit during
		// reading, and ON_AFTER_RELEASE lets it stay on briefly after release.
		PowerManager pMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ON_AFTER_RELEASE, "My Lock");
		mWakeLock.acquire();
	}

	@Override
	public void onPause(int flag) {
		
		super.onPause(flag);
		closePower();
	}
	 

	/**
	 * 释放唤醒锁
	 */
	 public void closePower(){
		 // The isHeld check lets onPause and onDestroy both call this without releasing the lock
		 // twice.
		 if (mWakeLock != null && mWakeLock.isHeld()) {
			 mWakeLock.release(); 
			 }  
	 }
	@Override
	public void onDestroy() {
		closePower();
		if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
			if(mEcgController!=null){
				mEcgController.onDestroy();
			}
		}else{
			if(mBluetoothSPP!=null){
				mBluetoothSPP.onDestroy();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId)
		{
		case R.id.btn_ok:
			// The OK button serves two dialogs. Before Bluetooth is on, it asks the system to
			// enable it, using request code 1, which onActivityResult handles; after that, it
			// stops scanning and leaves the page.
			if(!isBlueToothOpened){
				hideDialog();
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				mAif.startActivityForResult(enableIntent, 1);	
			}else{
				if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
					if(mEcgController!=null){
						mEcgController.stopScan();
					}
					hideDialog();
					mAif.finish();
					time.cancel();
				}else{
					if (mBluetoothSPP!=null){
						mBluetoothSPP.stopScan();
					}
					hideDialog();
					mAif.finish();
					time.cancel();
				}
			}
			break;
		case R.id.btn_cancel:
			hideDialog();
			mAif.finish();
			break;
		case R.id.btn_contrast://显示心电图对比图
			// Stays null when no file could be read, which leads to the no-data alert below.
			byte[] ecgBytes = null;
			if(mDataType==Configs.DATA_TYPE_STATIC){//表示当前显示静态数据
				String strFilePath = mContext.getFilesDir()+File.separator+this.mEcgFilePath;
				if(mDataFile.readEcg(strFilePath)){
					ArrayList<Integer> ecglist = mDataFile.getDatas();
					int esize = ecglist.size();
					Log.e("", "HistoryPage 数据大小：" + esize);
					ecgBytes = new byte[esize];
					for(int i = 0; i < esize; i++){
						// Each sample keeps only its low 8 bits: 300 & 0xFF gives 44, and 255 is
						// stored as the byte -1.
						ecgBytes[i] = (byte) (ecglist.get(i) & 0xFF);
					}
				}
			}else{//表示当前为实时心电图数据
					// Live mode has no file path yet, so the newest record time in table ecgW
					// names the file to read.
					DatabaseHelper ecgHelper = new DatabaseHelper(mContext, 
							"telroniaW", 2);
					SQLiteDatabase ecgsqliteDatabase = ecgHelper.getReadableDatabase();
					Cursor ecgcursor = ecgsqliteDatabase.query("ecgW", 
						new String[]{"id","time","hr","deviceid","isup"}, null, null, null, null, null);
					if(ecgcursor!=null && ecgcursor.getCount()!=0){
						// The query has no ORDER BY, and the last row it returns is the one used.
						ecgcursor.moveToLast();
						long recordTime = ecgcursor.getLong(ecgcursor.getColumnIndex("time"));
						// Example: time 12345 gives history/e/12345.avg under the files directory.
						// The path is also kept in mEcgFilePath so the selection page receives it.
						this.mEcgFilePath = "history" + File.separator + "e" + File.separator + recordTime + ".avg";
						String filepath=mContext.getFilesDir() + File.separator +this.mEcgFilePath;//图表文件存放地址
						if(mDataFile.readEcg(filepath)){//读取数据
							ArrayList<Integer> ecglist = mDataFile.getDatas();
							int esize = ecglist.size();
							Log.e("", "ReadPage 数据大小：" + esize);
							ecgBytes = new byte[esize];
							for(int i = 0; i < esize; i++){
								ecgBytes[i] = (byte) (ecglist.get(i) & 0xFF);
							}
						}
					}	
					ecgcursor.close();
					ecgHelper.close();
			}
			
			if(ecgBytes != null){
				// The bytes are written to a temporary file first. The temp path is only checked
				// for emptiness, and the select page gets the ECG path as its tag.
				if(!FileManager.saveTempToAppPath(mContext, ecgBytes)){
					mAif.showAlert(R.string.toast_create_contrast_fail);
					break;
				}
				String appPath = FileManager.getTempAppPath(mContext);
				if(TextUtils.isEmpty(appPath)){
					mAif.showAlert(R.string.toast_create_contrast_fail);
					break;	
				}
				FilterObj filterObj = new FilterObj();
				filterObj.setTag(this.mEcgFilePath);
				showPage(Configs.VIEW_POSITION_SELECT,filterObj);	
			}else{
				mAif.showAlert(R.string.toast_nodata_contrast);
			}
			break;
			
		case R.id.btn_send://将生成的图表分享到其它第三方平台
			// The text offset in pixels comes from dimension resources. The 18 sp size goes
			// through sp2px so the text follows the user's font scale.
			int x = mContext.getResources().getDimensionPixelSize(R.dimen.text_draw_offsetX);
			int y = mContext.getResources().getDimensionPixelSize(R.dimen.text_draw_offsetY);
			Paint paint = new Paint();
			paint.setColor(0xFFFF00FF);
			paint.setTextSize(sp2px(18));
			paint.setAntiAlias(true);
			paint.setDither(true);
			String text = mContext.getResources().getString(R.string.label_ecg_hr) + 
					mHr + " " + Configs.formatEcgState(mState, mContext);
			// A null bitmap is treated as nothing to share.
			Bitmap ecgBitmap = mEcgView.createBitmap(text, new Point(x, y), paint, null);
			if(ecgBitmap==null){
				mAif.showAlert(R.string.toast_nodata_send);
				break;
			}
			// One fixed file name is reused, so an earlier share image is deleted before the new
			// one is written.
			String filePath = Configs.getProPath() + File.separator + "picName" + ".jpg";
				
			File shareFile = new File(filePath);
			if(shareFile.exists() && shareFile.isFile()){
				shareFile.delete();
			}
			// If saving fails, the bitmap is recycled and the button does nothing more; on success
			// the bitmap is not recycled here.
			if(!Tools.saveBitmapToFile(ecgBitmap, filePath)){
				ecgBitmap.recycle();
				break;
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			StringBuffer strEmailBody = new StringBuffer();
			File file = new File(filePath);
			strEmailBody.append(this.mContext.getString(R.string.lable_intent_share_str) + "\n");
			intent.putExtra(Intent.EXTRA_SUBJECT, this.mContext.getString(R.string.lable_intent_share_name));
			intent.putExtra(Intent.EXTRA_TEXT, strEmailBody.toString());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("*/*");  
			this.mContext.startActivity(Intent.createChooser(intent, 
					this.mContext.getString(R.string.lable_intent_share)));
			break;
			
		case R.id.btn_back:
		mAif.finish();
		break;
		default:
			break;
		}
	}

	/**
	 * 单位转换
	 */
	private float sp2px(float sp){
		// Example: 18 sp with a scaledDensity of 2.0 gives 36 px.
		DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metric);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the enable-Bluetooth intents from onClick and onAdapterEnabled; a
		// refusal hides the dialog and closes the page.
		if(requestCode==1){
			if(resultCode==Activity.RESULT_OK){
				isBlueToothOpened = true;
				if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
					if(mEcgController!=null){
						mEcgController.startScan();
					}
				}else{
					if(mBluetoothSPP!=null){
						mBluetoothSPP.startScan();
					}
				}
				
			}else{
				hideDialog();
				mAif.finish();
			}
		}
	}

	@Override
	public void onAdapterEnabled(boolean state) {
		// There is no null check here, so this relies on onAttachedToWindow having created the
		// controller for this version.
		if(state){
			isBlueToothOpened = true;
			if(version>Build.VERSION_CODES.JELLY_BEAN_MR1){
				mEcgController.startScan();
			}else{
				mBluetoothSPP.startScan();
			}
		}else{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			mAif.startActivityForResult(enableIntent, 1);
		}
	}
	
	@Override
	public void onSocketStateResponed(int state) {

		
	}

	// 判断网络连接状态
		private boolean isNetConnected() {

			ConnectivityManager connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Returns true at the first network that reports connected, and false when the service
			// or the list is absent.
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo ni : info)
						if (ni.isConnected()) {
							return true;
						}
				}
			}
			return false;
		}
		
	@Override
	public void onStateResponed(int state) {
		
		int messageId;
		int buttonId = R.string.button_ok;
		switch (state) {
		
		//蓝牙连接
		case EcgController.DEVICE_SEARCHING:
			messageId = R.string.label_connecting_bluetooth;
			buttonId = R.string.button_cancel;
			showDialog(R.string.label_alert, messageId, buttonId, -1, this);
			break;
		//未找到设备
		case EcgController.DEVICE_NOTFOUND:
			messageId = R.string.label_device_notfind;
			showDialog(R.string.label_alert,messageId,buttonId, -1, this);
			// A second, 5000 ms TimeCount closes the activity five seconds after the not-found
			// dialog, separately from the 180 s timeout.
			TimeCount timeout = new TimeCount(5000, Configs.COUNTDOWN_UNIT);
			timeout.start();
			break;
		//连接成功
		case EcgController.CONNECTION_SUCCESS:
			// Cancelling here stops the 180 s timeout from closing the page once a device is
			// connected.
			time.cancel();
			if(mDataType==Configs.DATA_TYPE_SIMPLE){
				// For the simple type, the accepting dialog is shown and hidden at once, so both
				// branches end with no dialog.
				showDialog(R.string.label_alert,R.string.label_accepting,R.string.button_cancel, -1, this);
				hideDialog();
			}else{
				hideDialog();
			}
			break;
		//连接失败
		case EcgController.CONNECTION_FAIL:
			messageId = R.string.label_connect_fail;
			showDialog(R.string.label_alert, messageId, buttonId, -1, this);
			break;
			
		case EcgController.DATA_READ_FAIL:
			messageId = R.string.label_read_fail;
			showDialog(R.string.label_alert, messageId, buttonId, -1, this);
			break;
			
		case EcgController.DATA_HOVE_NOT:
			messageId = R.string.label_have_not;
			showDialog(R.string.label_alert, messageId, buttonId, -1, this);
			break;

		case EcgController.MEASURE_MODE_ERROR:
			messageId = R.string.label_read_mode;
			// The simple type gets the monitor-mode text; every other type gets the read-mode
			// text.
			if(mDataType==Configs.DATA_TYPE_SIMPLE){
				messageId = R.string.label_monitor_mode;
			}
			showDialog(R.string.label_alert, messageId, buttonId, -1, this);
			break;
		
		case EcgController.DATA_READ_FINISH:
			// Monitor pages keep streaming, so only reads on other types close the dialog, clear
			// the back lock and pass on the card number.
			if(mDataType!=Configs.DATA_TYPE_MONITOR){
				hideDialog();
				
				//重置模式标记
				if(isBackLocked){
					isBackLocked = false;
				}
				
				//网络已连接
				if (isNetConnected()) {
					
					//读取卡号并交给SocketControl
		        	DatabaseHelper dbHelper = 
		    				new DatabaseHelper(mContext,"telroniaW",2);
		    		SQLiteDatabase db = dbHelper.getReadableDatabase();	   		
		    		// Only the row with id 1 is read. If that row is missing, no SocketControl is
		    		// created.
		    		Cursor cursor = db.query("iccard", 
		    				new String[]{"id","card","birthday","weight","name","gender","pswd","crowd","tall","iccardactived"}, 
		    				"id=?", new String[]{"1"},
		    				null, null, null);
		    		if(cursor.moveToNext()){
		    			String devNo = cursor.getString(cursor.getColumnIndex("card"));
		    			sockettool = new SocketControl(mContext, this);
						sockettool.Set(devNo);
		    		}
		    		cursor.close();
		    		dbHelper.close();			
				}
			}
			break;
		default:
			break;
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// 模式改变,监护模式不可返回
		if (isBackLocked) {
			// Returns true while the back lock is set; otherwise the result follows whether a
			// dialog is showing.
			return isBackLocked;
		}
		
		return isDialogShow();
	}

	
	/**
	 * 模式返回
	 */
	@Override
	public void onModeResponed(int mode) {

		// The simple mode sets the back-key lock. In addition, the simple type switches to monitor
		// when the mode is not simple, and monitor switches to the simple type when it is not monitor.
		if (mode == EcgController.MODE_SIMPLE) {
			isBackLocked = true;
		}
		if(mDataType==Configs.DATA_TYPE_SIMPLE){
			if(mode!=EcgController.MODE_SIMPLE){
				this.setDataType(Configs.DATA_TYPE_MONITOR);
				tv_title.setText(R.string.title_monitor);
				hideDialog();
			}
		}
		else if(mDataType==Configs.DATA_TYPE_MONITOR){
			if(mode!=EcgController.MODE_MONITOR){
				this.setDataType(Configs.DATA_TYPE_SIMPLE);
				tv_title.setText(R.string.title_static_ecg);
			}
		}
	
	}
	
	@Override
	public void onEcgStateChanged(int state,int hr) {
		mState = state;
		mHr = hr;
		
		String strState;
		// A nonzero state is wrapped in a red font tag and rendered through Html.fromHtml; state 0
		// keeps the default color.
		if(mState != 0){
			strState = "<font color=#FF0000>" + Configs.formatEcgState(state,mContext)+"</font>";
		}else{
			strState = Configs.formatEcgState(state,mContext);
		}
		tv_ecg_state.setText(Html.fromHtml(strState));
		
		String hrstr;
		// Rates of 30 or below show dashes: 30 gives dashes, and 31 gives " 31".
		if(hr<=30){
			hrstr = mContext.getResources().getString(R.string.label_ecg_hr) + " \u2014\u2014\u2014";
		}else{
			hrstr = mContext.getResources().getString(R.string.label_ecg_hr) + 
					String.format(" %d", hr);
		}
		tv_ecg_hr.setText(hrstr);
	}

	@Override
	public void onResult(Object obj, int reqWhat, int resultState) {
		// The progress dialog is hidden for every reply, including request codes not handled
		// below.
		mAif.hideProgressDialog();
		switch(reqWhat){
		case Configs.REQUEST_CODE_LOGIN:
			// Any HTTP status other than 200 posts message 3, the network-error alert, without
			// parsing the body.
			if(resultState != HttpURLConnection.HTTP_OK){
				mHandler.sendEmptyMessage(3);
			} else{
				String data = (String) obj;
				
				YCLoginObj ycobj = Tools.getLoginJson(data);
				
				// The session id is stored before status is checked, so it is saved even when
				// login reports failure.
				Tools.setLoginSessionId(mContext, ycobj.getSessionId());
				
				boolean status = ycobj.isStatus();
				
				message = Message.obtain();
				message.what=13;
				if(status){
					mHandler.sendMessage(message);
				}else{
					mHandler.sendEmptyMessage(2);
				}
			}
			
			break;
		
		case Configs.REQUEST_CODE_UPLOAD:
			message = Message.obtain();
			// getStatusJson also fills errorCode, so it has to run before errorCode is compared.
			boolean status = getStatusJson(obj.toString());
			
			if(status){
				mHandler.sendEmptyMessage(0);
			}else{
				// The code parsed from the JSON is compared by its value.
				if("10005".equals(errorCode)){
					// The handler has no case for 4, so this reply shows no alert.
					mHandler.sendEmptyMessage(4);
				}else{
					mHandler.sendEmptyMessage(1);
				}
			}
			
			break;
		}
	}
	/**
	 * 获取服务器返回的状态值
	 * @param response
	 * @return
	 */
	private boolean getStatusJson(String response) {
		boolean flag = false;
		JSONObject json;
		try {
			// If "status" is missing, the exception leaves flag false. If only "errorCode" is
			// missing, flag keeps the parsed status and errorCode keeps its old value.
			json = new JSONObject(response);
			flag = json.getBoolean("status");
			errorCode = json.getString("errorCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * handler处理
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);		
			switch(msg.what)
			{
			case 0://心电图上传成功
				mAif.showAlert(R.string.toast_upload);
		        
				break;
			case 1://心电图上传失败
				mAif.showAlert(R.string.toast_upload_err);
		        
				break;
				
			case 2://登录失败
				mAif.showAlert(R.string.toast_login_err);	        
				break;
				
			case 3://网络错误
				mAif.showAlert(R.string.toast_net_error);	        
				break;
				
			case 13://登录成功
				Tools.getLoginSessionId(mContext);
				
				break;
			}
		}
	};
	
	
	
	
	/**
	 * 读取心电数据文件
	 * @param filepath 文件路径
	 * @return 数据列表，读取失败时为null
	 */
	private  ArrayList<Integer> readEcgFile(String filepath){
		// Expected layout: two 0x55 bytes, a type byte (0 is rejected), a 4-byte sample count, an
		// 8-byte time and four version bytes, which makes 19 header bytes, followed by one byte
		// per sample.
		File file = new File(filepath);
		FileInputStream inputStream = null;
		
		try{
			inputStream = new FileInputStream(file);
			byte[] tmp2Bytes = new byte[2];
			byte[] tmp4Bytes = new byte[4];
			byte[] tmp8Bytes = new byte[8];
			int tmp = 0;
	
			inputStream.read(tmp2Bytes);
			if(tmp2Bytes[0] != 0x55 || tmp2Bytes[1] != 0x55){
				return null;
			}
			tmp = inputStream.read();
			if(tmp == 0){//类型为0时不读取
				return null;
			}
			//有效数据个数
			inputStream.read(tmp4Bytes);
			int sampleCount = ByteArrayUtil.byte2Int(tmp4Bytes);
			inputStream.read(tmp8Bytes);
			@SuppressWarnings("unused")
			long rTime = ByteArrayUtil.toLong(tmp8Bytes);
			//版本号: xx.xx.xx.xx
			StringBuffer versionSb = new StringBuffer();
			tmp = inputStream.read();
			versionSb.append(tmp+".");
			
			tmp = inputStream.read();
			versionSb.append(tmp+".");
			
			tmp = inputStream.read();
			versionSb.append(tmp+".");
			
			tmp = inputStream.read();
			versionSb.append(tmp);
			
			if("1.0.0.0".equals(versionSb.toString())){//目前仅仅支持版本号为1.0.0.0的数据格式
				ArrayList<Integer> datas = new ArrayList<Integer>();
				for(int i = 0; i < sampleCount; i++){
					// Each sample is one unsigned byte from 0 to 255; past the end of the file,
					// read() returns -1, which is added as it is.
					tmp = inputStream.read();
					datas.add(tmp);
				}
				
				return datas;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(inputStream!=null){
				try{
					inputStream.close();
				}catch(Exception e){
					
				}
			}
		}
		return null;
	}
	
	/** 隐藏键盘*/
	private void hideInputMetho(){
		// Waits 1 s on a background thread before toggling the soft keyboard; HIDE_NOT_ALWAYS
		// leaves it open if it was shown forcibly.
		new Thread(){
			@Override
			public void run() {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
				InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);	
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);		
			};
		}.start();	
	};
	
	
	/**
	 * A countdown whose only effect is finishing the activity when it runs out; onTick does
	 * nothing. It serves both the 180 s and the 5 s timeouts.
	 */
	private class TimeCount extends CountDownTimer {
		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {// 计时完毕时触发
			mAif.finish();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
		}
	}

}
