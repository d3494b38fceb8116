/*
 * Acts as the last intro page. Its button stores a true "isKnow" flag in the default shared
 * preferences and then opens the main page with a left-push animation.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.PageObject;

import java.util.ArrayList;

public class QuoteFourPage extends BasePage implements View.OnClickListener {
	private ActivityInterface mAif;
	private Context mContext;
	private ArrayList<PageObject> mPageHistorys = new ArrayList<PageObject>();

	public QuoteFourPage(Context context, View lay,
			ActivityInterface activityif) {
		super(context, lay, activityif);
		mContext = context;
		mAif = activityif;
		Button btn = (Button) lay.findViewById(R.id.btn_quote_four);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.btn_quote_four:
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = preferences.edit();
			// The flag is written under the key "isKnow" in the app's default preferences, so any
			// reader must use that same file and key.
			editor.putBoolean("isKnow", true);
			// commit writes to storage before returning, so the flag is saved before the main page
			// is shown.
			editor.commit();
			// Like the other intro pages, passes VIEW_POSITION_NONE as the origin instead of its
			// own position.
			mAif.showPage(Configs.VIEW_POSITION_NONE, Configs.VIEW_POSITION_MAIN, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE,
					MAnimation.push_left_in, MAnimation.push_left_out);
			break;

		}
	}
	
}
