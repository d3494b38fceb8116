package com.telvitra.android.model;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

import com.telronia.android.net.YCHttpHandler;

/**
 * What a page asks of the activity that hosts it.
 */
public interface ActivityInterface {

	/**
	 * Shows page toPos, which returns to fromPos. flag is passed to the pages' animation and
	 * detach calls, x to the new page's onAttachedToWindow.
	 */
	void showPage(int fromPos, int toPos, int flag, FilterObj filter, int x, Animation inAnim, Animation outAnim);

	/**
	 * Goes back to page toPos and destroys the page being left.
	 */
	void showPrevious(int toPos, Animation inAnim, Animation outAnim);

	void showAlert(int resId);

	/**
	 * hideProgressDialog closes it, and that call may come from a worker thread.
	 */
	void showProgressDialog(YCHttpHandler handler, String title, String message);

	/**
	 * May be called from any thread.
	 */
	void hideProgressDialog();

	void hideSoftInput(View v);

	void finish();

	void startActivityForResult(Intent intent, int requestCode);
}
