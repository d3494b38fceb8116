package com.telronia.android;

import android.app.Application;

import com.valdarex.android.control.PageManager;

/**
 * The application: keeps the PageManager that MainActivity builds, for HorizontalActivity.
 */
public class GlobalVariables extends Application {
	private PageManager mPageManager;

	public void setPageManagerObject(PageManager pageManager) {
		mPageManager = pageManager;
	}

	public PageManager getPageManagerObject() {
		return mPageManager;
	}
}
