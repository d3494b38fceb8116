package com.telronia.android.json.obj;

/** Version check answer: the latest version code and the address of its APK. */
public class UpdatesObj {
	private int code;
	private String url;

	public UpdatesObj(int code, String url) {
		this.code = code;
		this.url = url;
	}

	public int getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}
}
