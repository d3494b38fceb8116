/*
 * Gives every page the fields a host fills in (context, root view, activity interface, filter
 * object, data type) and a slot for an ECG record the user picked. Navigation, dialog and title
 * calls climb the mParent chain one link per call. A page whose parent is null ends the chain:
 * void calls do nothing, isDialogShow gives false and getTitleView gives null. So these calls only
 * act where some ancestor overrides them.
 */
package com.telvitra.android.model;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;

import com.telronia.android.Configs;
import com.telronia.android.ecghandle.EcgData;

/**
 * Base of every page. The lifecycle calls do nothing by default; navigation and dialog calls go
 * to the parent page (the ContainerPage that holds this page), if there is one.
 */
public abstract class BasePage implements PageInterface {
	protected Context mContext;
	protected View mRootView;
	protected ActivityInterface mAif;
	protected BasePage mParent;
	protected FilterObj mFilterObj;
	/**
	 * Stays DATA_TYPE_NONE until a host calls setDataType.
	 */
	protected int mDataType = Configs.DATA_TYPE_NONE;
	private EcgData mClickedEcg;

	public BasePage(Context context, View rootView, ActivityInterface aif) {
		// A page built this way has no parent, so the navigation and dialog calls below do nothing
		// for it unless a subclass overrides them.
		this(context, rootView, aif, null);
	}

	public BasePage(Context context, View rootView, ActivityInterface aif, BasePage parent) {
		mContext = context;
		mRootView = rootView;
		mAif = aif;
		mParent = parent;
	}

	@Override
	public void setFilterObj(int flag, FilterObj filter) {
		// flag is ignored here; only the reference is kept, so this page sees later changes made
		// to the same FilterObj.
		mFilterObj = filter;
	}

	@Override
	public void setDataType(int type) {
		mDataType = type;
	}

	@Override
	public void onAttachedToWindow(int fromPos, int x) {
	}

	@Override
	public void onAnimationEnd(Animation animation, int flag) {
	}

	@Override
	public void onDetachedFromWindow(int flag) {
	}

	@Override
	public int getMyViewPosition() {
		// Subclasses return their own position, as ExplanationPage does.
		return Configs.VIEW_POSITION_NONE;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause(int flag) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void showPage(int pos, FilterObj filter) {
		if (mParent != null)
			mParent.showPage(pos, filter);
	}

	public void showPrevious(int pos, FilterObj filter) {
		if (mParent != null)
			mParent.showPrevious(pos, filter);
	}

	public void showDialog(int title, int content, int okID, int cancelID, View.OnClickListener listener) {
		if (mParent != null)
			mParent.showDialog(title, content, okID, cancelID, listener);
	}

	public void showDialog(String title, String content, int okID, int cancelID, View.OnClickListener listener) {
		if (mParent != null)
			mParent.showDialog(title, content, okID, cancelID, listener);
	}

	public void hideDialog() {
		if (mParent != null)
			mParent.hideDialog();
	}

	public boolean isDialogShow() {
		// A parentless page never reports an open dialog.
		return mParent != null && mParent.isDialogShow();
	}

	/**
	 * Returns null when there is no parent or it has no title bar for pos.
	 */
	public View getTitleView(int pos) {
		return mParent != null ? mParent.getTitleView(pos) : null;
	}

	public void onTitleChanged(int pos, boolean toLeft) {
		if (mParent != null)
			mParent.onTitleChanged(pos, toLeft);
	}

	/**
	 * Only stores the reference; GetClickedEcgData returns it, or null until this is called.
	 */
	public void SetClickEcgData(EcgData ecg) {
		mClickedEcg = ecg;
	}

	public EcgData GetClickedEcgData() {
		return mClickedEcg;
	}
}
