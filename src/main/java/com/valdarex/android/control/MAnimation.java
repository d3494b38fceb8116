package com.valdarex.android.control;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telvitra.android.R;

/**
 * The page slides: push_left_* move forward (the new page comes in from the right), push_right_*
 * go back. Set by init, which BaseActivity.onCreate calls.
 */
public class MAnimation {
	public static Animation push_left_in;
	public static Animation push_left_out;
	public static Animation push_right_in;
	public static Animation push_right_out;

	public static void init(Context context) {
		push_left_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		push_left_out = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		push_right_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
		push_right_out = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
	}
}
