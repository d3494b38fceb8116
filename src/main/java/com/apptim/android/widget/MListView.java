package com.apptim.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

/** ListView whose rows fade in one after another when it is first laid out, unless turned off. */
public class MListView extends ListView {

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAllowFirstAnimate(true);
	}

	public void setAllowFirstAnimate(boolean allow) {
		if (allow) {
			Animation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			setLayoutAnimation(new LayoutAnimationController(fade, 0.2f));
		} else {
			setLayoutAnimation(null);
		}
	}
}
