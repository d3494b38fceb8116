package com.telronia.android.json.obj;

/** Login answer of the server: the session id and whether the login succeeded. */
public class YCLoginObj {
	private String sessionId;
	private boolean status;

	public YCLoginObj(String sessionId, boolean status) {
		this.sessionId = sessionId;
		this.status = status;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isStatus() {
		return status;
	}
}
