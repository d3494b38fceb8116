package com.telronia.android.swipelist;

import com.telvitra.android.R;

/** One history row: verdict text, time text, heart rate text and the verdict icon. */
public class SwipeMessage {
	private String text;
	private String time;
	private String hr;
	private int iconid = R.drawable.bg_ecg_normal_en;

	public SwipeMessage(String text, String time, String hr) {
		this.text = text;
		this.time = time;
		this.hr = hr;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	public String getHr() {
		return hr;
	}

	public int getIconid() {
		return iconid;
	}

	public void setIconid(int iconid) {
		this.iconid = iconid;
	}
}
