package com.telvitra.android.model;

import java.util.ArrayList;

/**
 * Carries data from one page to the next: a tag, a number and a list.
 */
public class FilterObj {
	private Object mTag;
	// 0 by default: ReportPage reads 1 as "latest record".
	private int mFlag = 0;
	/**
	 * Null until setObjs is called, and null again after destroy.
	 */
	private ArrayList<Object> mObjs;

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setObjs(ArrayList<Object> objs) {
		mObjs = objs;
	}

	public ArrayList<Object> getObjs() {
		return mObjs;
	}

	/**
	 * Drops the references; the list itself is left to its owner.
	 */
	public void destroy() {
		// After this, getTag and getObjs return null; the flag is kept.
		mTag = null;
		mObjs = null;
	}
}
