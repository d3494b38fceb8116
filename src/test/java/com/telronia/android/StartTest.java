package com.telronia.android;

import static com.telronia.android.TestApp.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.telvitra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static void tap(MainActivity a, int id) {
		assertTrue(a.findViewById(id).isShown());
		a.findViewById(id).performClick();
		idle(1000);
	}

	@Test
	public void firstStartWalksTheQuotesToTheMainPage() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Keys are swallowed during the splash.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
		idle(3500);
		tap(a, R.id.btn_quote_one);
		tap(a, R.id.btn_quote_two);
		tap(a, R.id.btn_quote_three);
		tap(a, R.id.btn_quote_four);
		assertTrue(a.findViewById(R.id.main_ecg).isShown());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isKnow", false));
	}

	@Test
	public void laterStartGoesStraightToTheMainPage() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isKnow", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2900);
		assertTrue(a.findViewById(R.id.main_ecg) == null);
		idle(600);
		assertTrue(a.findViewById(R.id.main_ecg).isShown());
		assertTrue(a.findViewById(R.id.btn_quote_one) == null);
	}
}
