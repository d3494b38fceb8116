/*
 * Drives a dialog panel that lives inside a page layout rather than a system dialog window. The
 * setters return this so calls can be chained, and show and dismiss only toggle visibility. Every
 * method copes with a layout that has no dialog panel by checking for null. dismiss hides both
 * buttons and centres the message again, so each showing must set its buttons again.
 */
package com.valdarex.android.control;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvitra.android.R;

public class MDialog implements View.OnClickListener{
	private View mDialogView;
	private TextView mTitleView;
	private TextView mContentView;
	private Button mBtnOk;
	private Button mBtnCancel;
	
	/**
	 * When set, this listener replaces the default dismiss; it receives the clicked button and
	 * must call dismiss itself to close the panel.
	 */
	private View.OnClickListener mListener;
	
	public MDialog(Context context, View pageView){
		mDialogView = pageView.findViewById(R.id.layout_dialog);
		System.out.println("[MDialog]mDialogView="+mDialogView);
		if(mDialogView != null){
			// Once the panel is found, tv_content and both buttons are used without null checks,
			// so they must exist inside it.
			mTitleView = (TextView)mDialogView.findViewById(R.id.tv_title);
			
			mContentView = (TextView)mDialogView.findViewById(R.id.tv_content);
			mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			mBtnOk = (Button)mDialogView.findViewById(R.id.btn_ok);
			mBtnCancel = (Button)mDialogView.findViewById(R.id.btn_cancel);
			
			mBtnOk.setOnClickListener(this);
			mBtnCancel.setOnClickListener(this);
		}
	}
	
	public MDialog setTitle(int resId){
		// -1 means "leave as is"; the current text stays.
		if(resId != -1 && mTitleView != null){
			mTitleView.setText(resId);
		}
		
		return this;
	}
	
	public MDialog setTitle(String title){
		if(title != null && mTitleView != null){
			mTitleView.setText(title);
		}
		
		return this;
	}
	
	public MDialog setMessage(int resId){
		if(resId != -1 && mContentView != null){
			mContentView.setText(resId);
		}
		
		return this;
	}
	
	public MDialog setMessage(String content){
		if(content != null && mContentView != null){
			// A string message is always left-aligned; call setMsgGravity afterwards to change
			// that. The resource-id overload does not touch gravity.
			mContentView.setGravity(Gravity.LEFT);
			mContentView.setText(content);
		}
		
		return this;
	}
	
	public MDialog setMsgGravity(int gravity){
		if(mContentView != null){
			mContentView.setGravity(gravity);
		}
		
		return this;
	}
	
	public MDialog setPositiveButton(int resId){
		if(mBtnOk != null){
			// -1 hides the button; any other id shows it with that text.
			if(resId == -1)
				mBtnOk.setVisibility(View.GONE);
			else{
				mBtnOk.setVisibility(View.VISIBLE);
				mBtnOk.setText(resId);
			}	
		}
		return this;
	}
	
	public MDialog setNegativeButton(int resId){
		if(mBtnCancel != null){
			if(resId== -1)
				mBtnCancel.setVisibility(View.GONE);
			else{
				mBtnCancel.setVisibility(View.VISIBLE);
				mBtnCancel.setText(resId);
			}
		}
		return this;
	}
	
	public MDialog setOnClickListener(View.OnClickListener listener){
		mListener = listener;
		return this;
	}
	
	public void show(){
		if(mDialogView != null)
			mDialogView.setVisibility(View.VISIBLE);
	}
	

	public boolean isShow(){
		// True only when the panel exists and is VISIBLE; INVISIBLE counts as not shown.
		if(mDialogView != null && mDialogView.getVisibility() == View.VISIBLE){
			return true;
		}
		else
		return false;
	}
	
	public void dismiss(){
		// Resets gravity to centre to undo the left alignment set by setMessage(String).
		if(mContentView != null)
			mContentView.setGravity(Gravity.CENTER);
		if(mDialogView != null)
			mDialogView.setVisibility(View.GONE);
		if(mBtnOk != null)
			mBtnOk.setVisibility(View.GONE);
		if(mBtnCancel != null)
			mBtnCancel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(mListener != null)
			mListener.onClick(v);
		else
			dismiss();
	}
}
