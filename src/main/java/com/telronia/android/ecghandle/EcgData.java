package com.telronia.android.ecghandle;

import java.util.ArrayList;

/** One ECG record: the ecgW row and its samples. */
public class EcgData {
	private int id;
	private long time;
	private String path;
	private int hr;
	private int isup;
	private long deviceid;
	private ArrayList<Integer> ecgList = new ArrayList<Integer>();

	public int getId() {
		return id;
	}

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

	public int getIsup() {
		return isup;
	}

	public void setIsup(int isup) {
		this.isup = isup;
	}

	public long getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(long deviceid) {
		this.deviceid = deviceid;
	}

	public ArrayList<Integer> getEcgList() {
		return ecgList;
	}

	public void setEcgList(ArrayList<Integer> ecgList) {
		this.ecgList = ecgList;
	}
}
