/*
 * Shows one of three title bars at a time, each found in the page view and stored by position
 * constant in a table. setCurrentPos swaps bars at once with no animation. onChanged slides the
 * new bar in and the old one out, and the isLeft flag picks the direction. mFromPos and
 * mCurrentPos are shared with the animation listener, which hides the outgoing bar only when its
 * slide-out animation ends.
 */
package com.valdarex.android.control;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telronia.android.Configs;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.PageInterface;

import java.util.Hashtable;

public class ContainerTitleBar {
	/**
	 * Only the three keys put in the constructor are valid; every lookup checks containsKey, so an
	 * unknown position is ignored or yields null.
	 */
	private Hashtable<Integer, View> mTitleViews = new Hashtable<Integer, View>();
	
	private Animation mAnim_slide_leftIn;
	private Animation mAnim_slide_leftOut;
	private Animation mAnim_slide_rightIn;
	private Animation mAnim_slide_rightOut;
	
	/**
	 * The bar being slid out; the animation listener reads it when an out animation ends.
	 */
	private int mFromPos = Configs.VIEW_POSITION_NONE;
	/**
	 * The visible bar; it starts as none, so the first setCurrentPos has no previous bar to hide.
	 */
	private int mCurrentPos = Configs.VIEW_POSITION_NONE;
	
	public ContainerTitleBar(Context context, View pageView, PageInterface pif, ActivityInterface aif){
		View titleBarView_read = pageView.findViewById(R.id.titlebar_read);
		// Hashtable rejects null values, so if an id is missing from pageView this put throws
		// NullPointerException; all three title bar views must exist in the layout.
		mTitleViews.put(Configs.VIEW_POSITION_READ, titleBarView_read);
		
		View titleBarView_select = pageView.findViewById(R.id.titlebar_select);
		mTitleViews.put(Configs.VIEW_POSITION_SELECT, titleBarView_select);
		
		View titleBarView_contrast = pageView.findViewById(R.id.titlebar_contrast);
		mTitleViews.put(Configs.VIEW_POSITION_CONTRAST, titleBarView_contrast);
	
		mAnim_slide_leftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		// All four animations share one listener, which tells them apart by identity.
		mAnim_slide_leftIn.setAnimationListener(mAnimListener);
		mAnim_slide_leftOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		mAnim_slide_leftOut.setAnimationListener(mAnimListener);
		
		mAnim_slide_rightIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		mAnim_slide_rightIn.setAnimationListener(mAnimListener);
		mAnim_slide_rightOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
		mAnim_slide_rightOut.setAnimationListener(mAnimListener);
	}
	
	public void setCurrentPos(int pos){
			// A repeated or unregistered position is ignored, and mFromPos is left untouched.
			if(mCurrentPos != pos && mTitleViews.containsKey(pos)){
				if(mTitleViews.containsKey(mCurrentPos))
					mTitleViews.get(mCurrentPos).setVisibility(View.GONE);
				mCurrentPos = pos;
				mTitleViews.get(pos).setVisibility(View.VISIBLE);
			}
	}
	
	public void onChanged(int pos, boolean isLeft){
		// isLeft passes indices 0 to 1, which keeps the right-in and left-out pair; otherwise 1 to
		// 0 swaps in the left-in and right-out pair.
		if(isLeft)
			onChanged(mCurrentPos, pos, 0, 1);
		else
			onChanged(mCurrentPos, pos, 1, 0);
	}
	
	private int formatPos(int pos){
		// Returns pos unchanged, so lookups use the raw position constants.
		return pos;
	}
	
	private void onChanged(int fromPosition, int toPosition, int fromIndex, int toIndex){
		int fromPos = formatPos(fromPosition);
		int toPos = formatPos(toPosition);

		// Both ends must be registered and differ, or no state changes and no animation runs.
		if(fromPos != toPos && mTitleViews.containsKey(fromPos) && mTitleViews.containsKey(toPos)){
			// Both fields are set before any animation starts, so the end callback hides this
			// transition's outgoing bar.
			mFromPos = fromPos;
			mCurrentPos = toPos;
			// Cancelling all four animations and clearing both views stops any slide still running
			// before the new one begins.
			mAnim_slide_leftIn.cancel();
			mAnim_slide_leftOut.cancel();
			mAnim_slide_rightIn.cancel();
			mAnim_slide_rightOut.cancel();
			
			View from = mTitleViews.get(fromPos);
			View to = mTitleViews.get(toPos);
			from.clearAnimation();
			to.clearAnimation();
	
			Animation inAnim = mAnim_slide_rightIn;
			Animation outAnim = mAnim_slide_leftOut;
			
			// Example: onChanged(pos, false) gives fromIndex 1 and toIndex 0, so 1 > 0 selects
			// slide_in_left for the new bar and slide_out_right for the old one.
			if(fromIndex > toIndex){
				inAnim = mAnim_slide_leftIn;
				outAnim = mAnim_slide_rightOut;
			}

			// The new bar is shown and raised above the old one, which stays visible under it
			// until its out animation ends.
			to.setVisibility(View.VISIBLE);
			to.bringToFront();
			to.startAnimation(inAnim);
			from.startAnimation(outAnim);
		}		
	}
	
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(Animation anim) {
			// Only out animations hide a view; when an in animation ends, nothing changes.
			if((anim == mAnim_slide_leftOut || anim == mAnim_slide_rightOut) && 
					mTitleViews.containsKey(mFromPos)){
				mTitleViews.get(mFromPos).setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}	
	};
	
	public View getTitleView(int pos){
		// Returns null for any position not registered in the constructor.
		int realPos = formatPos(pos);
		if(mTitleViews.containsKey(realPos)){
			return mTitleViews.get(realPos);
		}
		
		return null;
	}
}
