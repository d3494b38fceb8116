/*
 * Builds a page for an integer flag: it inflates the layout for that flag, wraps it in the
 * matching page class and returns both in a PageObject. The Bluetooth adapter and event handler
 * come in through setBluetooth and go only to the container page, so setBluetooth must run before
 * that page is made or it gets nulls. The last history page built is kept so that a later report
 * page can take the ECG record the user clicked. Screen width, height and density are copied once
 * from static fields of MainActivity.
 */
package com.valdarex.android.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.telronia.android.Configs;
import com.telronia.android.MainActivity;
import com.telronia.android.ecghandle.EcgData;
import com.telvitra.android.R;
import com.telvitra.android.bluetooth.BleMessage;
import com.telvitra.android.bluetooth.BtEventHandler;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.PageObject;
import com.telvitra.android.view.CollegePage;
import com.telvitra.android.view.ContainerPage;
import com.telvitra.android.view.ExplanationPage;
import com.telvitra.android.view.HistoryPage;
import com.telvitra.android.view.LoginPage;
import com.telvitra.android.view.MainPage;
import com.telvitra.android.view.MorePage;
import com.telvitra.android.view.QuoteFourPage;
import com.telvitra.android.view.QuoteOnePage;
import com.telvitra.android.view.QuoteThreePage;
import com.telvitra.android.view.QuoteTwoPage;
import com.telvitra.android.view.ReportPage;
import com.telvitra.android.view.UserCenterPage;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.Locale;

public class PageManager implements BleMessage 
{
	private Context mContext;
	private LayoutInflater mInflater;
	private ActivityInterface mActivityInterface;
	/**
	 * Null until the first history page is built; each later history page replaces it.
	 */
	private BasePage mHistoryPage=null;
	
	private float mDensity;
	/**
	 * Copied once in the constructor; later changes to the MainActivity fields are not seen here.
	 */
	private int mWidth = 0;
	private int mHeight = 0; 
	
	private BluetoothIBridgeAdapter mAdapter = null;
	private BtEventHandler mBtEvent = null;
	/**
	 * Keeps the interface given to the constructor, so the page cases below can restore it.
	 */
	private ActivityInterface mMainActivity = null;
	private MainActivity mActivity = null;
	private EcgData mEcgData;
	
	/**
	 * Static and overwritten by each new PageManager, so it holds the most recent context.
	 */
	public static Context con;

	public PageManager(Context context, ActivityInterface aif, MainActivity activity){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mActivityInterface = aif;
		mMainActivity = aif;
		mWidth = MainActivity.mWidth;
		mHeight = MainActivity.mHeight;
		mDensity = MainActivity.mDensity;
		mActivity = activity;	
		con = context;
	}
	
	@Override
	public void setBluetooth(BluetoothIBridgeAdapter adapter, BtEventHandler bt) {
		// The references are handed over only when a container page is created; a later call does
		// not reach a page built before it.
		mAdapter = adapter;
		mBtEvent = bt;
	}
	
	public void setActivityInterfaceObj(ActivityInterface aif){
		// Only the main, container, more and quote pages use this value directly. The other cases
		// first overwrite it with the constructor's interface, and that overwrite lasts for later
		// calls too.
		mActivityInterface = aif;
	}
	
	/**
	 * Throws IllegalArgumentException for an unknown flag, or for the history flag when no size branch
	 * matches (a screen under 240 x 320 pixels).
	 */
	public PageObject createPage(int pageFlag){
		View view = null;
		BasePage page = null;

		/**
		 * 取得当前语言环境
		 */
		Locale locale = mContext.getResources().getConfiguration().locale;
		// A language code such as "en" or "zh"; any other language leaves the quote layouts with
		// their own background.
		String systemLanguage = locale.getLanguage();
		
		switch(pageFlag){
		case Configs.VIEW_POSITION_MAIN:
			//主心电模块
			view = mInflater.inflate(R.layout.layout_main, null);
			page = new MainPage(mContext, view, mActivityInterface, this, mActivity);
			break;
		case Configs.VIEW_POSITION_CONTAINER:
			//主心电模块，测量模块
			view = mInflater.inflate(R.layout.layout_container, null);
			page = new ContainerPage(mContext, view, mActivityInterface, mAdapter, mBtEvent);
			break;
		case Configs.VIEW_POSITION_MORE:
			//更多应用模块
			view = mInflater.inflate(R.layout.layout_more, null);
			page = new MorePage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_HISTORY:
			//测量历史记录模块
			if((mWidth >= 240 && mWidth <= 600) || (mHeight >= 320 && mHeight <= 1000)){
				if(mMainActivity != null){
					mActivityInterface = mMainActivity;
				}
				view = mInflater.inflate(R.layout.layout_history, null);
				page = new HistoryPage(mContext, view, mActivityInterface);
				// Kept so that the report page can read the record the user clicked.
				mHistoryPage = page;
			}else if((mWidth > 600 && mWidth <= 800) || (mHeight > 1000 && mHeight <= 1300) || (mDensity > 1 && mDensity < 2)){
				if(mMainActivity != null){
					mActivityInterface = mMainActivity;
				}
				view = mInflater.inflate(R.layout.layout_history_copy, null);
				page = new HistoryPage(mContext, view, mActivityInterface);
				mHistoryPage = page;
			}else if((mWidth > 800) || (mHeight > 1300) || (mDensity > 1 && mDensity < 2)){
				if(mMainActivity != null){
					mActivityInterface = mMainActivity;
				}
				view = mInflater.inflate(R.layout.layout_history_copy, null);
				page = new HistoryPage(mContext, view, mActivityInterface);
				mHistoryPage = page;
			}
			
			break;
		case Configs.VIEW_POSITION_LOGIN:
			//登录模块
			if(mMainActivity != null){
				mActivityInterface = mMainActivity;
			}
			view = mInflater.inflate(R.layout.layout_login, null);
			page = new LoginPage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_COLLEGE:
			//心电学院模块
			if(mMainActivity != null){
				mActivityInterface = mMainActivity;
			}
			view = mInflater.inflate(R.layout.layout_college, null);
			page = new CollegePage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_USER:
			//用户中心模块
			if(mMainActivity != null){
				mActivityInterface = mMainActivity;
			}
			view = mInflater.inflate(R.layout.layout_usercenter, null);
			page = new UserCenterPage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_REPORT:
			//测量报告模块
			if(mHistoryPage != null){
				// If no history page has been built yet, mEcgData keeps its earlier value, which
				// is null at first.
				mEcgData = mHistoryPage.GetClickedEcgData();
			}
			if(mMainActivity != null){
				mActivityInterface = mMainActivity;
			}
			view = mInflater.inflate(R.layout.layout_report_copy, null);
			page = new ReportPage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_EXPLANATION:
			//心电知识从这里开始
			if(mMainActivity != null){
				mActivityInterface = mMainActivity;
			}
			view = mInflater.inflate(R.layout.layout_explanation, null);
			page = new ExplanationPage(mContext, view, mActivityInterface);
			break;

		//心电名言
		case Configs.VIEW_POSITION_QUOTE_ONE:
			// Each quote case inflates its own layout, then picks an English or Chinese background
			// by language.
			view = mInflater.inflate(R.layout.layout_quote_one, null);

		if(systemLanguage.equals("en")){
			view.setBackgroundResource(R.drawable.quote_one_en);
		} else if(systemLanguage.equals("zh")){
			view.setBackgroundResource(R.drawable.quote_one_zh);
		}

			page = new QuoteOnePage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_QUOTE_TWO:
			view = mInflater.inflate(R.layout.layout_quote_two, null);

			if(systemLanguage.equals("en")){
				view.setBackgroundResource(R.drawable.quote_tow_en);
			} else if(systemLanguage.equals("zh")){
				view.setBackgroundResource(R.drawable.quote_tow_zh);
			}

			page = new QuoteTwoPage(mContext, view, mActivityInterface);
			break;
		case Configs.VIEW_POSITION_QUOTE_THREE:
			view = mInflater.inflate(R.layout.layout_quote_three, null);

			if(systemLanguage.equals("en")){
				view.setBackgroundResource(R.drawable.quote_three_en);
			} else if(systemLanguage.equals("zh")){
				view.setBackgroundResource(R.drawable.quote_three_zh);
			}

			page = new QuoteThreePage(mContext, view, mActivityInterface);
			break;

		case Configs.VIEW_POSITION_QUOTE_FOUR:
			view = mInflater.inflate(R.layout.layout_quote_four, null);

			if(systemLanguage.equals("en")){
				view.setBackgroundResource(R.drawable.quote_four_en);
			} else if(systemLanguage.equals("zh")){
				view.setBackgroundResource(R.drawable.quote_four_zh);
			}

			page = new QuoteFourPage(mContext, view, mActivityInterface);
			break;
		}
		
		// An unknown flag matches no case and leaves page null, so it ends up here.
		if(page == null || view == null){
			throw new IllegalArgumentException("the Page is null or the View is null.");
		}
		
		// Pairs the flag with its view and page so that callers can look the page up again by
		// flag.
		return new PageObject(pageFlag, view, page);
	}
	
}
