/*
 * Launch activity that picks a layout by language, makes sure the telroniaW database file exists,
 * and stores the screen size and density in static fields. When onFinishedInit is invoked, it
 * waits three seconds, then builds the PageManager and shows either the main page or the first
 * quote page, depending on the "isKnow" preference. Key presses are swallowed until that setup
 * ends, and onDestroy cancels the pending setup. The remaining overrides hand Configs position and
 * flag constants to the base class.
 */
package com.telronia.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.valdarex.android.control.BaseActivity;
import com.valdarex.android.control.MAnimation;
import com.valdarex.android.control.PageManager;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telvitra.android.R;
import com.telvitra.android.model.PageObject;

import java.io.File;
import java.util.Locale;

public class MainActivity extends BaseActivity {

	private Bundle mBundle = new Bundle();

	/**
	 * The result of the Bluetooth enable request returns to onActivityResult carrying this code.
	 */
	public static final int REQUEST_ENABLE_BT = 8807;

	// 屏幕宽度
	public static int mWidth = 0;
	// 屏幕高度
	public static int mHeight = 0;

	/**
	 * These static metrics stay 0 until onCreate runs. They are shared by every instance, so the
	 * most recent onCreate wins.
	 */
	public static float mDensity = 0;

	private GlobalVariables mGlobalVariables;

	private Handler mHandler;

	public PageManager mPageManager;

	/**
	 * Field initializers run during construction, so context is set before onCreate.
	 */
	public Context context = this;

	public Context getInstance() {
		return context;
	}

	/**
	 * The system dialog answers asynchronously, so the adapter may still be off when this returns.
	 */
	public void requestEnableBluetooth() {
		Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enabler, REQUEST_ENABLE_BT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Both Simplified and Traditional Chinese locales report "zh" and get main_zh. Every other
		// language gets main_en.
		if (language.equals("zh"))
			setContentView(R.layout.main_zh);
		else
			setContentView(R.layout.main_en);
		mHandler = new Handler();
		// The cast throws ClassCastException unless the manifest's Application class is
		// GlobalVariables.
		mGlobalVariables = (GlobalVariables) getApplication();

		// 路径
		File fp = getFilesDir();
		String databasePath = fp.getAbsolutePath();
		// Turns .../files into .../databases/telroniaW; replace acts on every "files" in the path,
		// not only the last segment.
		databasePath = databasePath.replace("files", "databases" + File.separator + "telroniaW");
		// 数据库文件不存在时创建 telroniaW 数据库
		File databaseFile = new File(databasePath);
		if (!databaseFile.exists()) {
			new DatabaseHelper(this, "telroniaW").close();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 得到屏幕宽度
		int width = dm.widthPixels;
		// 得到屏幕高度
		int height = dm.heightPixels;
		// 得到屏幕密度
		float density = dm.density;
		MainActivity.mWidth = width;
		MainActivity.mHeight = height;
		mDensity = density;
		// Writes the measured width and height to standard output.
		System.out.println("\ufffd\ufffd\ufffd\u01ff\ufffd\ufffd\ufffd\u0736\ufffd---\ufffd\ufffd" + mWidth);
		System.out.println("\ufffd\ufffd\ufffd\u01f8\u07f5\ufffd\ufffd\u0736\ufffd---\ufffd\ufffd" + mHeight);
	}

	/*
	 * 动态心电图存储地址
	 */
	public static String getProPath() {
		// A fixed internal path, unlike Configs.getProPath, which uses external storage despite
		// the same name. The mkdirs result is ignored here as well.
		String historyPath = "/data/data/com.telronia.android/files/history/";
		File file = new File(historyPath);
		if (!file.exists() || file.isFile()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
			}
		}
		return historyPath;
	}

	@Override
	public PageObject createPage(int position) {
		// Until initView runs, mPageManager is null and an empty PageObject is returned.
		if (mPageManager != null)
			return mPageManager.createPage(position);
		else
			return new PageObject();
	}

	@Override
	public int getAnimatorResId() {
		// Logs the animator id at error level with an empty tag on every call.
		Log.e("", R.id.animator + "");
		return R.id.animator;
	}

	@Override
	public int getViewNoneFlag() {
		return Configs.VIEW_FLAG_NONE;
	}

	@Override
	public int getNonePositioin() {
		return Configs.VIEW_POSITION_NONE;
	}

	@Override
	public int getMainPosition() {
		return Configs.VIEW_POSITION_MAIN;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The delayed page setup must not run on a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private boolean isFinishInitView = false;

	private boolean isFinishInit = false;

	@Override
	public void onFinishedInit() {

		// The flag makes only the first call schedule initView. Later calls do nothing, and the
		// delay is 3 * 1000 = 3000 ms.
		if (!isFinishInitView) {
			isFinishInitView = true;
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					initView();
				}
			}, 3 * 1000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, including Back, so the user cannot leave during the
		// three-second wait.
		if (!isFinishInit) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initView() {
		// 从SharedPreferences中取出是否第一次登陆的标识
		boolean isKnow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isKnow", false);
		mPageManager = new PageManager(this, this, this);
		if (mGlobalVariables != null)
			mGlobalVariables.setPageManagerObject(mPageManager);
		// isKnow defaults to false when it was never stored, which leads to QUOTE_ONE (22).
		// Nothing in this class writes the flag.
		if (isKnow) {
			showPage(Configs.VIEW_POSITION_NONE, Configs.VIEW_POSITION_MAIN, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in,
					MAnimation.push_left_out);
		} else {
			showPage(Configs.VIEW_POSITION_NONE, Configs.VIEW_POSITION_QUOTE_ONE, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in,
					MAnimation.push_left_out);
		}
		// Set only after showPage, so keys are unlocked once the first page has been requested.
		isFinishInit = true;
	}
}
