package com.telronia.android.ecghandle;

import android.content.Context;

import java.util.ArrayList;

/** Writes an SPP record to history/e/<time>.avg; the ecgW row is inserted by the caller. */
public class FileTool_SPP {

	public boolean createEcgDatas(Context ctx, ArrayList<Integer> ecgList, int hr, long time) {
		// same .avg format as FileTool, written before the caller clears the list
		EcgData ecg = new EcgData();
		ecg.setEcgList(ecgList);
		ecg.setHr(hr);
		ecg.setTime(time);
		return new FileTool().createEcgDatas(ctx, ecg);
	}
}
