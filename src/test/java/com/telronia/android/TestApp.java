package com.telronia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

/** What the tests share: running the main looper, the server stand-in, a started app. */
public final class TestApp {

	public static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the server stand-in and points the app's server hosts at it. */
	public static StubServer serve() throws Exception {
		StubServer server = StubServer.start();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (Map.Entry<String, String> host : server.hostSettings().entrySet())
			e.putString(host.getKey(), host.getValue());
		e.commit();
		return server;
	}

	/** A later start (the quotes were read): the main page shows. */
	public static MainActivity startMain() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isKnow", true)
				.putBoolean("statement", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(3500);
		return a;
	}
}
