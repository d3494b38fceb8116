/*
 * Tests the login page against a StubServer that each test starts and the After method stops.
 * start() serves, starts MainActivity and opens the login page; login() fills card and password on
 * the page on top, taps login and waits for a new page or a new toast. Results are read from the
 * page now on top, the latest toast, the progress dialog and the iccard table.
 */
package com.telvitra.android.view;

import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.idle;
import static com.telronia.android.TestApp.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.telronia.android.MainActivity;
import com.telronia.android.TestApp;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telvitra.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
	/**
	 * Set only in start(); stop() calls it without a check, so every test here calls start()
	 * first.
	 */
	private StubServer server;
	private MainActivity a;

	@After
	public void stop() {
		server.stop();
	}

	private void start() throws Exception {
		server = TestApp.serve();
		a = TestApp.startMain();
		a.findViewById(R.id.btn_login).performClick();
		idle(1000);
	}

	/** Types the pair on the login page on top, taps login, and waits for the page to change or a toast. */
	private void login(String card, String pwd) throws InterruptedException {
		// The page is captured before the tap so the wait can detect a page change by identity.
		View v = top(a);
		((EditText) v.findViewById(R.id.et_user)).setText(card);
		((EditText) v.findViewById(R.id.et_pwd)).setText(pwd);
		// A refusal keeps the same page, so the wait also ends when the toast count grows past
		// this value.
		int toasts = ShadowToast.shownToastCount();
		v.findViewById(R.id.btn_login).performClick();
		await(() -> top(a) != v || ShadowToast.shownToastCount() > toasts);
		idle(1000);
	}

	private String text(int id) {
		return TestApp.text(top(a), id);
	}

	@Test
	public void goodPairShowsTheProfileAndReloginUpdatesRowOne() throws Exception {
		start();
		login("1234", "123456");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The card is shown padded with zeros on the left to 18 digits, so 1234 becomes
		// 000000000000001234.
		assertEquals(a.getString(R.string.iccard) + "000000000000001234", text(R.id.ic_text));
		assertEquals(a.getString(R.string.name) + "\u5f20\u4f1f", text(R.id.name_text));
		assertEquals(a.getString(R.string.birth) + "1980-05-12", text(R.id.birthday_text));
		assertEquals(a.getString(R.string.weight) + "70.5Kg", text(R.id.weight_text));
		assertEquals(a.getString(R.string.high) + "175cm", text(R.id.tall_text));
		assertEquals(a.getString(R.string.gender) + a.getString(R.string.man), text(R.id.gender_text));
		assertEquals(a.getString(R.string.crowd) + a.getString(R.string.crowd_Amateur), text(R.id.crowd_text));
		assertEquals(a.getString(R.string.isActive) + a.getString(R.string.crowd_yes), text(R.id.iccardactived_text));
		// The switch button opens the login page again; a second card replaces row 1.
		top(a).findViewById(R.id.btn_select).performClick();
		idle(1000);
		login("5678", "654321");
		assertEquals(a.getString(R.string.name) + "Li Na", text(R.id.name_text));
		// After the second login there is still one iccard row, with id 1 and the new card, so a
		// relogin replaces row 1 and does not add a row.
		SQLiteDatabase db = new DatabaseHelper(a, "telroniaW", 2).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id, card FROM iccard", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals("000000000000005678", c.getString(1));
		c.close();
		// Back returns to the main page.
		top(a).findViewById(R.id.btn_back).performClick();
		idle(1000);
		assertTrue(a.findViewById(R.id.main_ecg).isShown());
	}

	@Test
	public void eachRefusalGivesItsAlert() throws Exception {
		start();
		View page = top(a);
		// Each pair is matched with the alert at the same index; the last pair sends an empty
		// card.
		String[][] cases = { { "42", "123456" }, { "9999", "111111" }, { "1234", "654321" }, { "", "123456" } };
		int[] alerts = { R.string.toast_ic_card_no, R.string.toast_ic_not_activated, R.string.toast_password_error,
				R.string.toast_ic_card_empty };
		for (int i = 0; i < cases.length; i++) {
			login(cases[i][0], cases[i][1]);
			assertEquals(a.getString(alerts[i]), ShadowToast.getTextOfLatestToast());
			// Every refusal leaves the same login page on top.
			assertTrue(top(a) == page);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the server out of reach: the progress dialog closes on an alert
		server.stop();
		login("1234", "123456");
		assertEquals(a.getString(R.string.toast_net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login("1234", "123456");
		assertEquals(a.getString(R.string.toast_net_failed_checkout_mobile), ShadowToast.getTextOfLatestToast());
		// None of the refused or failed logins stored a card.
		Cursor c = new DatabaseHelper(a, "telroniaW", 2).getReadableDatabase().rawQuery("SELECT id FROM iccard", null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
