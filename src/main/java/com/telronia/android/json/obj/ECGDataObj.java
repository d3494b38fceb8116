package com.telronia.android.json.obj;

/** One ecgW row as the select and contrast pages pass it on. */
public class ECGDataObj {
	private int id;
	private long time;
	private String path;
	private int hr;

	public void setId(int id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}
}
