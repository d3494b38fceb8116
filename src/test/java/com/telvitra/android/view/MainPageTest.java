/*
 * Tests the main page of MainActivity: the newest-record summary and its report, the heart-rate
 * bands at their edges, the empty state, the terms dialog, the page buttons, the popup menu, the
 * history chart height on two screens and the Bluetooth fields cleared on destroy. Each test
 * writes preferences and database rows first, then builds the activity through start(). Pages are
 * reached by clicking and idling, and are checked by whether a view with the page's id is shown.
 */
package com.telvitra.android.view;

import static com.telronia.android.TestApp.app;
import static com.telronia.android.TestApp.back;
import static com.telronia.android.TestApp.record;
import static com.telronia.android.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telronia.android.HorizontalActivity;
import com.telronia.android.MainActivity;
import com.telronia.android.TestApp;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telvitra.android.R;
import com.valdarex.android.control.PageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	/** A later start, the terms as given; the main page shows. */
	private static ActivityController<MainActivity> start(boolean statement) {
		// Both flags are committed before the activity is built, so its start-up reads them;
		// statement false brings up the terms dialog, as the terms test shows.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isKnow", true).putBoolean("statement", statement).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The 3500 ms idle lets delayed start-up work finish; the popup test counts one update
		// check after it.
		TestApp.idle(3500);
		return c;
	}

	private static void insert(String table, ContentValues v) {
		// Uses the same database name and version as the other tests, and closes the helper after
		// the single insert.
		DatabaseHelper h = new DatabaseHelper(app(), "telroniaW", 2);
		h.getWritableDatabase().insert(table, null, v);
		h.close();
	}

	/**
	 * A page that has been removed gives null, which counts as not shown.
	 */
	private static boolean shown(MainActivity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	private static void tap(View v) {
		v.performClick();
		TestApp.idle(1000);
	}

	@Test
	public void summaryShowsTheNewestOfTwoRecordsAndOpensItsReport() {
		TimeZone zone = TimeZone.getDefault();
		// UTC fixes the formatted time asserted below regardless of the machine's zone; the
		// finally block restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// The older record has no samples and the newer one has 300 samples of 128; only the
			// newer one is summarised.
			record(1600000000000L, 72, null);
			// the newest record with its file, for its report
			record(1700000000000L, 130, Collections.nCopies(300, 128));
			MainActivity a = start(true).get();
			assertEquals("130", text(a, R.id.ecg_text));
			assertEquals("2023/11/14 22:13", text(a, R.id.ecg_time));
			assertEquals(app().getString(R.string.xintiaoguokuai), text(a, R.id.ecg_warn));
			tap(a.findViewById(R.id.main_ecg));
			assertTrue(shown(a, R.id.report_time));
			assertTrue(text(a, R.id.report_hr).contains("130"));
			assertFalse(shown(a, R.id.main_ecg));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void heartRateBandsAtTheirEdges() {
		ActivityController<MainActivity> c = start(true);
		// Each pair straddles one edge; the expected bands are 120 and up, 100 to 119, 60 to 99,
		// 50 to 59 and below 50, so each edge value belongs to the higher band.
		int[] hr = { 120, 119, 100, 99, 60, 59, 50, 49 };
		int[] band = { R.string.xintiaoguokuai, R.string.xintiaoshaokuai, R.string.xintiaoshaokuai, R.string.xintiaozhengchang,
				R.string.xintiaozhengchang, R.string.xintiaoshaoman, R.string.xintiaoshaoman, R.string.xintiaoguoman };
		for (int i = 0; i < hr.length; i++) {
			// Each record is 1 ms newer than the one before, so it becomes the newest, and
			// pause/resume makes the page read the summary again.
			record(1700000000000L + i, hr[i], null);
			c.pause().resume();
			assertEquals("hr " + hr[i], app().getString(band[i]), text(c.get(), R.id.ecg_warn));
		}
	}

	@Test
	public void emptyTableShowsPlaceholdersAndNoReport() {
		MainActivity a = start(true).get();
		assertEquals(app().getString(R.string.text_kong), text(a, R.id.ecg_text));
		assertEquals("", text(a, R.id.ecg_time));
		assertEquals(app().getString(R.string.no_data), text(a, R.id.ecg_warn));
		tap(a.findViewById(R.id.main_ecg));
		// With no records, tapping the summary shows a toast and stays on the main page.
		assertEquals(app().getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a, R.id.main_ecg));
	}

	@Test
	public void termsDisagreeFinishesAndOkIsStored() {
		MainActivity a = start(false).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Disagreeing finishes the activity and leaves statement false, so the next build shows
		// the dialog again.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle(100);
		assertTrue(a.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("statement", false));

		// Clears the shadow's latest dialog so each later check only sees dialogs from the newly
		// built activity.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestApp.idle(3500);
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(100);
		assertFalse(d.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("statement", false));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestApp.idle(3500);
		// Once OK has stored statement true, a later start shows no terms dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buttonsOpenTheirPages() {
		MainActivity a = start(true).get();
		// The main page is held through main_ecg's parent so its buttons stay reachable after
		// other pages are shown.
		View main = (View) a.findViewById(R.id.main_ecg).getParent();
		// login without an iccard row, the user centre with row 1
		tap(main.findViewById(R.id.btn_login));
		assertTrue(shown(a, R.id.layout_login));
		back(a);
		assertTrue(main.isShown());
		// With no iccard row the login button opens the login page; once this row exists it opens
		// the user centre.
		ContentValues v = new ContentValues();
		v.put("card", "123456789012345678");
		v.put("name", "Ann");
		v.put("weight", "70.5");
		v.put("tall", "175.0");
		insert("iccard", v);
		tap(main.findViewById(R.id.btn_login));
		assertTrue(shown(a, R.id.layout_usercenter));
		back(a);

		tap(main.findViewById(R.id.btn_history));
		assertTrue(shown(a, R.id.layout_history));
		back(a);

		tap(main.findViewById(R.id.btn_college));
		assertTrue(shown(a, R.id.layout_college));
		back(a);
		// Without an active network the college button only shows a toast and the main page stays.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(main.findViewById(R.id.btn_college));
		assertEquals(app().getString(R.string.toast_net_failed_checkout_mobile), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isShown());

		tap(main.findViewById(R.id.btn_read));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HorizontalActivity.class.getName(), i.getComponent().getClassName());
		// The read button starts HorizontalActivity with Extra_EcgType 0.
		assertEquals(0, i.getIntExtra("Extra_EcgType", -1));
	}

	/** The history from the main page; the height of its chart panel in dp (160 small layout, 220 large). */
	private static int historyChartDp() {
		MainActivity a = start(true).get();
		tap(a.findViewById(R.id.btn_history));
		// Turns the chart panel's pixel height back into dp by dividing by density; at density 1.5
		// a height of 330 px gives 220.
		return Math.round(a.findViewById(R.id.lv_bv).getLayoutParams().height / a.getResources().getDisplayMetrics().density);
	}

	/** A tablet of 800 x 1280 px at density 1.5. */
	@Test
	@Config(qualifiers = "w533dp-h853dp-hdpi")
	public void historyOnAMidDensityTabletHasTheLargeLayout() {
		assertEquals(220, historyChartDp());
	}

	/** A phone of 1440 x 3201 px. */
	@Test
	@Config(qualifiers = "w480dp-h1067dp-xxhdpi")
	public void historyOnATallPhoneHasTheLargeLayout() {
		assertEquals(220, historyChartDp());
	}

	@Test
	public void popupChecksForUpdatesAndOpensTheAboutPage() {
		MainActivity a = start(true).get();
		// the automatic check ran once, on the first animation end
		assertEquals(1, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
		// Row 0 runs the update check, which gives a toast and a second UpdateAgent log entry, and
		// row 1 opens the about page; each item click closes the popup.
		for (int row = 0; row < 2; row++) {
			tap(a.findViewById(R.id.main_popup));
			PopupWindow p = shadowOf(app()).getLatestPopupWindow();
			assertTrue(p.isShowing());
			ListView list = p.getContentView().findViewById(R.id.popup_list);
			assertEquals(2, list.getAdapter().getCount());
			// The row view is taken straight from the adapter so its text can be checked and then
			// clicked.
			View item = list.getAdapter().getView(row, null, list);
			assertEquals(app().getString(row == 0 ? R.string.jianchagenxin : R.string.guanyuruanjian), text(item, R.id.popup_text));
			list.performItemClick(item, row, row);
			TestApp.idle(1000);
			assertFalse(p.isShowing());
		}
		assertTrue(ShadowToast.showedToast(app().getString(R.string.danqianyijinshizuixinbanben)));
		assertEquals(2, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
		assertTrue(shown(a, R.id.layout_explanation));
		tap(a.findViewById(R.id.layout_explanation).findViewById(R.id.btn_back));
		assertTrue(shown(a, R.id.main_ecg));
		// Leaving the about page by its back button removes it from the hierarchy rather than
		// hiding it.
		assertNull(a.findViewById(R.id.layout_explanation));

		tap(a.findViewById(R.id.main_popup));
		ListView list = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TestApp.idle(1000);
		assertTrue(shown(a, R.id.layout_explanation));
		// System back leaves the about page the same way as its own back button.
		back(a);
		assertTrue(shown(a, R.id.main_ecg));
		assertNull(a.findViewById(R.id.layout_explanation));
		// returning to the page does not check again
		assertEquals(2, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
	}

	@Test
	public void bluetoothAdapterReachesThePageManagerUntilDestroy() throws Exception {
		ActivityController<MainActivity> c = start(true);
		// mAdapter and mBtEvent are private and are read by reflection; both are set after start
		// and both are null after pause, stop and destroy.
		PageManager pm = c.get().mPageManager;
		Field adapter = PageManager.class.getDeclaredField("mAdapter");
		Field events = PageManager.class.getDeclaredField("mBtEvent");
		adapter.setAccessible(true);
		events.setAccessible(true);
		assertNotNull(adapter.get(pm));
		assertNotNull(events.get(pm));
		c.pause().stop().destroy();
		assertNull(adapter.get(pm));
		assertNull(events.get(pm));
	}
}
