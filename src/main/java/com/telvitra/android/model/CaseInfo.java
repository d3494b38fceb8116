package com.telvitra.android.model;

/** A reference ECG case: its name, a description and the path of its image under assets/. */
public class CaseInfo {
	private String name;
	private String detail;
	private String assetPath;

	public CaseInfo(String name, String detail, String assetPath) {
		this.name = name;
		this.detail = detail;
		this.assetPath = assetPath;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Relative to assets/, as Tools.getImageFromAssetsFile expects.
	 */
	public String getAssetPath() {
		return assetPath;
	}
}
