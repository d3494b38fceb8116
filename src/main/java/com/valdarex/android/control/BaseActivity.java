package com.valdarex.android.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telronia.android.net.YCHttpHandler;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.model.PageObject;

import java.util.ArrayList;

/**
 * Hosts pages in the view group getAnimatorResId names (a FrameLayout), as a stack: showPage
 * puts a new page on top, showPrevious goes back down and destroys what it leaves. Lifecycle,
 * key and result calls go to the page on top.
 */
public abstract class BaseActivity extends Activity implements ActivityInterface {
	private final ArrayList<PageObject> mPages = new ArrayList<PageObject>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ViewGroup mAnimator;
	private ProgressDialog mProgressDialog;

	public abstract PageObject createPage(int position);

	public abstract int getAnimatorResId();

	public abstract int getViewNoneFlag();

	public abstract int getNonePositioin();

	public abstract int getMainPosition();

	/**
	 * Called once the activity is created and its content set.
	 */
	public abstract void onFinishedInit();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content is left to the subclass, which may still request window features.
		super.onCreate(savedInstanceState);
		MAnimation.init(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onFinishedInit();
			}
		});
	}

	private ViewGroup getAnimator() {
		// Looked up late: the subclass sets the content after super.onCreate.
		if (mAnimator == null)
			mAnimator = (ViewGroup) findViewById(getAnimatorResId());
		return mAnimator;
	}

	private PageObject getCurrentPage() {
		return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
	}

	@Override
	public void showPage(int fromPos, int toPos, int flag, FilterObj filter, int x, Animation inAnim, Animation outAnim) {
		PageObject po = createPage(toPos);
		// MainActivity gives an empty object while it has no PageManager.
		if (po.getPage() == null || po.getView() == null)
			return;
		// The filter first: some pages read it in onAttachedToWindow.
		po.getPage().setFilterObj(toPos, filter);
		po.getPage().onAttachedToWindow(fromPos, x);
		PageObject from = getCurrentPage();
		mPages.add(po);
		getAnimator().addView(po.getView());
		switchPage(from, po, flag, inAnim, outAnim, false);
	}

	@Override
	public void showPrevious(int toPos, Animation inAnim, Animation outAnim) {
		PageObject from = mPages.remove(mPages.size() - 1);
		int index = -1;
		for (int i = mPages.size() - 1; i >= 0 && index < 0; i--) {
			if (mPages.get(i).getFlag() == toPos)
				index = i;
		}
		PageObject to;
		if (index >= 0) {
			// Pages between the target and the one being left are closed at once.
			while (mPages.size() > index + 1) {
				PageObject po = mPages.remove(mPages.size() - 1);
				po.getPage().onDestroy();
				getAnimator().removeView(po.getView());
			}
			to = mPages.get(index);
		} else {
			// Not in the stack (a report opened from the main page goes back to the history):
			// built anew, returning to the page below it, or to the main page.
			to = createPage(toPos);
			PageObject below = getCurrentPage();
			to.getPage().setFilterObj(toPos, null);
			to.getPage().onAttachedToWindow(below != null ? below.getFlag() : getMainPosition(), getViewNoneFlag());
			mPages.add(to);
			getAnimator().addView(to.getView());
		}
		switchPage(from, to, getViewNoneFlag(), inAnim, outAnim, true);
	}

	/**
	 * Slides page to in over page from. When the slides are over (at once, posted, if there are
	 * none) from is hidden and detached, and destroyed if asked, and to gets onAnimationEnd.
	 * The end is timed by the animations' length: the MAnimation objects are shared, so an
	 * AnimationListener on them would reach other users too.
	 */
	private void switchPage(final PageObject from, final PageObject to, final int flag, final Animation inAnim,
			Animation outAnim, final boolean destroyFrom) {
		long duration = 0;
		View toView = to.getView();
		toView.setVisibility(View.VISIBLE);
		toView.bringToFront();
		if (inAnim != null) {
			toView.startAnimation(inAnim);
			duration = inAnim.computeDurationHint();
		}
		if (from != null && outAnim != null) {
			from.getView().startAnimation(outAnim);
			duration = Math.max(duration, outAnim.computeDurationHint());
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (from != null) {
					// A quick return may have made it the current page again.
					if (from != getCurrentPage())
						from.getView().setVisibility(View.GONE);
					from.getPage().onDetachedFromWindow(flag);
					if (destroyFrom) {
						from.getPage().onDestroy();
						getAnimator().removeView(from.getView());
					}
				}
				// A page left just before the activity ended is still destroyed above; the new
				// one was destroyed with the activity and gets nothing more.
				if (!isDestroyed())
					to.getPage().onAnimationEnd(inAnim, flag);
			}
		}, duration);
	}

	@Override
	public void showAlert(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showProgressDialog(YCHttpHandler handler, String title, String message) {
		hideProgressDialog();
		mProgressDialog = ProgressDialog.show(this, title, message, true, true);
	}

	@Override
	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}

	@Override
	public void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		PageObject po = getCurrentPage();
		// Pages are handed Back alone; other keys (volume) go on to the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && po != null && po.getPage().onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		PageObject po = getCurrentPage();
		if (po != null)
			po.getPage().onResume();
	}

	@Override
	public void onPause() {
		PageObject po = getCurrentPage();
		if (po != null)
			po.getPage().onPause(getViewNoneFlag());
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PageObject po = getCurrentPage();
		if (po != null)
			po.getPage().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Every page still in the stack is destroyed, top first.
		while (!mPages.isEmpty()) {
			mPages.remove(mPages.size() - 1).getPage().onDestroy();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}
}
