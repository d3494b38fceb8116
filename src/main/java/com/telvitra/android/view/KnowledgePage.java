/*
 * Shows the detail text of a knowledge entry passed in as a FilterObj tag. The back button or back
 * key returns to the page it was opened from.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.telronia.android.Configs;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.model.KnowledgInfo;

public class KnowledgePage extends BasePage implements View.OnClickListener {
	/**
	 * Target for going back; stays 5 until onAttachedToWindow records the opening page.
	 */
	private int mFromViewFlag = 5;
	private TextView tv_content;

	public KnowledgePage(Context context, View rootView, ActivityInterface aif,BasePage parent) {
		super(context, rootView, aif,parent);

		// The back button lives in the shared title view for this page position, not in rootView.
		final View titleView = this.getTitleView(getMyViewPosition());// 获取标题View
		final View btn = titleView.findViewById(R.id.btn_back);// 返回按钮
		btn.setOnClickListener(this);
		tv_content = (TextView) rootView.findViewById(R.id.tv_content);

	}

	@Override
	public void onDetachedFromWindow(int flag) {
		// 在窗口被移除时调用

	}

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_KNOWLEDGE;
	}

	@Override
	public void onAttachedToWindow(int flag, int position) {
		mFromViewFlag = flag;
	}

	private boolean isFinishedInit = false;

	/**
	 * Ignores a null filter or a null tag. A non-null tag must be a KnowledgInfo, or the cast
	 * throws ClassCastException.
	 */
	@Override
	public void setFilterObj(int flag, FilterObj obj) {
		if (obj == null)
			return;
		KnowledgInfo info = (KnowledgInfo) obj.getTag();
		if (info == null)
			return;
		tv_content.setText(info.getDetail());
	}

	/**
	 * Only sets the flag; this page has nothing to load after its animation.
	 */
	@Override
	public void onAnimationEnd(Animation animation, int fromFlag) {
		if (isFinishedInit) {
			return;
		}
		isFinishedInit = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back (the only key BaseActivity hands to pages) leads back.
		goBack();
		return true;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Goes back through BasePage.showPrevious with the recorded flag and a null second argument.
	 */
	private void goBack() {
		this.showPrevious(mFromViewFlag, null);
	}

	@Override
	public void onClick(View v) {
		final int eventid = v.getId();// 获取事件的id
		switch (eventid) {
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}
	}
}
