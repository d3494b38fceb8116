/*
 * Shows a static page whose only action is going back. The back button and any key press both call
 * showPrevious with the position recorded when the page was attached.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;

/**
 * The about page (layout_explanation). Back returns to the page that opened it.
 */
public class ExplanationPage extends BasePage implements View.OnClickListener {
	/**
	 * Defaults to the main page, so going back still has a target if onAttachedToWindow was never
	 * called.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	public ExplanationPage(Context context, View view, ActivityInterface aif) {
		super(context, view, aif);
		View btn_back = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onAttachedToWindow(int flag, int position) {
		// flag is the fromPos the host passes, the page that opened this one.
		mFromViewFlag = flag;
	}

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_EXPLANATION;
	}

	private void goBack() {
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in, MAnimation.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, not only back, and always leaves the page.
		goBack();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}
	}
}
