/*
 * Robolectric tests that drive the history list and the report page of MainActivity, from seeded
 * records to what the screen shows. Records are seeded with the local record helper, and the
 * history page is opened from the main page's history button. Assertions read row texts, icon
 * resource ids, draw calls captured from the bar chart's canvas, database rows and files under the
 * app's files directory. Within a test the steps depend on order: each delete shrinks the list, so
 * later row indexes refer to the rows that remain. One test checks SectionComparator directly,
 * without an activity.
 */
package com.telvitra.android.view;

import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.back;
import static com.telronia.android.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telronia.android.HorizontalActivity;
import com.telronia.android.MainActivity;
import com.telronia.android.TestApp;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EDataFile;
import com.telronia.android.ecghandle.EcgView;
import com.telronia.android.swipelist.BarView;
import com.telronia.android.swipelist.SwipeListView;
import com.telronia.ecganalysis.EcgAnalysisTest;
import com.telvitra.android.R;
import com.telvitra.android.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryReportTest {
	/**
	 * Base timestamp in ms; records are spaced 60000 ms (one minute) from it, and each record's
	 * file under history/e is named by its time, such as T0 + 3 * 60000 + ".avg".
	 */
	private static final long T0 = 1700000000000L;

	/**
	 * Boxes the int samples into the ArrayList that TestApp.record takes; new int[n] gives n zero
	 * samples, a flat trace.
	 */
	private static void record(long time, int hr, int[] samples) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int v : samples)
			list.add(v);
		TestApp.record(time, hr, list);
	}

	/**
	 * Compares icons by the resource id the ImageView's drawable was created from, read through
	 * the Robolectric drawable shadow, rather than by pixels.
	 */
	private static int icon(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The one-second idle lets the page change and list load finish before the caller reads views.
	 */
	private static MainActivity openHistory() {
		MainActivity a = TestApp.startMain();
		a.findViewById(R.id.btn_history).performClick();
		TestApp.idle(1000);
		return a;
	}

	@Test
	public void historyListsNewestFirstWithBandsAndDeletes() throws Exception {
		// hrs[i] is recorded at T0 + i * 60000, so index 4 (100 bpm) is the newest and index 3 (0
		// bpm) is the flat record deleted later.
		int[] hrs = { 60, 175, 75, 0, 100 };
		for (int i = 0; i < hrs.length; i++)
			record(T0 + i * 60000, hrs[i], new int[100]);
		MainActivity a = openHistory();
		SwipeListView lv = (SwipeListView) a.findViewById(R.id.listview);
		assertEquals(5, lv.getChildCount());
		int[] texts = { R.string.duoyundong, R.string.xinlvguoman, R.string.duoyundong, R.string.xinlvguosu, R.string.duoyundong };
		for (int r = 0; r < 5; r++) {
			View row = lv.getChildAt(r);
			// Rows are newest first, so row r shows record 4 - r; row 0 is hrs[4] = 100 at T0 +
			// 240000 and row 4 is hrs[0] = 60 at T0.
			int i = 4 - r;
			assertEquals(String.valueOf(hrs[i]), text(row, R.id.bpm));
			assertEquals(Tools.formatTime(T0 + i * 60000), text(row, R.id.time));
			assertEquals(a.getString(texts[r]), text(row, R.id.msg));
			// Rows whose message is duoyundong expect the normal icon; rows with any other message
			// expect the abnormal one.
			assertEquals(texts[r] == R.string.duoyundong ? R.drawable.bg_ecg_normal_en : R.drawable.bg_ecg_abnormal_en, icon(row, R.id.icon));
		}
		assertTrue(a.findViewById(R.id.barview).isShown());
		assertFalse(a.findViewById(R.id.cover).isShown());
		// each bar's top stands in its band label's row (100 a little fast, 0 slow, 75 normal, 175 fast), its number in the chart
		BarView bars = a.findViewById(R.id.barview);
		// Drawing into a bitmap-backed canvas lets the legacy canvas shadow record each rect and
		// text draw in order, and the loop reads them back by index.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
		bars.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		// The label ids are listed in the same order as the drawn rects and texts they are matched
		// with, index i to index i.
		int[] labels = { R.id.textview_join1, R.id.textview_join3, R.id.textview_join2, R.id.textview_join };
		int[] at = new int[2], band = new int[2];
		bars.getLocationInWindow(at);
		for (int i = 0; i < labels.length; i++) {
			View label = a.findViewById(labels[i]);
			label.getLocationInWindow(band);
			// The rect's top is in the chart's own coordinates, so the chart's window y is added
			// before comparing it with the label's window y; the test is half-open, band[1] <= top
			// < band[1] + height.
			float top = at[1] + drawn.getDrawnRect(i).top;
			assertTrue(i + ": " + top, top >= band[1] && top < band[1] + label.getHeight());
			// The text baseline must lie at least one text size below the canvas top, or the
			// number would be cut off above the chart.
			assertTrue(drawn.getDrawnTextEvent(i).y >= drawn.getDrawnTextEvent(i).paint.getTextSize());
		}

		// swipe row 1 (the flat record, 0 bpm) open and press its delete panel
		View row = lv.getChildAt(1);
		// The drag runs along the row's vertical middle with x going 250, 150, 50: 200 px to the
		// left over 150 ms.
		int y = row.getTop() + row.getHeight() / 2;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 50, y, 0));
		assertTrue(lv.getRightViewWidth() > 0);
		// The row is scrolled by exactly the right panel's width, so the panel is fully open when
		// it is clicked.
		assertEquals(lv.getRightViewWidth(), row.getScrollX());
		row.findViewById(R.id.item_right).performClick();
		TestApp.idle(100);
		// Index 3 is the 0 bpm record; its file must be gone, along with its list entry, its chart
		// entry and its database row.
		File flat = new File(a.getFilesDir(), "history/e/" + (T0 + 3 * 60000) + ".avg");
		assertFalse(flat.exists());
		assertEquals(4, lv.getCount());
		assertEquals(4, BarView.mEcgData.size());
		// Opens the app's database by the same name and version to check that no ecgW row with
		// hr=0 is left.
		DatabaseHelper h = new DatabaseHelper(a, "telroniaW", 2);
		assertEquals(0, h.getReadableDatabase().query("ecgW", null, "hr=0", null, null, null, null).getCount());
		h.close();
		// With the old row 1 deleted, row 1 now holds the next older record, index 2 at 75 bpm.
		assertEquals("75", text(lv.getChildAt(1), R.id.bpm));

		// a row whose file is gone: the progress dialog closes and no report opens
		assertTrue(new File(a.getFilesDir(), "history/e/" + (T0 + 4 * 60000) + ".avg").delete());
		// Row 0 is the newest record, whose file was deleted just above; the wait ends once the
		// latest dialog is no longer showing.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(lv.isShown());

		// deleting the rest leaves the cover and hides the bars
		while (lv.getCount() > 0) {
			// Always deletes row 0 until the adapter is empty; each idle lets one deletion settle
			// before the count is read again.
			lv.getChildAt(0).findViewById(R.id.item_right).performClick();
			TestApp.idle(100);
		}
		assertTrue(a.findViewById(R.id.cover).isShown());
		assertFalse(a.findViewById(R.id.barview).isShown());
		// Every .avg file has been removed, not only the list rows.
		assertEquals(0, new File(a.getFilesDir(), "history/e").list().length);
	}

	@Test
	public void recordsSortNewestFirstAndTiesKeepTheirOrder() {
		// a and b tie at T0, and Collections.sort is stable, so the expected c, a, b shows that
		// the comparator puts later times first and returns 0 for equal times.
		EDataFile a = new EDataFile(), b = new EDataFile(), c = new EDataFile();
		a.setTime(T0);
		b.setTime(T0);
		c.setTime(T0 + 60000);
		List<EDataFile> l = new ArrayList<EDataFile>(Arrays.asList(a, b, c));
		Collections.sort(l, new SectionComparator());
		assertEquals(Arrays.asList(c, a, b), l);
	}

	/**
	 * Waits until the report view exists, idles so its fields are filled, then returns its root
	 * view, where the report fields are looked up.
	 */
	private static View tapRow(MainActivity a, int row) throws InterruptedException {
		SwipeListView lv = (SwipeListView) a.findViewById(R.id.listview);
		lv.performItemClick(lv.getChildAt(row), row, row);
		await(() -> a.findViewById(R.id.report_report) != null);
		TestApp.idle(1000);
		return a.findViewById(R.id.report_report).getRootView();
	}

	/** On a phone of 1233 x 2673 px the history is built from layout_history_copy. */
	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	public void reportOfATappedRecordAndItsStaticDisplay() throws Exception {
		// Newest first, rows 0 to 3 are: 75 bpm and 130 bpm with samples from EcgAnalysisTest.ecg,
		// then 0 bpm and 75 bpm with 1000 zero samples each.
		record(T0 - 60000, 75, new int[1000]);
		record(T0, 0, new int[1000]);
		record(T0 + 60000, 130, EcgAnalysisTest.ecg(130, 10));
		record(T0 + 120000, 75, EcgAnalysisTest.ecg(75, 10));
		MainActivity a = openHistory();
		View p = tapRow(a, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Tools.formatTime(T0 + 120000), text(p, R.id.report_time));
		// The arguments are the score, the face icon, the analysis colour, the heart-rate line,
		// the QT and QRS lines and the warning text.
		report(p, "100", R.drawable.bg_report_normal, a.getResources().getColor(R.color.darkgreen), "Heart rate: 75bpm",
				"QT interval: 350 ms\nQRS duration: 90 ms", a.getString(R.string.exception_no));
		assertEquals(a.getString(R.string.st_normol), text(p, R.id.report_st));

		// the ECG button shows the same record statically
		p.findViewById(R.id.btn_ecg).performClick();
		// The ECG button starts another activity instead of changing page; Robolectric only
		// captures the intent, so the test builds HorizontalActivity from it.
		Intent i = shadowOf(a).getNextStartedActivity();
		HorizontalActivity h = Robolectric.buildActivity(HorizontalActivity.class, i).setup().get();
		TestApp.idle(1000);
		assertEquals(a.getString(R.string.title_static_ecg), text(h, R.id.tv_title));
		assertEquals("Heart rate: 75", text(h, R.id.tv_ecg_hr_read));
		assertEquals(a.getString(R.string.id_15), text(h, R.id.tv_ecg_state));
		// The ECG view of the static record can render itself into a bitmap.
		assertNotNull(((EcgView) h.findViewById(R.id.ecg_view)).createBitmap("", new Point(0, 0), new Paint(), null));

		// back to the history, then the fast record and the flat line
		back(a);
		assertTrue(a.findViewById(R.id.listview).isShown());
		report(tapRow(a, 1), "80", R.drawable.bg_report_high, Color.RED, "Heart rate: 130bpm",
				"QT interval: 280 ms\nQRS duration: 90 ms", a.getString(R.string.ifyouyichang));
		back(a);
		report(tapRow(a, 2), "50", R.drawable.bg_report_low, Color.RED, "Heart rate: 0bpm",
				"QT interval: not measured\nQRS duration: not measured", a.getString(R.string.ifyouyichang));
		// a normal rate whose intervals could not be measured reports the failed analysis
		back(a);
		// Row 3 is the oldest record: a flat trace saved with a normal 75 bpm.
		assertEquals(a.getString(R.string.error), text(tapRow(a, 3), R.id.report_st));
	}

	/**
	 * Checks every report field in one call; the face is compared by drawable resource id and the
	 * analysis by its current text colour.
	 */
	private static void report(View p, String score, int face, int colour, String hr, String qt, String warning) {
		assertEquals(score, text(p, R.id.report_report));
		assertEquals(face, icon(p, R.id.report_smile));
		assertEquals(colour, ((TextView) p.findViewById(R.id.report_Analysis)).getCurrentTextColor());
		assertEquals(hr, text(p, R.id.report_hr));
		assertEquals(qt, text(p, R.id.report_qt));
		assertEquals(warning, text(p, R.id.report_waring));
	}
}
