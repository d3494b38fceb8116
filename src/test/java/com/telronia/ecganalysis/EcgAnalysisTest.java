package com.telronia.ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EcgAnalysisTest {

	private static double g(double t, double c, double s) {
		// A bump of height 1 at c, with spread s, in ms.
		return Math.exp(-(t - c) * (t - c) / (2 * s * s));
	}

	/** Synthetic ECG at 100 samples/s: P, Q, R, S and T waves, QRS about 90 ms, QT by Bazett. */
	public static int[] ecg(int bpm, int seconds) {
		int[] x = new int[seconds * 100];
		// rr is the beat interval in ms; k = sqrt(rr in s) widens and moves the T wave, e.g. at 60
		// bpm rr = 1000, k = 1 and T peaks 250 ms after R.
		double rr = 60000.0 / bpm, k = Math.sqrt(rr / 1000);
		for (int i = 0; i < x.length; i++) {
			double v = 0;
			// Beats start at 300 ms, one every rr, up to 1 s past the sample's time (10 ms per
			// sample), so the P wave 150 ms before a later R is included.
			for (double r = 300; r < i * 10 + 1000; r += rr) {
				double d = i * 10 - r;
				v += 12 * g(d, -150, 25) - 12 * g(d, -25, 8) + 100 * g(d, 0, 10) - 25 * g(d, 25, 8) + 30 * g(d, 250 * k, 45 * k);
			}
			x[i] = (int) Math.round(v);
		}
		return x;
	}

	private static AnalysisResult analyse(int[] x, boolean filter) {
		EcgAnalysis a = new EcgAnalysis();
		a.EcgAnalysisInit(100, 0, 100);
		// as a reading stores it: filtered packet by packet
		if (filter)
			x = a.EcgFilterMain(x, x.length);
		return a.EcgAnalysisMain2(x, x.length);
	}

	@Test
	public void ratesWidthsAndQt() {
		for (int bpm : new int[] { 60, 75, 130 }) {
			AnalysisResult r = analyse(ecg(bpm, 10), true);
			assertTrue(bpm + ": qrs " + r.qrs, r.qrs >= 70 && r.qrs <= 110);
			assertTrue(bpm + ": qt " + r.qt, r.qt >= 250 && r.qt <= 420);
			// only the fast rate is a finding
			assertEquals(bpm > 100 ? 1 : 0, r.arrcnt);
			if (bpm > 100)
				assertEquals(EcgAnalysis.SERIES_TACHYCARDIA, r.arr[0].series);
		}
	}

	@Test
	public void flatAndEmptyInputs() {
		// 1000 zero samples are 10 s of flat line: one no-QRS finding, with qrs and qt at -1.
		AnalysisResult r = analyse(new int[1000], true);
		assertEquals(-1, r.qrs);
		assertEquals(-1, r.qt);
		assertEquals(1, r.arrcnt);
		assertEquals(EcgAnalysis.SERIES_NO_QRS, r.arr[0].series);
		// too short to call it missing beats
		assertEquals(0, analyse(new int[200], false).arrcnt);
		r = analyse(new int[0], false);
		assertEquals(0, r.arrcnt);
		assertEquals(-1, r.qrs);
		// null with a length of 0 gives no findings rather than failing.
		assertEquals(0, new EcgAnalysis().EcgAnalysisMain2(null, 0).arrcnt);
	}
}
