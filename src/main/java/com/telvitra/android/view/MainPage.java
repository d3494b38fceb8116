/*
 * Main home page that shows the newest ECG record from the local SQLite table, sends button taps
 * to other pages and runs a Bluetooth search with a timeout. The constructor wires the click
 * listeners and shows the terms dialog until it is accepted. It then creates the countdown timer
 * and binds the Bluetooth service, whose listener passes the adapter to both the event handler and
 * the shared BleMessage. onResult runs on the HTTP layer's thread and hands its outcome to
 * mHandler, which does the UI work. startBluetooth starts the timer, opens the connecting dialog
 * and scans; the timer's onFinish or a successful connectionBluetooth then stop the timer and
 * close that dialog.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.HorizontalActivity;
import com.telronia.android.MainActivity;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EcgData;
import com.telronia.android.json.obj.UpdatesObj;
import com.telronia.android.net.HttpGetResult;
import com.telronia.android.popupwindow.PopupListAdapter;
import com.telronia.android.popupwindow.PopupMessage;
import com.telvitra.android.R;
import com.telvitra.android.bluetooth.BleMessage;
import com.telvitra.android.bluetooth.BtEventHandler;
import com.telvitra.android.bluetooth.ServiceBinder;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.umeng.update.UmengUpdateAgent;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementing YCListener lets the HTTP layer report results through onResult, and
 * View.OnClickListener lets one onClick serve every button on the page.
 */
public class MainPage extends BasePage implements View.OnClickListener ,HttpGetResult.YCListener{
	private TextView ecg_text;
	private TextView ecg_warn;
	private TextView ecg_time;
	private AlertDialog connectDialog;
	private PopupWindow popupWindow;
	private View popupView;
	private ListView listView;
	/** 更新 */
	private UpdatesObj updatesObj;
	private ActivityInterface mAif = null;
	/** 设备 */
	BluetoothIBridgeDevice mBtDevice;
	/** 已配对设备 */
	private Set<BluetoothIBridgeDevice> mBondedDevices;
	private BluetoothIBridgeAdapter mBtAdapter = null;
	ArrayList<BluetoothIBridgeDevice> mbtDevicesList = null;	
	/** 是否低功耗蓝牙 */
	private boolean mIsBleBluetooth = false;
	private MainActivity mActivity = null;
	private Context mContext;
	BleMessage mBtMessage;
	/**
	 * Total length of one Bluetooth search, given as 60 units of Configs.COUNTDOWN_UNIT; TimeCount
	 * runs onFinish when it runs out.
	 */
	private int COUNTDOWN_TIME = 60 * Configs.COUNTDOWN_UNIT;
	private List<PopupMessage> data = new ArrayList<PopupMessage>();
	/**
	 * True once the newest ECG row has been shown; tapping the ECG panel only opens the report
	 * page when this is set.
	 */
	private boolean isData = false;
	/** 是否重新创建*/
	private boolean isFinishedInit = false;
	public MainPage(Context context, View view, ActivityInterface aif, BleMessage bm, MainActivity activity) {
		super(context, view, aif);
		mContext = context;
		mAif = aif;
		mBtMessage = bm;
		mActivity = activity;
		View mainEcg =  view.findViewById(R.id.main_ecg);
		mainEcg.setOnClickListener(this);
		View mainPopup =  view.findViewById(R.id.main_popup);
		mainPopup.setOnClickListener(this);
		View btnLogin =  view.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		View btnHistory =  view.findViewById(R.id.btn_history);
		btnHistory.setOnClickListener(this);
		View btnRead =  view.findViewById(R.id.btn_read);
		btnRead.setOnClickListener(this);
		View btnCollege =  view.findViewById(R.id.btn_college);
		btnCollege.setOnClickListener(this);
		ecg_text = (TextView) view.findViewById(R.id.ecg_text);
		ecg_warn = (TextView) view.findViewById(R.id.ecg_warn);
		ecg_time = (TextView) view.findViewById(R.id.ecg_time);
		// The "statement" flag is false until the user accepts the terms in showServiceDetail, so
		// the dialog keeps showing on each start until then.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean statement = prefs.getBoolean("statement", false);
		if(!statement) {
			showServiceDetail();
		}
		// The timer must exist before startBluetooth runs. 60000 ms with 1000 ms ticks gives about
		// 60 ticks, then onFinish runs.
		time = new TimeCount(COUNTDOWN_TIME, Configs.COUNTDOWN_UNIT);
		// The handler is built first because the event handler and the adapter listener both use
		// it. The listener is registered before doBindService so the adapter made by the bound
		// service can reach serviceListener.
		mBtEventHandler = new BtEventHandler(mContext, mHandler);
		mBtBinder = new ServiceBinder(mContext);
		mBtBinder.registerBluetoothAdapterListener(serviceListener);
		mBtBinder.doBindService();
	}

	@Override
	public void onAttachedToWindow(int lastViewPosition, int mCurrentAnimFlag) {

	}
	/**
	 * Opens database "telroniaW" at version 2, reads every row of table ecgW and shows the row the
	 * cursor ends on. The query has no ORDER BY, so "last" means last in the order SQLite returns
	 * the rows.
	 */
	public void onAnimationEnd(Animation animation, int flags) {	
		DatabaseHelper helper = new DatabaseHelper(mContext,"telroniaW",2);            // 联系ecg表
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("ecgW", new String[]{ "id","time","path","hr","isup"}, null, null, null, null, null);
		EcgData ecg = new EcgData();
		List<EcgData> ecgList = new ArrayList<EcgData>();
		while(cursor.moveToNext()) {
			EcgData aecg = new EcgData();
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
			ecgList.add(aecg);
		}
		// moveToLast returns false only when the table is empty, which sends control to the
		// placeholder branch below.
		if(cursor.moveToLast()) {
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
			// The heart rate is shown as a plain integer, for example 72 becomes "72".
			String strecg = String.valueOf(ecg.getHr());
			
			ecg_text.setText(strecg);
			//显示时间
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
			// The time column is read as epoch milliseconds, because it goes straight into
			// Date(long), and is shown in local time as year/month/day hour:minute.
			Date curDate = new Date(ecg.getTime());
			ecg_time.setText(formatter.format(curDate));
			//心跳评估显示
			String pinggu;
			int hr = ecg.getHr();
			// Each range's lower bound is inclusive: 120 and above is too fast, 100 to 119
			// slightly fast, 60 to 99 normal, 50 to 59 slightly slow, and anything below 50,
			// including 0 or a negative value, too slow. For example, hr 100 falls in the second
			// branch and hr 49 in the last.
			if(hr>=120) {pinggu = mContext.getResources().getString(R.string.xintiaoguokuai);}
			else if(hr<120&&hr>=100) {pinggu = mContext.getResources().getString(R.string.xintiaoshaokuai);}
			else if(hr<100&&hr>=60) {pinggu = mContext.getResources().getString(R.string.xintiaozhengchang);}
			else if(hr<60&&hr>=50) {pinggu = mContext.getResources().getString(R.string.xintiaoshaoman);}
			else {pinggu = mContext.getResources().getString(R.string.xintiaoguoman);}
			
			ecg_warn.setText(pinggu);
			isData = true;
		}else {
			// With an empty table the page shows placeholder text and clears isData, so a later
			// ECG panel tap shows a toast instead of opening the report.
			ecg_text.setText(mContext.getResources().getString(R.string.text_kong));
			ecg_time.setText("");
			ecg_warn.setText(mContext.getResources().getString(R.string.no_data));
			isData = false;
		}
		// The cursor is closed before the helper so the query does not outlive its database
		// connection.
		cursor.close();
		helper.close();
		if(!isFinishedInit) {
			isFinishedInit = true;
			//友盟更新
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(mContext);
		}
	}

	@Override
	public void onDetachedFromWindow(int lastAnim) {

	}

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_MAIN;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onResume(){
		// Shows the same newest-row values as onAnimationEnd, but has no empty-table branch: if
		// ecgW is empty, the texts and isData keep whatever they last held.
		DatabaseHelper helper = new DatabaseHelper(mContext,"telroniaW",2);            // 联系ecg表
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("ecgW", new String[]{ "id","time","path","hr","isup"}, null, null, null, null, null);
		EcgData ecg = new EcgData();
		if(cursor.moveToLast()) {
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
			String strecg = String.valueOf(ecg.getHr());
			
			ecg_text.setText(strecg);
			//显示时间
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
			Date curDate = new Date(ecg.getTime());
			ecg_time.setText(formatter.format(curDate));
			//心跳评估显示
			String pinggu;
			int hr = ecg.getHr();
			if(hr>=120) {pinggu = mContext.getResources().getString(R.string.xintiaoguokuai);}
			else if(hr<120&&hr>=100) {pinggu = mContext.getResources().getString(R.string.xintiaoshaokuai);}
			else if(hr<100&&hr>=60) {pinggu = mContext.getResources().getString(R.string.xintiaozhengchang);}
			else if(hr<60&&hr>=50) {pinggu = mContext.getResources().getString(R.string.xintiaoshaoman);}
			else {pinggu = mContext.getResources().getString(R.string.xintiaoguoman);}
			
			ecg_warn.setText(pinggu);
			isData = true;
		}
		cursor.close();
		helper.close();
	}
	
	@Override
	public void onDestroy() {
		// Unbinds the service and removes the adapter listener before the event handler is torn
		// down; super.onDestroy runs last.
		mBtBinder.doUnbindService();
		mBtBinder.unregisterBluetoothAdapterListener(serviceListener);
		mBtEventHandler.onDestroy();
		super.onDestroy();
	}

	/** 区分各按钮的监听 */
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.btn_read:
			Intent intent = new Intent();
			// Type 0 goes to HorizontalActivity as the "Extra_EcgType" extra.
			int type = 0; 
			intent.setClass(mContext, HorizontalActivity.class);
			intent.putExtra("Extra_EcgType", type);//传值
			mContext.startActivity(intent);
			break;
		case R.id.main_ecg:
			//查看心电，跳转至完整心电页面; 
			if(isData) {
				FilterObj filterEcg = new FilterObj();
				// Flag 1 tells the report page how to filter; the page is only opened when a
				// record was found.
				filterEcg.setFlag(1);
				mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_REPORT, Configs.VIEW_FLAG_NONE, filterEcg, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			}else {
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_history:
			FilterObj filterHis = new FilterObj();
			// Tag "1" is passed as the history page's filter.
			filterHis.setTag("1");
			mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_HISTORY, Configs.VIEW_FLAG_NONE, filterHis, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			// Setting isData here means a later ECG panel tap opens the report even if no ECG row
			// was found earlier.
			isData = true;
			break;
		case R.id.btn_college:
			// The college page needs the network; with no connection an alert is shown and no page
			// opens.
			if(!Tools.checkNet(mContext)) {
				mAif.showAlert(R.string.toast_net_failed_checkout_mobile);
			}else {
				mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_COLLEGE, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			}
			break;
		
		case R.id.btn_login:
			/** 账号信息是否注册 */
			DatabaseHelper helper = new DatabaseHelper(mContext,"telroniaW",2);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Only whether a row with id 1 exists in iccard matters: if it does, the user page
			// opens, otherwise the login page. The selected columns are never read.
			Cursor cursor = db.query("iccard", new String[]{ "id","card","birthday","weight","name","gender","pswd","crowd","tall", "iccardactived"}, "id=?", new String[]{"1"}, null, null, null);
			if(cursor.moveToNext()) {
				mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_USER, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			}else {
				mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_LOGIN, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			}
			cursor.close();
			helper.close();
			break;
			
		case R.id.main_popup:
				showPopupWindow(v);
			break;

		default:
			break;
		}
	}

	/**
	 * 弹出popupwindow
	 */
	@SuppressWarnings("deprecation")

	@SuppressLint("InflateParams")
	
	private void showPopupWindow(View anchor) {	
		// The popup and its two menu entries are built only on the first tap, so data does not
		// gain duplicate entries when the menu is opened again.
		if (popupWindow == null) {
			popupView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_popup_main, null);
			listView = (ListView) popupView.findViewById(R.id.popup_list);
			listView.setDivider(null);
			PopupMessage poMessage = new PopupMessage();
			poMessage.setPopup_text(mContext.getResources().getString(R.string.jianchagenxin));
			poMessage.setPopup_icon(R.drawable.popup_check);
			
			data.add(poMessage);
			poMessage = new PopupMessage();
			poMessage.setPopup_text(mContext.getResources().getString(R.string.guanyuruanjian));
			poMessage.setPopup_icon(R.drawable.popup_about);
			data.add(poMessage);
			
			PopupListAdapter popupAdapter = new PopupListAdapter(mContext, data);
			listView.setAdapter(popupAdapter);
		
			WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            // Sizes the popup from the display. For example, a 1080 x 1920 screen gives 1080*2/6 =
            // 360 px wide and 1920*2/10 = 384 px high.
            int width = manager.getDefaultDisplay().getWidth()*2/6;
            int height = manager.getDefaultDisplay().getHeight()*2/10;
          //创建PopupWindow,后两个参数是长宽
			popupWindow = new PopupWindow(popupView, width, height);
		}
		// 根据自己的布局作相应的调整
		LinearLayout linearLayout = (LinearLayout) popupView.findViewById(R.id.popup_main);
		// An alpha of 230 out of 255 makes the menu background slightly see-through.
		linearLayout.getBackground().setAlpha(230);
		// 设置这个参数让它能获取焦点
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set along with outside-touchable so that a touch outside the
		// popup dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		//获得屏幕宽度的一半值
		
		WindowManager manager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	  	int screenWidth = manager.getDefaultDisplay().getWidth()/2;
		
	    int[] location = new int[2];
        anchor.getLocationOnScreen(location); 	
        // The popup opens just below the anchor view that was tapped.
        popupWindow.showAsDropDown(anchor);
        // The item listener is set again on every show. Positions follow the order the entries
        // were added to data: 0 is check for updates, 1 is about.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				if(position==0) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.danqianyijinshizuixinbanben), Toast.LENGTH_SHORT).show();
					// forceUpdate asks Umeng for the latest version even though the toast has
					// already been shown.
					UmengUpdateAgent.forceUpdate(mContext);
				}else if(position==1) {
					mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_EXPLANATION, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
				}
	        	// The popup is closed after either item is chosen.
	        	if(popupWindow!=null) {
					popupWindow.dismiss();
				}
			}
        });
	}


	/**
	 * 获得存储在Sharedpreferences的sessionId
	 */
	private String getLoginSessionId(){
		// Reads "sessionId" from the private "userInfo" preferences file.
		SharedPreferences preferences = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		String sessionId = preferences.getString("sessionId","");
		return sessionId;
	}
	/**
	 * Runs on the thread that created the page. MSG_DEVICES_CHANGED reads the BLE device list, 2 reports a
	 * network error, and 0 starts the update check when an update object was parsed.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case BtEventHandler.MSG_DEVICES_CHANGED:
				// Refreshes the shared device list from the event handler. The loop leaves
				// mBtDevice pointing at the last device in the list.
				mbtDevicesList = mBtEventHandler.getBleDeviceLists();
				Iterator<BluetoothIBridgeDevice> iter = mbtDevicesList.iterator();
				while (iter.hasNext()) {
					mBtDevice = iter.next();
					String deviceString = mBtDevice.getDeviceName();
					if(deviceString.equals("telronia") ||deviceString == "telronia" ||deviceString.equals("yicheng")) {
					}
				}

				break;
				
			case 2:
				// Message 2 comes from onResult when the update request did not return HTTP 200.
				mAif.showAlert(R.string.toast_net_error);
				break;
			
			default:
				break;

			case 0:
				// Message 0 comes after a successful response. The update check only starts if the
				// JSON parsed into a non-null object.
				if(updatesObj != null) {
					UpdateManager update = new UpdateManager(mContext);
					update.checkUpdate(updatesObj.getCode(),updatesObj.getUrl());
				}
			}
		}

	};
	private BtEventHandler mBtEventHandler;
	private ServiceBinder mBtBinder;
	
	@Override
	public void onResult(Object result, int tag, int state) {
		// Only the REQUEST_DOWNLOAD_APK tag is handled. The parsed result is stored in updatesObj
		// before the message is sent, so the handler finds it when it runs, and every UI step is
		// left to mHandler.
		switch (tag) {
		case Configs.REQUEST_DOWNLOAD_APK:
			if (HttpURLConnection.HTTP_OK != state) {
				mHandler.sendEmptyMessage(2);
				break;
			}
			String json = (String) result;
			updatesObj = Tools.getUpdatesJson(json);
			mHandler.sendEmptyMessage(0);
			break;

		default:
			break;
		}
	}
	/**
	 * 
	 *显示服务条款
	 */
	public void showServiceDetail() {
		// Accepting stores "statement" as true, so the constructor skips this dialog next time.
		// Disagreeing finishes the activity through mAif.
		AlertDialog aDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.id_statement)
		.setMessage(mContext.getResources().getString(R.string.service_detail))
		.setPositiveButton(R.string.id_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						/* 获取Editor对象  */
						SharedPreferences.Editor  editor  =  PreferenceManager.getDefaultSharedPreferences(mContext).edit();
						/* 设置参数  */
						editor.putBoolean("statement",  true);
						/* 提交当前设置  */
						editor.commit();
						dlg.dismiss();
					}
				}).setNegativeButton(R.string.id_disagree,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						mAif.finish();
						dlg.dismiss();
					}
				}).create();
		aDialog.show();
	}
	/**
	 * 
	 * 开启蓝牙
	 */
	protected void dialog() {
		// Both buttons store "openbluetooth" as true, so the choice is recorded either way; only
		// the start button goes on to startBluetooth.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.id_prompt);
		builder.setMessage(mContext.getResources().getString(R.string.service_bluetooth_detail));
		builder.setPositiveButton(R.string.id_start, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dlg, int which) {
				SharedPreferences.Editor  editor  =  PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				/* 设置参数  */
				editor.putBoolean("openbluetooth",  true);
				/* 提交当前设置  */
				editor.commit();
				dlg.dismiss();
				startBluetooth();
			}
		});
		builder.setNegativeButton(R.string.id_noconnect, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				SharedPreferences.Editor  editor  =  PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				/* 设置参数  */
				editor.putBoolean("openbluetooth",  true);
				/* 提交当前设置  */
				editor.commit();
				dlg.dismiss();
			}

		});

		builder.create().show();
	}
	/**
	 * 显示正在连接蓝牙的对话框
	 * 
	 */
	public void connectionDialog() {
		// Cancelling stops the timer so its onFinish does not later show the "not found" alert for
		// a search the user abandoned.
		connectDialog = new AlertDialog.Builder(mContext).setTitle(R.string.id_prompt)
				.setMessage(mContext.getResources().getString(R.string.label_connecting_bluetooth)).setNegativeButton(R.string.id_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						time.cancel();
					}
				}).create();
		connectDialog.show();
	}

	/** 开启蓝牙方法 */
	private void startBluetooth() {
		// The timer starts before the dialog is created. connectDialog still exists when onFinish
		// dismisses it about 60 s later.
		time.start();
		connectionDialog();
		// The scan starts last, once the timer and the dialog that onFinish and
		// connectionBluetooth close are both in place.
		searchDevice();
	}
	
	
	/* 检查是否有已配对的设备 */
	public boolean searchMatchingDevice(){
		// Returns true if any bonded device is named "telronia" or "yicheng". If mBtAdapter is
		// still null because the service has not created it yet, the exception is swallowed and
		// false is returned.
		boolean hasBondedRecorder = false;
		try {
			mBondedDevices = mBtAdapter.getBondedDevices();
			if(mBondedDevices.size() > 0){
				Iterator<BluetoothIBridgeDevice> iter = mBondedDevices.iterator();
				while (iter.hasNext()) {
					BluetoothIBridgeDevice bluetoothDevice = iter.next();
					String deviceString = bluetoothDevice.getDeviceName();
					if(deviceString.equals("telronia") || deviceString == "telronia" ||deviceString.equals("yicheng") ||deviceString == "yicheng"){
						hasBondedRecorder = true;
					}
				}
			}
		} catch (Exception e) {

		}
		return hasBondedRecorder;
	}
	/* 搜索蓝牙设备 */
	public void searchDevice() {
		// scan(true) runs the BLE search and scan(false) the classic one, depending on
		// mIsBleBluetooth.
		if (mIsBleBluetooth) {// 低功耗蓝牙使用新的搜索方法
			mBtEventHandler.scan(true);
		}else {
			mBtEventHandler.scan(false);
		}

	}
	private void startBluetMact(BluetoothIBridgeDevice dev){
	}

	/* 连接蓝牙设备 */

	public void connectionBluetooth(BluetoothIBridgeDevice dev) {
		try {
			// Only when connectDevice reports success are the timer and connecting dialog stopped
			// and the match alert shown. Any exception is printed and the dialog is left to
			// TimeCount.
			if(mBtAdapter.connectDevice(dev)){	
				time.cancel();
				connectDialog.dismiss();
				mAif.showAlert(R.string.toast_mate_bluetooth);
				if(dev.isConnected()){
					mBtAdapter.disconnectDevice(dev);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 
	 * 延时一秒后在线程中切换软键盘
	 */
	private void hideInputMetho(){
		// The one-second sleep runs on a new thread so the caller is not blocked. If the sleep is
		// interrupted, the keyboard is still toggled.
		Thread waitThread = new Thread() {
			public void run() {
				try {
					sleep(1000);// 线程挂起指定的时间后再执行
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InputMethodManager imm = (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 

			};
		};
		waitThread.start();// 启动线程
	}

	private TimeCount time;
	
	
	/**
	 * Timeout for a Bluetooth search. Nothing happens on each tick; only the finish matters.
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Relies on connectionDialog having created connectDialog, which startBluetooth does
			// right after starting this timer.
			connectDialog.dismiss();
			mAif.showAlert(R.string.toast_not_bluetooth);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示

		}
	}
	/**
	 * 蓝牙适配器创建与销毁的监听
	 */
	private ServiceBinder.BluetoothAdapterListener serviceListener = new ServiceBinder.BluetoothAdapterListener() {
		// Clears the adapter from the event handler, this page and BleMessage so none of them
		// keeps using an adapter the service has destroyed.
		public void onBluetoothAdapterDestroyed() {
			mBtEventHandler.setBluetoothAdapter(null);
			mBtAdapter = null;
			if (mBtMessage != null) mBtMessage.setBluetooth(null, null);
		}

		// Passes the new adapter to the event handler and this page. BleMessage gets it only when
		// it, the handler and the adapter are all non-null.
		public void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter) {
			mBtEventHandler.setBluetoothAdapter(adapter);
			mBtAdapter = adapter;
			if (mBtMessage != null&&mBtEventHandler!=null&&mBtAdapter!=null) mBtMessage.setBluetooth(mBtAdapter, mBtEventHandler);

		}
	};
}
