package com.telronia.ecganalysis;

/** Result of EcgAnalysis.EcgAnalysisMain2: findings and intervals (ms, -1 when not measured). */
public class AnalysisResult {
	/** One finding; series + 1 is the code shown by Configs.formatEcgAnalysis. */
	public static class ArrInfo {
		public int series;
		public int warninglevel;

		public ArrInfo(int series, int warninglevel) {
			this.series = series;
			this.warninglevel = warninglevel;
		}
	}

	/**
	 * Always equal to arr.length once EcgAnalysisMain2 has filled the result.
	 */
	public int arrcnt;
	public ArrInfo[] arr = new ArrInfo[0];
	public int qt = -1;
	public int qrs = -1;
}
