/*
 * Shows the "more" page inside a page system run by the activity and acts on its buttons, sending
 * update checks, the explanation page and back navigation to the right handlers. An update check
 * starts an HTTP request that reports to onResult, and a progress dialog is shown meanwhile.
 * onResult hides that dialog, stores the parsed result and posts a message to mHandler. The
 * handler then runs the update manager or shows a network error alert. The page remembers where it
 * came from in onAttachedToWindow and returns there on back. A countdown timer goes with a
 * connecting dialog: startBluetooth starts both, cancel stops the timer, and when the timer runs
 * out it closes the dialog and shows an alert.
 */
package com.telvitra.android.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.json.obj.UpdatesObj;
import com.telronia.android.net.HttpGetResult;
import com.telronia.android.net.YCHttpHandler;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.tools.Tools;

import java.net.HttpURLConnection;

public class MorePage extends BasePage implements View.OnClickListener, HttpGetResult.YCListener {
	private ActivityInterface mAif;
	private Context mContext;
	private BluetoothDevice device = null;
	/**
	 * The timer lasts sixty tick intervals, because TimeCount gets this as its total and
	 * COUNTDOWN_UNIT as its interval; with a 1000 ms unit it would run 60 000 ms.
	 */
	private int COUNTDOWN_TIME = 60 * Configs.COUNTDOWN_UNIT;
	private TimeCount time;
	/**
	 * Defaults to the main page so goBack has a target even before onAttachedToWindow has run.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	/**
	 * Message codes for mHandler: onResult posts CHECKOUT after a 200 response and NET_ERROR after
	 * any other code.
	 */
	private static final int CHECKOUT = 0;
	private static final int GO_BACK = 1;
	private static final int NET_ERROR = 2;
	/**
	 * Written by onResult before CHECKOUT is posted; the handler skips the update check while it
	 * is null.
	 */
	private UpdatesObj updatesObj;
	private boolean isFinishedInit = false;
	/**
	 * startBluetooth assigns this in the same call that starts the timer, so it is set before
	 * onFinish can dismiss it.
	 */
	private AlertDialog dialog;

	public MorePage(Context context, View lay, ActivityInterface activityif) {
		super(context, lay, activityif);
		mContext = context;
		mAif = activityif;
		View v = lay.findViewById(R.id.btn_back);
		v.setOnClickListener(this);
		v = lay.findViewById(R.id.tv_backup);
		v.setOnClickListener(this);
		v = lay.findViewById(R.id.tv_regain);
		v.setOnClickListener(this);
		v = lay.findViewById(R.id.tv_update);
		v.setOnClickListener(this);
		v = lay.findViewById(R.id.tv_synopsis);
		v.setOnClickListener(this);
		v = lay.findViewById(R.id.tv_bluetooth_settings);
		v.setOnClickListener(this);
		// Built once here and reused by every startBluetooth call.
		time = new TimeCount(COUNTDOWN_TIME, Configs.COUNTDOWN_UNIT);
	}

	@Override
	public void onAttachedToWindow(int fromFlag, int animationType) {
		// Kept so goBack and onKeyDown return to the page that opened this one; the animation type
		// is not used.
		mFromViewFlag = fromFlag;
	}
	
	/**
	 * Sets the flag on the first animation end; later calls leave it true.
	 */
	public void onAnimationEnd(Animation animation, int flag) {
		if (!isFinishedInit) {
			isFinishedInit = true;
		}
	}
	
	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_MORE;
	}

	@Override
	public void onDetachedFromWindow(int flag) {
	}
	
	private void goBack() {
		// Uses the right-push animations, the mirror of the left-push used when opening the
		// explanation page.
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in, MAnimation.push_right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Every key, not only back, navigates back, and returning true reports the key as handled.
		goBack();
		return true;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.tv_update:// 软件更新
			// With no connection an alert is shown and no progress dialog is opened, so onResult
			// is never reached on this branch.
			if (Tools.checkNet(mContext)) {
				String uridata = "http://updates.example/api/checkVersion.php?versionCode=1";

				HttpGetResult checkUpRequest = new HttpGetResult(this,
						mContext);
				// The REQUEST_DOWNLOAD_APK tag is what onResult switches on to route this
				// response.
				checkUpRequest.getDataFromNet(uridata, Configs.REQUEST_DOWNLOAD_APK);
				YCHttpHandler httpHandler = new YCHttpHandler(mContext);
				mAif.showProgressDialog(httpHandler, null, mContext.getResources()
						.getString(R.string.dialog_find));
			} else {
				mAif.showAlert(R.string.toast_net_failed_checkout_mobile);
			}
			break;
		case R.id.tv_synopsis:// 软件说明
			// Passes this page's position as the origin so the explanation page can return here.
			mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_EXPLANATION, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE,
					MAnimation.push_left_in, MAnimation.push_left_out);
			break;
		case R.id.btn_back:// 返回
			goBack();
			break;
		}
	}

	@Override
	public void onResult(Object object, int type, int responseCode) {
		// The progress dialog is hidden first, whatever the request type or response code.
		mAif.hideProgressDialog();
		switch (type) {
		case Configs.REQUEST_DOWNLOAD_APK:// 检查更新
			// Only exactly 200 counts as success; any other code, other 2xx codes included, leads
			// to the network error alert.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Assumes this request type delivers its body as a String.
				String json = (String) object;
				updatesObj = Tools.getUpdatesJson(json);
				mHandler.sendEmptyMessage(CHECKOUT);
			} else {
				mHandler.sendEmptyMessage(NET_ERROR);
			}
			break;
		}
	}

	/**
	 * Built with no Looper argument, so it is bound to the Looper of the thread that creates the
	 * page, and its messages run there.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECKOUT:
				if (updatesObj != null) {
					UpdateManager um = new UpdateManager(mContext);
					um.isToast = true;
					um.checkUpdate(updatesObj.getCode(), updatesObj.getUrl());
				}
				break;
			case GO_BACK:
				showPage(Configs.VIEW_POSITION_ECG_SERVICES, null);
				break;
			case NET_ERROR:
				mAif.showAlert(R.string.toast_net_error);
				break;
			}
		}
	};
	
	/**
	 * 倒计时
	 * 
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			 // Closes the connecting dialog and then alerts; this depends on connectionDialog
			 // having run after time.start().
			 dialog.dismiss();
			 mAif.showAlert(R.string.toast_not_bluetooth);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Logs the whole seconds left, using integer division: 59 500 ms prints 59.
			System.out.println("========" + millisUntilFinished / 1000 + "2131165310");
		}

	}
	
	/**
	 * 连接蓝牙
	 */
	private void startBluetooth() {
		// The timer starts before the dialog exists; both happen in this one call, so the field is
		// set before any tick or finish.
		time.start();
		connectionDialog();
	}
	
	public void connectionDialog() {
		dialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.id_prompt)
		.setMessage(mContext.getResources().getString(R.string.label_connecting_bluetooth))
		.setNegativeButton(R.string.id_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This parameter hides the field, so the clicked dialog is the one closed.
						dialog.dismiss();
						// Cancelling keeps onFinish from closing the dialog again and showing the
						// no-Bluetooth alert.
						time.cancel();
					}
				}).create();
		System.out.println("MorePage被调用了");
		dialog.show();
	}

	/**
	 * 提示连接蓝牙
	 */
	protected void dialog() {
		// Asks the user whether to connect; the start button leads to startBluetooth, while the
		// other button only closes the prompt.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.id_prompt);
		builder.setMessage(mContext.getResources().getString(R.string.service_bluetooth_detail));
		builder.setPositiveButton(R.string.id_start,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startBluetooth();
					}
				});
		builder.setNegativeButton(R.string.id_noconnect,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 隐藏输入法
	 */
	private void hideInputMetho() {
		// The one-second wait runs on a new thread so the caller is not blocked.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 得到InputMethodManager的实例
				InputMethodManager imm = (InputMethodManager) mContext
						.getApplicationContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// 如果输入法在窗口上已经显示，则隐藏，反之则显示
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}.start();
	}

}
