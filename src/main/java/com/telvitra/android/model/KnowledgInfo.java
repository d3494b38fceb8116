package com.telvitra.android.model;

/** One ECG knowledge entry shown by the knowledge page. */
public class KnowledgInfo {
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private String detail;

	public KnowledgInfo(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
