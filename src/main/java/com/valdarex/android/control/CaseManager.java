package com.valdarex.android.control;

import android.content.Context;

import com.telvitra.android.model.CaseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The built-in reference ECG cases, read from assets/cases.txt: one case a line,
 * "name|detail|image path under assets"; lines starting with # are comments.
 */
public class CaseManager {

	public static ArrayList<CaseInfo> getCaseLists(Context context) {
		ArrayList<CaseInfo> cases = new ArrayList<CaseInfo>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cases.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\\|");
				if (!line.startsWith("#") && fields.length == 3) {
					cases.add(new CaseInfo(fields[0], fields[1], fields[2]));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cases;
	}
}
