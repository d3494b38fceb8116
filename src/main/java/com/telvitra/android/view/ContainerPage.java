/*
 * Keeps a set of sub-pages in one MViewAnimator, builds them when attached at the read position,
 * and switches between them by view position. showPage moves forward and attaches the target with
 * the caller's position. showPrevious moves back and marks the page being left, which
 * destroyItemPage destroys when the back animation ends or at the start of the next showPrevious.
 * setCurrentPage picks the slide direction from index order, and lifecycle, key and result calls
 * go to the page at mCurrentPageIndex.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import com.telronia.android.Configs;
import com.valdarex.android.control.ContainerTitleBar;
import com.valdarex.android.control.MAnimation;
import com.valdarex.android.control.MDialog;
import com.telvitra.android.R;
import com.telvitra.android.bluetooth.BtEventHandler;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.model.PageObject;
import com.telvitra.android.widget.MViewAnimator;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.ArrayList;

/**
 * Holds a list of sub-pages in one animator and forwards lifecycle, key and result calls to the
 * page at mCurrentPageIndex. The list is empty until onAttachedToWindow gets the read position, so those
 * forwarding calls fail before then.
 */
public class ContainerPage extends BasePage implements View.OnClickListener {

	/**
	 * Sub-pages in build order; the list index is what setCurrentPage compares to choose a slide
	 * direction.
	 */
	private ArrayList<PageObject> mPages = new ArrayList<PageObject>();
	private int mCurrentPageIndex = 0;
	/**
	 * Set through setFilterObj, handed to the read page on attach and destroyed in onDestroy.
	 */
	private FilterObj mFilter;
	private MDialog mDialog;
	private ContainerTitleBar mContainerTitleBar;
	private MViewAnimator container_animator;
	private BluetoothIBridgeAdapter mBtAdapter=null;
	private BtEventHandler mBtEvent=null;
	public Context mContext;
	/**
	 * Passed to each sub-page just before it is shown.
	 */
	private int mDataType = Configs.DATA_TYPE_NONE;
	private boolean isFinishedInit = false;
	private ActivityInterface mAif;

	public ContainerPage(Context context, View rootView, ActivityInterface aif, BluetoothIBridgeAdapter btadapter, BtEventHandler btevent) {
		super(context, rootView, aif);
		mContext = context;
		mAif = aif;
		mBtAdapter = btadapter;
		mBtEvent = btevent;
		mDialog = new MDialog(context, rootView);
		mContainerTitleBar = new ContainerTitleBar(context, rootView, this, aif);
		container_animator = (MViewAnimator)rootView.findViewById(R.id.container_animator);
		container_animator.setDoMySelf(true);
		// End-of-animation events come back through animationListener, which finishes the attach
		// and destroys pages left behind.
		container_animator.setOnAnimatorHelperListener(animationListener);
	}

	/**
	 * Both overloads fill and show the one MDialog built in the constructor, so there is only ever
	 * one dialog.
	 */
	@Override
	public void showDialog(int title, int content, int okID, int cancelID,View.OnClickListener listener) {
		mDialog.setTitle(title).setMessage(content).setPositiveButton(okID).setNegativeButton(cancelID).setOnClickListener(listener).show();
	}

	@Override
	public void showDialog(String title, String content, int okID,int cancelID, View.OnClickListener listener) {
		mDialog.setTitle(title).setMessage(content).setPositiveButton(okID).setNegativeButton(cancelID).setOnClickListener(listener).show();		
	}

	@Override
	public void hideDialog() {
		mDialog.dismiss();
	}
	@Override
	public boolean isDialogShow() {
		return mDialog.isShow();
	}
	@Override
	public View getTitleView(int pos) {
		return mContainerTitleBar.getTitleView(pos);
	}

	/**
	 * 动画显示之后做的事情
	 * 
	 * @param animation
	 */
	private void onAttachFinished(Animation animation, int flag) {
		// The size check keeps this from failing while no pages have been built yet.
		if (mCurrentPageIndex < mPages.size()) {
			mPages.get(mCurrentPageIndex).getPage().onAnimationEnd(animation, flag);
		}
	}

	@Override
	public void setFilterObj(int flag, FilterObj filter) {
		mFilter = filter;
	}

	@Override
	public void showPage(int pos, FilterObj filter) {
		// Pages are matched by their own view position, not by index; if none matches, nothing
		// changes.
		int size = mPages.size();
		for (int i = 0; i < size; i++) {
			PageObject po = mPages.get(i);
			if (pos == po.getPage().getMyViewPosition()) {
				PageObject curPo =  mPages.get(mCurrentPageIndex);
				po.getPage().setFilterObj(pos, filter);
				// The target gets the current page's view position as the place it was opened
				// from: moving from read to select hands it the read position.
				po.getPage().onAttachedToWindow(curPo.getPage().getMyViewPosition(), Configs.VIEW_FLAG_NONE);
				onTitleChanged(pos, true);
				// Direction 0 marks a forward move; the animator passes it back as the listener's
				// flag.
				setCurrentPage(i, 0);
				break;
			}
		}
	}
	
	/**
	 * Index of the page left by showPrevious, waiting to be destroyed; -1 means none is pending.
	 */
	private int mPreviousIndex = -1;
	@Override
	public void showPrevious(int pos, FilterObj filter) {
		 //在这里销毁，在切换前销毁。
		destroyItemPage();
		// The page being left is marked here and destroyed once the back animation ends with flag
		// -1.
		mPreviousIndex = mCurrentPageIndex;
		int size = mPages.size();
		for (int i = 0; i < size; i++) {
			PageObject po = mPages.get(i);
			if (pos == po.getPage().getMyViewPosition()) {
				onTitleChanged(pos, false);
				// -1 is the value animationListener checks before destroying the page that was
				// left.
				setCurrentPage(i, -1 );
				break;
			}
		}
	
	}
	
	/**
	 * 销毁preObject
	 */
	private void destroyItemPage() {
		if(mPreviousIndex!=-1){
			PageObject prePo = mPages.get(mPreviousIndex);
			// Reset before onDestroy, so a second call from the listener or the next showPrevious
			// cannot destroy the same page twice.
			mPreviousIndex = -1;
			prePo.getPage().onDestroy();	
		}

	}

	@SuppressLint("InflateParams")
	@Override
	public void onAttachedToWindow(int flag, int position) {
		 //根据需求初始化页面
		View needShowView = null;
		// Only the read position builds pages. The read page is added first at index 0 and is shown; the
		// select and contrast pages are added at 1 and 2 so showPage can move to them by view
		// position.
		if(position==Configs.VIEW_POSITION_READ){
			// A later attach replaces the pages of an earlier one: they are destroyed and taken out
			// of the animator, and index 0 is the read page again.
			for (PageObject old : mPages) {
				old.getPage().onDestroy();
				container_animator.removeView(old.getView());
			}
			mPages.clear();
			mCurrentPageIndex = 0;
			mPreviousIndex = -1;
			View readView = LayoutInflater.from(mContext).inflate(R.layout.layout_read, null);
			mPages.add(new PageObject(0, readView, new ReadPage(mContext,readView, mAif, this,mBtAdapter)));
			needShowView=readView;
			 //------------------------------以下两项为关联页面-----------------------------------------------
			View selectView = LayoutInflater.from(mContext).inflate(R.layout.layout_select, null);
			mPages.add(new PageObject(1, selectView, new SelectPage(mContext, selectView, mAif, this)));
			 
			View contrastView = LayoutInflater.from(mContext).inflate(R.layout.layout_contrast, null);
			mPages.add(new PageObject(2, contrastView, new ContrastPage(mContext, contrastView, mAif, this)));
	 		
		}
		
		if(needShowView!=null){
			// Animations are cleared so the first page appears at once instead of sliding in.
			container_animator.setInAnimation(null);
			container_animator.setOutAnimation(null);
			container_animator.setDisplayedChild(needShowView, false, 0, -1);
			mContainerTitleBar.setCurrentPos(position);
			// mCurrentPageIndex was reset to 0 above, so these calls set up the read page.
			mPages.get(mCurrentPageIndex).getPage().setDataType(mDataType);
			mPages.get(mCurrentPageIndex).getPage().setFilterObj(flag, mFilter);
			mPages.get(mCurrentPageIndex).onAttachedToWindow(flag, position);
		}
		 
		 
	}

	@Override
	public void onTitleChanged(int pos, boolean toLeft) {
		mContainerTitleBar.onChanged(pos, toLeft);
	}

	/**
	 * 设置当前位置
	 * 
	 * @param to
	 */
	private void setCurrentPage(int to, int from) {
		// Moving to the index already shown does nothing: no animation and no data type update.
		if (mCurrentPageIndex != to) {
			Animation inAnim = MAnimation.push_left_in;
			Animation outAnim = MAnimation.push_left_out;
			// A lower target index counts as a return: contrast at 2 to read at 0 uses the
			// push_right pair, while read at 0 to select at 1 keeps push_left.
			if (mCurrentPageIndex > to) {
				inAnim = MAnimation.push_right_in;
				outAnim = MAnimation.push_right_out;
			}
			mCurrentPageIndex = to;
			container_animator.setInAnimation(inAnim);
			container_animator.setOutAnimation(outAnim);
			// The data type is set before the view is displayed, so the page has it when it
			// appears.
			mPages.get(to).getPage().setDataType(mDataType);
			container_animator.setDisplayedChild(mPages.get(to).getView(), false, from, -1);
		}
	}
 
	@Override
	public void setDataType(int type) {
		mDataType = type;
	}

	@Override
	public void onAnimationEnd(Animation animation, int flag) {
		// Unlike onAttachFinished this has no size check, so it fails if no page was built.
		mPages.get(mCurrentPageIndex).getPage().onAnimationEnd(animation, flag);	
		if (!isFinishedInit) {
			isFinishedInit = true;
		}
	}

	@Override
	public void onDetachedFromWindow(int flag) {
		mPages.get(mCurrentPageIndex).getPage().onDetachedFromWindow(flag);
	}

	@Override
	public int getMyViewPosition() {
		return mPages.get(mCurrentPageIndex).getPage().getMyViewPosition();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns whatever the current sub-page returns, so whether the key is consumed is up to
		// that page.
		return mPages.get(mCurrentPageIndex).getPage().onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		mPages.get(mCurrentPageIndex).getPage().onResume();
	}

	@Override
	public void onDestroy() {
		System.out.println("[ContainerPage]onDestroy");
		// Only the sub-page now shown is destroyed here; pages left by showPrevious go through
		// destroyItemPage.
		mPages.get(mCurrentPageIndex).getPage().onDestroy();
		if (mFilter != null) {
			mFilter.destroy();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("[ContainerPage]onActivityResult");
		mPages.get(mCurrentPageIndex).getPage().onActivityResult(requestCode, resultCode, data);
	}

	private MViewAnimator.OnAnimatorHelperListener animationListener=new
		MViewAnimator.OnAnimatorHelperListener() {
			@Override
			public void onAnimationEnd(Animation animation, int flag, int fromPos) {
				// fromPos is handed to the current page as its flag.
				onAttachFinished(animation, fromPos);
				// Of the calls in this class, only showPrevious passes -1, so only back moves
				// destroy the page left behind.
				if(flag==-1){
					destroyItemPage();
				}
				 
			}
	};
	
	@Override
	public void onClick(View v) {
		// No view ids are handled, so clicks have no effect.
		int id = v.getId();
		switch (id) {
		 
		default:
			break;
		}
	}


}
