/*
 * Acts as the third intro page; its single button moves on to the fourth intro page with a
 * left-push animation.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;

public class QuoteThreePage extends BasePage implements View.OnClickListener {

	private ActivityInterface mAif;

	public QuoteThreePage(Context context, View lay,
			ActivityInterface activityif) {
		super(context, lay, activityif);
		mAif = activityif;
		Button btn = (Button) lay.findViewById(R.id.btn_quote_three);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.btn_quote_three:
			// Uses VIEW_POSITION_NONE as the origin, the same as the first and second intro pages.
			mAif.showPage(Configs.VIEW_POSITION_NONE, Configs.VIEW_POSITION_QUOTE_FOUR, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE,
					MAnimation.push_left_in, MAnimation.push_left_out);
			break;

		}
	}

}
