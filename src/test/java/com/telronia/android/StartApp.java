package com.telronia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvitra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The README's start command: the app in its host (Robolectric) against the server stand-in.
 * Waits out the splash, walks the first-start quotes, prints each page that shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int[] IDS = { R.id.btn_quote_one, R.id.btn_quote_two, R.id.btn_quote_three, R.id.btn_quote_four, R.id.main_ecg };
	private static final String[] NAMES = { "quote page (22)", "quote page (23)", "quote page (24)", "quote page (25)", "main page (1)" };

	private static int shown(MainActivity a) {
		for (int i = 0; i < IDS.length; i++) {
			View v = a.findViewById(IDS[i]);
			if (v != null && v.isShown())
				return i;
		}
		return -1;
	}

	@Test
	public void start() throws Exception {
		StubServer server = TestApp.serve();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestApp.idle(3500);
		int page = shown(a);
		while (page >= 0) {
			System.out.println("Page shown: " + NAMES[page]);
			if (page == IDS.length - 1)
				break;
			a.findViewById(IDS[page]).performClick();
			TestApp.idle(1000);
			page = shown(a);
		}
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}
}
