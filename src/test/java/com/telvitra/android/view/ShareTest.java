/*
 * Checks the send button of the record-reading layout. The first test shows a stored record,
 * presses send and inspects the JPEG written under Configs.getProPath(): it must have the trace
 * view's size, its dark pixels must follow the samples' sine column by column, and magenta text
 * must sit in its top fifth; a chooser must wrap a send intent carrying that file. The second test
 * removes a record's file and expects toasts instead of sharing or comparing.
 */
package com.telvitra.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import org.robolectric.annotation.GraphicsMode;
import android.net.Uri;
import android.view.View;

import com.telronia.android.Configs;
import com.telronia.android.HorizontalActivity;
import com.telronia.android.TestApp;
import com.telvitra.android.R;
import com.valdarex.android.control.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics mode makes Robolectric really rasterize views, so the saved JPEG holds drawn
 * pixels to test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	@Test
	public void sharesTheStoredTraceAsJpeg() throws Exception {
		TestApp.startMain();
		HorizontalActivity a = ContrastTest.show(ContrastTest.record(5000, 72), 72).get();
		ContrastTest.click(a, R.id.layout_read, R.id.btn_send);

		File jpg = new File(Configs.getProPath(), "picName.jpg");
		assertTrue(jpg.isFile());
		byte[] bytes = Files.readAllBytes(jpg.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		View trace = a.findViewById(R.id.layout_read).findViewById(R.id.ecg_view);
		assertEquals(trace.getWidth(), b.getWidth());
		assertEquals(trace.getHeight(), b.getHeight());
		// the record's 400 samples, 60 sin(i / 6), drawn across the width: dark in every column, above
		// the middle where high, below where low; the magenta text above the trace
		int w = b.getWidth(), h = b.getHeight(), text = 0;
		// Every sixth column from 2 is probed, and each probed column must hold at least one dark
		// trace pixel.
		for (int x = 2; x < w; x += 6) {
			// Maps the column to sample index x*399/(w-1), so the first column is sample 0 and the
			// last is 399; with w = 400, x = 14 gives sin(14/6) ≈ 0.72, with the amplitude dropped
			// as only the sign is compared.
			double sample = Math.sin(x * 399.0 / (w - 1) / 6);
			int sum = 0, n = 0;
			for (int y = 0; y < h; y++) {
				int p = b.getPixel(x, y);
				// Dark pixels in the top fifth are left out so the text there cannot pull the
				// trace's mean row upward.
				if (Color.red(p) < 100 && y > h / 5) {
					sum += y;
					n++;
				}
				if (Color.red(p) > 200 && Color.green(p) < 100 && Color.blue(p) > 200 && y < h / 5)
					text++;
			}
			assertTrue(n > 0);
			// Samples near zero are skipped because the line crosses the middle there; in the
			// example 0.72 > 0.5, so the mean dark row must lie above h/2.
			if (Math.abs(sample) > 0.5)
				assertEquals(sample > 0, sum / n < h / 2);
		}
		assertTrue(text > 0);

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(a.getString(R.string.lable_intent_share_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aRecordWithoutDataIsNeitherSentNorCompared() {
		TestApp.startMain();
		// the row is there, its file is not: nothing is drawn
		String path = ContrastTest.record(6000, 72);
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), path).delete());
		HorizontalActivity a = ContrastTest.show(path, 72).get();
		ContrastTest.click(a, R.id.layout_read, R.id.btn_send);
		assertEquals(a.getString(R.string.toast_nodata_send), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ContrastTest.click(a, R.id.layout_read, R.id.btn_contrast);
		assertEquals(a.getString(R.string.toast_nodata_contrast), ShadowToast.getTextOfLatestToast());
		// Comparing a record without data must not leave a temporary app path behind.
		assertNull(FileManager.getTempAppPath(a));
		assertTrue(a.findViewById(R.id.layout_read).isShown());
	}
}
