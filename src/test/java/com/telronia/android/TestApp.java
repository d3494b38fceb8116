package com.telronia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EcgData;
import com.telronia.android.ecghandle.FileTool;
import com.telvitra.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: running the main looper, the server stand-in, a started app, stored records, device frames. */
public final class TestApp {

	/**
	 * Moves the paused main looper forward by ms of virtual time, running what falls due in that
	 * span; no real time passes.
	 */
	public static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the server stand-in and points the app's server hosts at it. */
	public static StubServer serve() throws Exception {
		StubServer server = StubServer.start();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (Map.Entry<String, String> host : server.hostSettings().entrySet())
			e.putString(host.getKey(), host.getValue());
		// commit() writes before returning, so the app already reads the new hosts on its next
		// read.
		e.commit();
		return server;
	}

	/** A later start (the quotes were read): the main page shows. */
	public static MainActivity startMain() {
		// Both flags go in before the activity is built, so the page sees them at its first start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isKnow", true)
				.putBoolean("statement", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The page is checked only after 3.5 s of looper, so work it posts within that time at
		// start has run.
		idle(3500);
		return a;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (the app's threads work beside it), 1000 rounds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms of real time for the app's threads, then runs 10 ms of looper;
		// 1000 rounds caps the wait at about 10 s.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		// A condition still false after the last round fails the test here rather than hanging.
		assertTrue(done.getAsBoolean());
	}

	/** The view of the page on top (the last child of the page frame). */
	public static View top(MainActivity a) {
		ViewGroup g = a.findViewById(R.id.animator);
		// An empty frame gives index -1, and getChildAt then returns null.
		return g.getChildAt(g.getChildCount() - 1);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The back key, then a second of the looper; returns whether the page took the key. */
	public static boolean back(Activity a) {
		boolean taken = a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
		return taken;
	}

	/**
	 * A record stored as the reading stores it: the file through FileTool (only when samples are
	 * given), the ecgW row through DatabaseHelper. Returns the file's path under the files folder.
	 */
	public static String record(long time, int hr, List<Integer> samples) {
		// The path is returned and stored even when samples is null, so the row can point at no
		// file.
		String path = "history/e/" + time + ".avg";
		if (samples != null) {
			EcgData e = new EcgData();
			e.setTime(time);
			e.setEcgList(new ArrayList<Integer>(samples));
			assertTrue(new FileTool().createEcgDatas(app(), e));
		}
		ContentValues v = new ContentValues();
		v.put("time", time);
		v.put("path", path);
		v.put("hr", hr);
		// -1 is what a record holds before upload; the uploading test waits for this column to end
		// in 1.
		v.put("isup", -1);
		DatabaseHelper h = new DatabaseHelper(app(), "telroniaW", 2);
		h.getWritableDatabase().insert("ecgW", null, v);
		h.close();
		return path;
	}

	/** A device frame: the bytes, then their XOR. */
	public static byte[] frame(int... b) {
		byte[] f = new byte[b.length + 1];
		for (int i = 0; i < b.length; i++) {
			f[i] = (byte) b[i];
			// The last byte folds every byte in, e.g. frame(0x01, 0x03) gives 01 03 02.
			f[b.length] ^= (byte) b[i];
		}
		return f;
	}
}
