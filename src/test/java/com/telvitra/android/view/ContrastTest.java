/*
 * Drives the comparison screens of HorizontalActivity. A stored record opens in its read view, and
 * the contrast button opens a two-tab list of reference cases and history records. Up to two ticks
 * per tab are accepted, and the title bar's contrast button shows the ticked items beside the
 * record. Records are written through TestApp.record before the activity starts, and the main page
 * is started before each test. The checks cover which layout shows, the texts and images, the tick
 * images, the toasts for too few or too many ticks, the back order, and a temporary folder that
 * exists only while the list or comparison is open.
 */
package com.telvitra.android.view;

import static com.telronia.android.TestApp.back;
import static com.telronia.android.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.telronia.android.Configs;
import com.telronia.android.HorizontalActivity;
import com.telronia.android.TestApp;
import com.telronia.android.ecghandle.EcgView;
import com.telvitra.android.R;
import com.valdarex.android.control.CaseManager;
import com.valdarex.android.control.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContrastTest {

	@Before
	public void reset() {
		// the pages keep the ticks and the opened history row in statics
		SelectPage.mSelectedPos1 = SelectPage.mSelectedPos2 = SelectPage.mSelectedPos3 = SelectPage.mSelectedPos4 = -1;
		HistoryPage.mIndex = 0;
		// Runs after the statics are reset, so every test starts from the main page with no ticks
		// held.
		TestApp.startMain();
	}

	/** A stored record of 400 samples, 60 sin(i / 6). */
	static String record(long time, int hr) {
		ArrayList<Integer> s = new ArrayList<Integer>();
		for (int i = 0; i < 400; i++)
			s.add((int) Math.round(60 * Math.sin(i / 6.0)) & 0xFF);
		return TestApp.record(time, hr, s);
	}

	/** The record shown statically, as the report's ECG button starts it. */
	static ActivityController<HorizontalActivity> show(String path, int hr) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HorizontalActivity.class).putExtra(Configs.Extra_EcgType, 2)
				.putExtra(Configs.Extra_EcgFilePath, path).putExtra("hr", hr);
		ActivityController<HorizontalActivity> c = Robolectric.buildActivity(HorizontalActivity.class, i).setup();
		TestApp.idle(1000);
		return c;
	}

	static void click(Activity a, int parent, int id) {
		View v = a.findViewById(parent).findViewById(id);
		// Fails if the view is hidden, since performClick would fire even on a view the user
		// cannot reach.
		assertTrue(v.isShown());
		v.performClick();
		TestApp.idle(1000);
	}

	/** Taps row pos of a list as a finger would and returns its checkbox. */
	private static ImageView tap(Activity a, int list, int pos) {
		ListView l = (ListView) a.findViewById(list);
		// A ListView's children are only the rows on screen, so the position is offset by the
		// first visible one.
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
		return (ImageView) row.findViewById(R.id.iv_case);
	}

	private static void historyTab(Activity a) {
		((TabHost) a.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		TestApp.idle(500);
	}

	private static int image(ImageView v) {
		// The resource id the drawable was built from, compared against checkbox_checked or
		// checkbox_unchecked.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static void toast(Activity a, int id) {
		assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void referenceComparison() {
		ActivityController<HorizontalActivity> c = show(record(5000, 72), 72);
		HorizontalActivity a = c.get();
		click(a, R.id.layout_read, R.id.btn_contrast);
		assertNotNull(FileManager.getTempAppPath(a));
		assertTrue(a.findViewById(R.id.case_list).isShown());
		assertTrue(a.findViewById(R.id.titlebar_select).isShown());
		// One more than the number of cases, because the list has a header row at position 0.
		assertEquals(CaseManager.getCaseLists(a).size() + 1, ((ListView) a.findViewById(R.id.case_list)).getCount());
		// Positions 1 and 3 are cases 0 and 2 after the header, the two names checked in the
		// comparison.
		assertEquals(R.drawable.checkbox_checked, image(tap(a, R.id.case_list, 1)));
		assertEquals(R.drawable.checkbox_checked, image(tap(a, R.id.case_list, 3)));
		click(a, R.id.titlebar_select, R.id.btn_contrast);

		assertTrue(a.findViewById(R.id.layout_contrast).isShown());
		// The text is the label and the rate passed to show(), joined by a space.
		assertEquals(a.getString(R.string.label_ecg_hr) + " 72", text(a, R.id.tv_ecg_hr));
		assertEquals(CaseManager.getCaseLists(a).get(0).getName(), text(a, R.id.tv_ecg_case1));
		assertEquals(CaseManager.getCaseLists(a).get(2).getName(), text(a, R.id.tv_ecg_case2));
		assertNotNull(((ImageView) a.findViewById(R.id.iv_ecg_case2)).getDrawable());
		assertFalse(a.findViewById(R.id.rl_ecg_1).isShown());
		// the case image opens its detail in the page dialog; back closes the dialog first
		click(a, R.id.case_body2, R.id.iv_ecg_case2);
		assertTrue(a.findViewById(R.id.layout_dialog).isShown());
		assertEquals(CaseManager.getCaseLists(a).get(2).getDetail(), text(a, R.id.tv_content));
		assertTrue(back(a));
		assertFalse(a.findViewById(R.id.layout_dialog).isShown());
		// resuming while the comparison shows
		c.pause().resume();
		assertTrue(a.findViewById(R.id.layout_contrast).isShown());

		// Back from the comparison returns to the list with the temporary folder still present; a
		// second back reaches the read view and removes the folder without finishing the activity.
		assertTrue(back(a));
		assertTrue(a.findViewById(R.id.case_list).isShown());
		assertNotNull(FileManager.getTempAppPath(a));
		assertTrue(back(a));
		assertTrue(a.findViewById(R.id.layout_read).isShown());
		assertNull(FileManager.getTempAppPath(a));
		assertFalse(a.isFinishing());
	}

	@Test
	public void historyComparison() {
		record(1000, 60);
		record(2000, 95);
		// Two older records plus the one shown, so the history list has three rows: the header and
		// the two others.
		HorizontalActivity a = show(record(3000, 72), 72).get();
		click(a, R.id.layout_read, R.id.btn_contrast);
		historyTab(a);
		assertTrue(a.findViewById(R.id.history_list).isShown());
		assertFalse(a.findViewById(R.id.case_list).isShown());
		// the shown record is left out
		assertEquals(3, ((ListView) a.findViewById(R.id.history_list)).getCount());
		tap(a, R.id.history_list, 1);
		tap(a, R.id.history_list, 2);
		click(a, R.id.titlebar_select, R.id.btn_contrast);

		assertTrue(a.findViewById(R.id.layout_contrast).isShown());
		assertFalse(a.findViewById(R.id.case_body1).isShown());
		assertEquals(a.getString(R.string.label_ecg_hr) + " 72", text(a, R.id.tv_ecg_hr));
		// Rows 1 and 2 give the records with rates 60 and 95, in the order they were stored.
		assertEquals(a.getString(R.string.label_ecg_hr) + " 60", text(a, R.id.tv_ecg_hr1));
		assertEquals(a.getString(R.string.label_ecg_hr) + " 95", text(a, R.id.tv_ecg_hr2));
		for (int id : new int[] { R.id.ecg_view, R.id.ecg_view1, R.id.ecg_view2 })
			assertNotNull(((EcgView) a.findViewById(R.id.layout_contrast).findViewById(id)).createBitmap(null, null, null, null));
		// Each title bar's back button steps back the same way the back key does.
		click(a, R.id.titlebar_contrast, R.id.btn_back);
		click(a, R.id.titlebar_select, R.id.btn_back);
		assertTrue(a.findViewById(R.id.layout_read).isShown());
		assertNull(FileManager.getTempAppPath(a));
	}

	@Test
	public void tickRulesAndAlerts() {
		for (int i = 1; i <= 5; i++)
			record(i * 1000, 60 + i);
		HorizontalActivity a = show(record(9000, 72), 72).get();
		click(a, R.id.layout_read, R.id.btn_contrast);
		click(a, R.id.titlebar_select, R.id.btn_contrast);
		// Pressing contrast with no tick shows the select prompt.
		toast(a, R.string.toast_plselect_ecg);
		// two ticks a tab: a third is refused, unticking frees a slot
		tap(a, R.id.case_list, 1);
		tap(a, R.id.case_list, 2);
		// A third tick in the same tab is refused, and that row stays unchecked.
		assertEquals(R.drawable.checkbox_unchecked, image(tap(a, R.id.case_list, 3)));
		toast(a, R.string.toast_select_error);
		assertEquals(R.drawable.checkbox_unchecked, image(tap(a, R.id.case_list, 1)));
		assertEquals(R.drawable.checkbox_checked, image(tap(a, R.id.case_list, 3)));
		// the history tab has its own slots, and contrast takes the tab shown; the tabs keep their place
		int padding = a.findViewById(R.id.tabhost).getPaddingBottom();
		historyTab(a);
		assertEquals(padding, a.findViewById(R.id.tabhost).getPaddingBottom());
		click(a, R.id.titlebar_select, R.id.btn_contrast);
		toast(a, R.string.toast_plselect_ecg);
		// Position 5 is the last of the five older records, with rate 65, because the shown record
		// is left out.
		assertEquals(R.drawable.checkbox_checked, image(tap(a, R.id.history_list, 5)));
		click(a, R.id.titlebar_select, R.id.btn_contrast);
		// With a single history tick, the empty text shows and the second slot is hidden.
		assertTrue(a.findViewById(R.id.textView_kong).isShown());
		assertFalse(a.findViewById(R.id.rl_ecg_2).isShown());
		assertEquals(a.getString(R.string.label_ecg_hr) + " 65", text(a, R.id.tv_ecg_hr1));
	}

	@Test
	public void longHistoryScrollsWithItsTicks() {
		// Thirty records make the list longer than the screen, so its rows get recycled.
		for (int i = 1; i <= 30; i++)
			record(i * 1000, 60 + i);
		HorizontalActivity a = show(record(99000, 72), 72).get();
		click(a, R.id.layout_read, R.id.btn_contrast);
		historyTab(a);
		ListView l = (ListView) a.findViewById(R.id.history_list);
		tap(a, R.id.history_list, 1);
		// scrolled down, the header and the ticked row are reused for other records
		for (int i = 0; i < 20; i++)
			l.scrollListBy(60);
		assertTrue(l.getFirstVisiblePosition() > 1);
		for (int i = 0; i < l.getChildCount(); i++)
			assertEquals(R.drawable.checkbox_unchecked, image((ImageView) l.getChildAt(i).findViewById(R.id.iv_case)));
		for (int i = 0; i < 20; i++)
			l.scrollListBy(-60);
		// Back at the top, child 1 is row 1 again and shows its tick; the view that was recycled
		// from it earlier did not carry the tick along.
		assertEquals(R.drawable.checkbox_checked, image((ImageView) l.getChildAt(1).findViewById(R.id.iv_case)));
		assertEquals(R.drawable.checkbox_unchecked, image((ImageView) l.getChildAt(2).findViewById(R.id.iv_case)));
	}
}
