package com.telvitra.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

/**
 * A ViewAnimator that shows a given view (adding it first if needed) and reports when the switch
 * is over.
 */
public class MViewAnimator extends ViewAnimator {

	public interface OnAnimatorHelperListener {
		void onAnimationEnd(Animation animation, int flag, int fromPos);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDoMySelf = false;
	private OnAnimatorHelperListener mListener;

	public MViewAnimator(Context context) {
		super(context);
	}

	public MViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * true: the animator itself tells its listener when each switch ends.
	 */
	public void setDoMySelf(boolean doMySelf) {
		mDoMySelf = doMySelf;
	}

	public void setOnAnimatorHelperListener(OnAnimatorHelperListener listener) {
		mListener = listener;
	}

	/**
	 * Shows child with the current in/out animations, adding it first if it is not a child yet.
	 * With doMySelf set, the listener gets (in-animation, flag, fromPos) once the in-animation
	 * has run, or straight after this call when there is none. The boolean has no effect (every
	 * caller passes false).
	 */
	public void setDisplayedChild(View child, boolean b, final int flag, final int fromPos) {
		// addView throws for a view that already has a parent, so a child is added only once.
		if (indexOfChild(child) < 0) {
			addView(child);
		}
		// The index is looked up again because addView may have changed it.
		setDisplayedChild(indexOfChild(child));
		if (mDoMySelf && mListener != null) {
			// Captured now, so a later change of the in-animation does not alter what is reported.
			final Animation inAnim = getInAnimation();
			// Timed by the animation's length rather than an AnimationListener: the MAnimation
			// objects are shared, so a listener set on them would reach other users too.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListener.onAnimationEnd(inAnim, flag, fromPos);
				}
			}, inAnim == null ? 0 : inAnim.computeDurationHint());
		}
	}
}
