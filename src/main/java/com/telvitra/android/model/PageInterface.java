/*
 * Lists the lifecycle, arrival and key calls a host makes on a page; BasePage gives each an empty
 * or neutral default.
 */
package com.telvitra.android.model;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.animation.Animation;

/**
 * The calls a host makes on a page.
 */
public interface PageInterface {

	void setFilterObj(int flag, FilterObj filter);

	void setDataType(int type);

	void onAttachedToWindow(int fromPos, int x);

	void onAnimationEnd(Animation animation, int flag);

	void onDetachedFromWindow(int flag);

	/**
	 * Lets the host tell which page this is.
	 */
	int getMyViewPosition();

	boolean onKeyDown(int keyCode, KeyEvent event);

	void onResume();

	void onPause(int flag);

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
