package com.telvitra.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.service.MyWebView;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.model.KnowledgInfo;

import java.util.Vector;

/**
 * Web page shown at the college position; the back button and the Back key both return to the page
 * that opened it.
 */
public class CollegePage extends BasePage implements View.OnClickListener,AdapterView.OnItemClickListener{

	/** on_createViewflag*/
	private  int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	/**  
	 * 上下文对象  
	 */
	private Context mContext;
	private ActivityInterface mAif;
	public WebView wv_myWebView;
	private Vector<KnowledgInfo> vInfos = new Vector<KnowledgInfo>();
	private boolean isFinishedInit=false;


	public CollegePage(Context context, View rootView, ActivityInterface aif) {
		super(context, rootView, aif);
		mContext = context;
		mAif = aif;
		wv_myWebView=(WebView)rootView.findViewById(R.id.wv_myWebView);
		MyWebView.inintWebView(wv_myWebView, mContext);
		View bt_back = rootView.findViewById(R.id.btn_back);
		bt_back.setOnClickListener(this);
	}

	@Override
	public void onAttachedToWindow(int fromview,int flag) {
		
		// The caller's position is remembered so goBack() can return to it; it stays main until a
		// page attaches this one.
		mFromViewFlag = fromview;
		// JavaScript is switched on each time the page attaches, then the page is loaded again.
		wv_myWebView.getSettings().setJavaScriptEnabled(true);
		wv_myWebView.loadUrl(Configs.mapUrl(mContext, "http://www.homepage.example"));//向指定地址发送请求并且加载服务器返回的网页
	}

	@Override
	public void onAnimationEnd(Animation animation, int flag) {
		if (!isFinishedInit) {
			isFinishedInit = true;
		}
	}
	
	@Override
	public void onDetachedFromWindow(int flag) {
	}
	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_COLLEGE;
	}
	private void goBack() {
		mAif.showPrevious(mFromViewFlag ,
				MAnimation.push_right_in, MAnimation.push_right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back (the only key BaseActivity hands to pages) leads back to the previous page.
		goBack();
		return true;
	}
	@Override
	public void onResume() {
 
	}

	@Override
	public void onDestroy() {
		// After destroy() the WebView cannot be used again, so this page must not be reattached
		// once destroyed.
		wv_myWebView.destroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// vInfos is never filled here, so any position throws unless items are added first.
		KnowledgInfo item = vInfos.get(position);
		FilterObj nFilter = new FilterObj();
		nFilter.setTag(item);
		// The tapped item goes along as the filter's tag.
		showPage(Configs.VIEW_POSITION_KNOWLEDGE, nFilter);
	}
}
