package com.telronia.android.swipelist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telronia.android.ecghandle.EcgData;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart of the heart rates beside the history list. The list shows the newest record first,
 * so list row r is record size-1-r; the chart shows BARS rows from the first visible one, red
 * outside 60..100 bpm, green inside. Its whole height is cut in four equal bands, as the labels beside
 * it: slow (below 60), normal (60..99), a little fast (100..119) and fast (120, full at 180).
 */
public class BarView extends View {
	private static final int BARS = 4;
	private static final int[] BANDS = { 0, 60, 100, 120, 180 };
	public static List<EcgData> mEcgData = new ArrayList<EcgData>();
	private int mIndex;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarView(Context context) {
		super(context);
	}

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetEcgData(ArrayList<EcgData> data) {
		mEcgData = data;
		invalidate();
	}

	/** Shows the bars from list row index on. */
	public void setChange(int index) {
		mIndex = index;
		invalidate();
	}

	/** How high the rate stands, 0..1, with each band a quarter; a band's lowest rate stands just above its foot. */
	private static float level(int hr) {
		int b = 1;
		while (b < BANDS.length - 1 && hr >= BANDS[b])
			b++;
		float in = (Math.min(Math.max(hr, 0), BANDS[BANDS.length - 1] - 1) + 1 - BANDS[b - 1]) / (float) (BANDS[b] - BANDS[b - 1]);
		return (b - 1 + in) / (BANDS.length - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = mEcgData.size();
		if (size == 0) {
			return;
		}
		float slot = getWidth() / (float) BARS;
		float textSize = slot / 4;
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < BARS && mIndex + i < size; i++) {
			int hr = mEcgData.get(size - 1 - mIndex - i).getHr();
			float top = getHeight() * (1 - level(hr));
			boolean inside = top < textSize * 4 / 3;
			mPaint.setColor(hr < 60 || hr > 100 ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x43, 0xA0, 0x47));
			canvas.drawRect(slot * i + slot / 4, top, slot * i + slot * 3 / 4, getHeight(), mPaint);
			mPaint.setColor(inside ? Color.WHITE : Color.DKGRAY);
			canvas.drawText(String.valueOf(hr), slot * i + slot / 2, inside ? top + textSize : top - textSize / 3, mPaint);
		}
	}
}
