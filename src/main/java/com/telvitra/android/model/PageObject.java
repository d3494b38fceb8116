package com.telvitra.android.model;

import android.view.View;

/**
 * A page with its view and a flag (the page position in PageManager, a list index in
 * ContainerPage).
 */
public class PageObject {
	private int mFlag;
	private View mView;
	private BasePage mPage;

	/**
	 * Empty object: page and view are null.
	 */
	public PageObject() {
		// -1 marks the empty object.
		this(-1, null, null);
	}

	public PageObject(int flag, View view, BasePage page) {
		mFlag = flag;
		mView = view;
		mPage = page;
	}

	public int getFlag() {
		return mFlag;
	}

	public View getView() {
		return mView;
	}

	public BasePage getPage() {
		return mPage;
	}

	public void onAttachedToWindow(int flag, int position) {
		// Only for non-empty objects: after the no-argument constructor mPage is null.
		mPage.onAttachedToWindow(flag, position);
	}
}
