package com.telronia.android.net;

import android.content.Context;
import android.os.Handler;

/** Handler on the main thread of the given context, handed to the progress dialog of a request. */
public class YCHttpHandler extends Handler {

	public YCHttpHandler(Context context) {
		super(context.getMainLooper());
	}
}
