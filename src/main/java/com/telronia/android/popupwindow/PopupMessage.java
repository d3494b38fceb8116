package com.telronia.android.popupwindow;

/** One row of the main page's popup menu: its text and icon. */
public class PopupMessage {
	private String popup_text;
	private int popup_icon;

	public String getPopup_text() {
		return popup_text;
	}

	public void setPopup_text(String popup_text) {
		this.popup_text = popup_text;
	}

	public int getPopup_icon() {
		return popup_icon;
	}

	public void setPopup_icon(int popup_icon) {
		this.popup_icon = popup_icon;
	}
}
