package com.telronia.ecganalysis;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Single-lead ECG processing: a streaming filter for live packets and a whole-record analysis
 * (QRS detection, QRS width, QT, rhythm findings). Plain Java, state per instance.
 */
public class EcgAnalysis {
	// finding series (code shown = series + 1)
	public static final int SERIES_NO_QRS = 0;
	public static final int SERIES_TACHYCARDIA = 1;
	public static final int SERIES_BRADYCARDIA = 2;
	public static final int SERIES_IRREGULAR = 3;
	public static final int SERIES_PREMATURE = 4;
	public static final int SERIES_PAUSE = 5;
	public static final int SERIES_WIDE_QRS = 6;
	public static final int SERIES_LONG_QT = 7;

	// lowest detection threshold: mean squared slope (units per two samples) over the window
	private static final double MIN_ENERGY = 10;

	/**
	 * Every sample/ms conversion divides by this; EcgAnalysisInit keeps it positive, so toMs never
	 * divides by zero.
	 */
	private int mRate = 100;
	// filter state
	private boolean mStarted;
	private double mPrevIn;
	private double mHp;
	private double mLp;
	private double mHpCoef;
	private double mLpCoef;

	/** rate: samples per second; the other two arguments are not used. */
	public void EcgAnalysisInit(int rate, int mode, int gain) {
		mRate = rate > 0 ? rate : 100;
		// baseline removal: first-order high-pass at 0.5 Hz; light low-pass at 25 Hz
		mHpCoef = Math.exp(-2 * Math.PI * 0.5 / mRate);
		// The cutoff is capped at rate/2.5 to stay below half the rate. At 100 Hz, min(25, 40) =
		// 25 and the coefficient is 1 - exp(-1.571) ≈ 0.79. At 50 Hz the cutoff becomes 20.
		mLpCoef = 1 - Math.exp(-2 * Math.PI * Math.min(25.0, mRate / 2.5) / mRate);
		mStarted = false;
	}

	/** Filters one packet; the state carries over to the next packet. Output within -128..127. */
	public int[] EcgFilterMain(int[] in, int len) {
		int[] out = new int[len];
		for (int i = 0; i < len; i++) {
			double x = in[i];
			// The first sample seeds mPrevIn, so the high-pass does not see a step from 0 to the
			// first value.
			if (!mStarted) {
				mStarted = true;
				mPrevIn = x;
				mHp = 0;
				mLp = 0;
			}
			mHp = mHpCoef * (mHp + x - mPrevIn);
			mPrevIn = x;
			mLp += mLpCoef * (mHp - mLp);
			// Clamped to the signed byte range; larger swings are cut off, not scaled.
			out[i] = (int) Math.max(-128, Math.min(127, Math.round(mLp)));
		}
		return out;
	}

	/** Analyses a whole record of filtered samples. Never returns null. */
	public AnalysisResult EcgAnalysisMain2(int[] samples, int len) {
		AnalysisResult result = new AnalysisResult();
		// A null array acts as an empty record; len is capped at the array length.
		int n = samples == null ? 0 : Math.min(len, samples.length);
		ArrayList<AnalysisResult.ArrInfo> found = new ArrayList<AnalysisResult.ArrInfo>();
		int[] r = detectQrs(samples, n);

		// Only records of at least 3 s can report "no QRS"; shorter ones without beats give no
		// finding.
		if (r.length == 0 && n >= 3 * mRate)
			found.add(new AnalysisResult.ArrInfo(SERIES_NO_QRS, 1));

		// QRS onset/offset per beat, then widths and QT
		int[] on = new int[r.length];
		int[] off = new int[r.length];
		ArrayList<Integer> widths = new ArrayList<Integer>();
		for (int k = 0; k < r.length; k++) {
			int[] b = qrsBounds(samples, n, r[k]);
			on[k] = b[0];
			off[k] = b[1];
			widths.add(toMs(off[k] - on[k]));
		}
		ArrayList<Integer> qts = new ArrayList<Integer>();
		// The last beat has no following RR, so it gets no QT.
		for (int k = 0; k + 1 < r.length; k++) {
			int tEnd = tWaveEnd(samples, n, r[k], on[k], off[k], r[k + 1] - r[k]);
			// Beats without a clear T wave are left out of the QT median instead of counting as 0.
			if (tEnd > 0)
				qts.add(toMs(tEnd - on[k]));
		}
		if (!widths.isEmpty())
			result.qrs = median(widths);
		if (!qts.isEmpty())
			result.qt = median(qts);

		// rhythm from the RR intervals
		if (r.length >= 3) {
			ArrayList<Integer> rr = new ArrayList<Integer>();
			long sum = 0;
			for (int k = 1; k < r.length; k++) {
				rr.add(toMs(r[k] - r[k - 1]));
				sum += rr.get(k - 1);
			}
			double meanRr = (double) sum / rr.size();
			int medRr = median(rr);
			// Rate from the mean RR, e.g. 750 ms gives 80 per minute.
			double hr = 60000.0 / meanRr;
			if (hr > 100)
				found.add(new AnalysisResult.ArrInfo(SERIES_TACHYCARDIA, 2));
			else if (hr < 60)
				found.add(new AnalysisResult.ArrInfo(SERIES_BRADYCARDIA, 2));

			// irregular: more than half of the successive RR changes exceed 15% of the median
			int changes = 0;
			for (int k = 1; k < rr.size(); k++) {
				if (Math.abs(rr.get(k) - rr.get(k - 1)) > 0.15 * medRr)
					changes++;
			}
			// Needs at least 5 RR. With 6 RR there are 5 changes, and 3 or more of them mark the
			// rhythm irregular.
			boolean irregular = rr.size() >= 5 && changes * 2 > rr.size() - 1;
			// The premature check runs only when the rhythm is not already irregular.
			if (irregular) {
				found.add(new AnalysisResult.ArrInfo(SERIES_IRREGULAR, 3));
			} else {
				// a short RR followed by a long one
				for (int k = 0; k + 1 < rr.size(); k++) {
					if (rr.get(k) < 0.8 * medRr && rr.get(k + 1) > 1.1 * medRr) {
						found.add(new AnalysisResult.ArrInfo(SERIES_PREMATURE, 2));
						break;
					}
				}
			}
			for (int v : rr) {
				if (v > 2000) {
					found.add(new AnalysisResult.ArrInfo(SERIES_PAUSE, 3));
					break;
				}
			}
			// Bazett: QTc = QT / sqrt(RR in s)
			if (result.qt > 0 && result.qt / Math.sqrt(meanRr / 1000.0) > 460)
				found.add(new AnalysisResult.ArrInfo(SERIES_LONG_QT, 2));
		}
		// qrs stays -1 when no beat was found, so it never triggers this.
		if (result.qrs >= 120)
			found.add(new AnalysisResult.ArrInfo(SERIES_WIDE_QRS, 2));

		result.arr = found.toArray(new AnalysisResult.ArrInfo[found.size()]);
		result.arrcnt = result.arr.length;
		return result;
	}

	/** Clears the filter state; results already returned stay valid. */
	public void Finish() {
		mStarted = false;
		mPrevIn = 0;
		mHp = 0;
		mLp = 0;
	}

	/**
	 * R peak indices: squared slope integrated over 150 ms, a threshold at 30% of its 98th
	 * percentile (at least MIN_ENERGY, so noise alone finds nothing), a 200 ms refractory period,
	 * and the R peak at the largest |x| near each run.
	 */
	private int[] detectQrs(int[] x, int n) {
		// 150 ms window: 15 samples at 100 Hz, at least 1.
		int win = Math.max(1, mRate * 15 / 100);
		if (n < win + 2)
			return new int[0];
		double[] e = new double[n];
		// e[0] and e[n-1] stay 0; the central difference spans two samples.
		for (int i = 1; i < n - 1; i++) {
			double d = x[i + 1] - x[i - 1];
			e[i] = d * d;
		}
		double[] mwi = new double[n];
		double acc = 0;
		for (int i = 0; i < n; i++) {
			acc += e[i];
			if (i >= win)
				acc -= e[i - win];
			// Always divided by the full window, so the first win-1 values rise gradually.
			mwi[i] = acc / win;
		}
		double[] sorted = mwi.clone();
		Arrays.sort(sorted);
		// Percentile index, e.g. n = 1000 gives sorted[979].
		double thr = Math.max(MIN_ENERGY, 0.3 * sorted[(int) (0.98 * (n - 1))]);
		// 200 ms: 20 samples at 100 Hz.
		int refractory = mRate / 5;
		ArrayList<Integer> peaks = new ArrayList<Integer>();
		int i = 0;
		while (i < n) {
			if (mwi[i] < thr) {
				i++;
				continue;
			}
			int start = i;
			while (i < n && mwi[i] >= thr)
				i++;
			// the integrator lags the complex by up to one window
			int from = Math.max(0, start - win);
			int best = from;
			for (int j = from; j < i; j++) {
				if (Math.abs(x[j]) > Math.abs(x[best]))
					best = j;
			}
			// A peak closer than the refractory period to the previous one is dropped; the earlier
			// one is kept.
			if (peaks.isEmpty() || best - peaks.get(peaks.size() - 1) >= refractory)
				peaks.add(best);
		}
		int[] r = new int[peaks.size()];
		for (int k = 0; k < r.length; k++)
			r[k] = peaks.get(k);
		return r;
	}

	/**
	 * Onset and offset of the complex at r: where the slope falls below 20% of its steepest, then
	 * past a Q or S wave.
	 */
	private int[] qrsBounds(int[] x, int n, int r) {
		// Search half-width is 100 ms, and at least 2 samples.
		int w = Math.max(2, mRate / 10);
		// Starts at index 1 at the lowest, because slope at 0 is always 0.
		int up = Math.max(1, r);
		for (int i = Math.max(1, r - w); i <= r; i++) {
			if (slope(x, i) > slope(x, up))
				up = i;
		}
		int down = Math.min(n - 1, r + 1);
		for (int i = r + 1; i <= Math.min(n - 1, r + w); i++) {
			if (slope(x, i) > slope(x, down))
				down = i;
		}
		double thr = 0.2 * Math.max(slope(x, up), slope(x, down));
		int on = up - 1;
		// The onset never goes further back than r - 2w, and never below index 1.
		while (on > Math.max(1, r - 2 * w) && slope(x, on) >= thr)
			on--;
		int off = down;
		while (off < Math.min(n - 2, r + 2 * w) && slope(x, off + 1) >= thr)
			off++;
		// the steep part stops at the bottom of a Q (S) wave: go on over that wave's own slope
		// while it stays above 30% of its steepest, for up to w/2 samples more
		int lo = Math.max(1, on - w / 2);
		int hi = Math.min(n - 2, off + w / 2);
		int q = 0;
		for (int i = lo; i < on; i++)
			q = Math.max(q, slope(x, i));
		int s = 0;
		for (int i = off + 2; i <= hi + 1; i++)
			s = Math.max(s, slope(x, i));
		int e = on - 1;
		while (e > lo && slope(x, e) >= Math.max(2, 0.3 * q))
			e--;
		if (e < on - 1)
			on = e;
		e = off + 1;
		while (e < hi && slope(x, e + 1) >= Math.max(2, 0.3 * s))
			e++;
		if (e > off + 1)
			off = e;
		return new int[] { on, off };
	}

	// |x[i] - x[i-1]|
	private static int slope(int[] x, int i) {
		// Index 0 has no predecessor, so its slope is 0.
		return i < 1 ? 0 : Math.abs(x[i] - x[i - 1]);
	}

	/**
	 * End of the T wave after the complex (r, on, off), rr samples to the next beat: the largest
	 * deflection from the level at the onset after the J point, then where the signal comes back
	 * within 20% of it. Returns -1 when no clear T wave is found.
	 */
	private int tWaveEnd(int[] x, int n, int r, int on, int off, int rr) {
		int base = x[on];
		// The search starts 60 ms after the QRS offset and ends at 60% of the RR.
		int from = off + mRate * 6 / 100;
		int to = Math.min(n - 1, r + rr * 6 / 10);
		if (from >= to)
			return -1;
		int tp = from;
		for (int i = from; i <= to; i++) {
			if (Math.abs(x[i] - base) > Math.abs(x[tp] - base))
				tp = i;
		}
		int amp = Math.abs(x[tp] - base);
		// Deflections under 2 units, or under 5% of the R amplitude, count as no T wave.
		if (amp < 2 || amp < 0.05 * Math.abs(x[r] - base))
			return -1;
		// The return to baseline must come within 75% of the RR.
		int limit = Math.min(n - 1, r + rr * 3 / 4);
		for (int i = tp + 1; i <= limit; i++) {
			if (Math.abs(x[i] - base) < 0.2 * amp)
				return i;
		}
		return -1;
	}

	private int toMs(int samples) {
		// Truncates, e.g. 25 samples at 250 Hz give 100 ms, and 26 give 104.
		return samples * 1000 / mRate;
	}

	private static int median(ArrayList<Integer> v) {
		Integer[] a = v.toArray(new Integer[v.size()]);
		Arrays.sort(a);
		// Upper median for even sizes; v must not be empty.
		return a[a.length / 2];
	}
}
