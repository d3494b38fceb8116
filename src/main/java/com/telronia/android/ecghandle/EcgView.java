package com.telronia.android.ecghandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * ECG trace on a grid. Live samples (from any thread) go to a ring of the last VISIBLE samples:
 * drawn as a sweep in real (monitor) mode, scrolling otherwise. File data is drawn whole,
 * scaled to the width.
 */
public class EcgView extends View {
	// samples across the width: 5 s at 100 Hz; one small grid cell = 4 samples (0.04 s)
	private static final int VISIBLE = 500;
	private static final int CELL_SAMPLES = 4;
	private static final int SWEEP_GAP = 10;

	private final Object mLock = new Object();
	private final int[] mRing = new int[VISIBLE];
	private int mWritten = 0;
	private boolean mPending = false;
	private int mPendingValue;
	private boolean mRealMode = false;
	private int[] mFileDatas = null;

	private final Paint mGridPaint = new Paint();
	private final Paint mBoldPaint = new Paint();
	private final Paint mTracePaint = new Paint();

	public EcgView(Context context) {
		this(context, null);
	}

	public EcgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EcgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGridPaint.setColor(0xFFF6CFCF);
		mBoldPaint.setColor(0xFFE89A9A);
		mTracePaint.setColor(0xFF1A1A1A);
		mTracePaint.setStrokeWidth(2);
		mTracePaint.setAntiAlias(true);
	}

	/** Adds a live sample; isPacketStart marks a packet whose first value is usually sent again. */
	public void setEcgData(boolean isPacketStart, int value) {
		synchronized (mLock) {
			if (isPacketStart) {
				if (mPending)
					add(mPendingValue);
				mPending = true;
				mPendingValue = value;
				return;
			}
			// the packet's first value repeated after the marker is drawn once
			if (mPending && mPendingValue != value)
				add(mPendingValue);
			mPending = false;
			add(value);
		}
		postInvalidate();
	}

	private void add(int value) {
		mRing[mWritten % VISIBLE] = value;
		mWritten++;
	}

	public void enableRealMode() {
		synchronized (mLock) {
			mRealMode = true;
		}
		postInvalidate();
	}

	public void disableRealMode() {
		synchronized (mLock) {
			mRealMode = false;
		}
		postInvalidate();
	}

	/** Shows a stored record; the list is copied, signed or unsigned bytes alike. */
	public void showEcgFileDatas(ArrayList<Integer> datas) {
		int[] copy = new int[datas.size()];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = (byte) datas.get(i).intValue();
		}
		synchronized (mLock) {
			mFileDatas = copy;
		}
		postInvalidate();
	}

	public void EcgViewReset() {
		synchronized (mLock) {
			mWritten = 0;
			mPending = false;
			mFileDatas = null;
		}
		postInvalidate();
	}

	/**
	 * The shown trace with the text on an opaque bitmap, or null when there is no data.
	 * The last argument is not used (callers pass null).
	 */
	public Bitmap createBitmap(String text, Point textPos, Paint textPaint, Bitmap unused) {
		int w = getWidth() > 0 ? getWidth() : 800;
		int h = getHeight() > 0 ? getHeight() : 300;
		Bitmap bitmap;
		synchronized (mLock) {
			boolean noData = mFileDatas == null ? mWritten == 0 && !mPending : mFileDatas.length == 0;
			if (noData)
				return null;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			drawAll(new Canvas(bitmap), w, h);
		}
		if (text != null)
			new Canvas(bitmap).drawText(text, textPos.x, textPos.y, textPaint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (mLock) {
			drawAll(canvas, getWidth(), getHeight());
		}
	}

	private void drawAll(Canvas canvas, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		canvas.drawColor(Color.WHITE);
		float cell = (float) w * CELL_SAMPLES / VISIBLE;
		int n = 0;
		for (float x = 0; x < w; x += cell, n++)
			canvas.drawLine(x, 0, x, h, n % 5 == 0 ? mBoldPaint : mGridPaint);
		n = 0;
		for (float y = h / 2f; y >= 0; y -= cell, n++)
			canvas.drawLine(0, y, w, y, n % 5 == 0 ? mBoldPaint : mGridPaint);
		n = 1;
		for (float y = h / 2f + cell; y < h; y += cell, n++)
			canvas.drawLine(0, y, w, y, n % 5 == 0 ? mBoldPaint : mGridPaint);

		if (mFileDatas != null) {
			// whole record scaled to the width
			int len = mFileDatas.length;
			float dx = len > 1 ? (float) w / (len - 1) : 0;
			for (int i = 1; i < len; i++)
				canvas.drawLine((i - 1) * dx, y(mFileDatas[i - 1], h), i * dx, y(mFileDatas[i], h), mTracePaint);
			return;
		}
		int count = Math.min(mWritten, VISIBLE);
		float dx = (float) w / VISIBLE;
		if (mRealMode) {
			// sweep: the slot under the cursor is overwritten, a gap runs ahead of it
			int cursor = mWritten % VISIBLE;
			for (int i = 1; i < count; i++) {
				if (i == cursor || (i > cursor && i <= cursor + SWEEP_GAP && mWritten > VISIBLE))
					continue;
				canvas.drawLine((i - 1) * dx, y(mRing[i - 1], h), i * dx, y(mRing[i], h), mTracePaint);
			}
		} else {
			// scrolling: the last count samples from the left, the newest at the right end once full
			int first = mWritten - count;
			for (int k = 1; k < count; k++) {
				int a = mRing[(first + k - 1) % VISIBLE];
				int b = mRing[(first + k) % VISIBLE];
				canvas.drawLine((k - 1) * dx, y(a, h), k * dx, y(b, h), mTracePaint);
			}
		}
	}

	// -128..127 around the middle line
	private static float y(int v, int h) {
		return h / 2f - v * (h * 0.45f) / 128f;
	}
}
