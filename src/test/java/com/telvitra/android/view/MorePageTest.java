/*
 * Tests the more page and the college page against a StubServer that each test starts and the
 * After method stops. showMore() starts the server and MainActivity and puts the more page on top
 * with showPage. checkUpdate() taps the update row, requires the progress dialog to show at once
 * and waits for it to close or for a toast. Outcomes are read from dialogs, toasts, the started
 * intent, the web view shadow and the downloaded file.
 */
package com.telvitra.android.view;

import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.idle;
import static com.telronia.android.TestApp.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.telronia.android.MainActivity;
import com.telronia.android.TestApp;
import com.telvitra.android.R;
import com.valdarex.android.control.MAnimation;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MorePageTest {
	private StubServer server;
	private MainActivity a;

	/**
	 * Every test here starts the server before this runs.
	 */
	@After
	public void stop() {
		server.stop();
	}

	private void showMore() throws Exception {
		server = TestApp.serve();
		a = TestApp.startMain();
		a.showPage(1, 3, -1, null, -1, MAnimation.push_left_in, MAnimation.push_left_out);
		idle(1000);
	}

	/** Taps the update row: the progress dialog shows until the answer is in. */
	private void checkUpdate() throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		top(a).findViewById(R.id.tv_update).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		// The wait ends on either signal, but the check after the idle still requires the progress
		// dialog to be closed.
		await(() -> !progress.isShowing() || ShadowToast.shownToastCount() > toasts);
		idle(1000);
		assertFalse(progress.isShowing());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		showMore();
		checkUpdate();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(a.getString(R.string.soft_update_info), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets the download dialog replace the question dialog before it is read.
		idle(10);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		// The download dialog is a new dialog that holds the update_progress view.
		assertTrue(download != ask && download.findViewById(R.id.update_progress) != null);
		await(() -> !download.isShowing());
		idle(1000);
		Intent install = shadowOf(a).getNextStartedActivity();
		// The download is saved as download.apk in the files directory and handed to ACTION_VIEW
		// with the package-archive MIME type; its bytes must equal the stub server's app.apk
		// resource.
		File apk = new File(a.getFilesDir(), "download.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (InputStream served = StubServer.class.getResourceAsStream("app.apk")) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
	}

	@Test
	public void sameVersionFailedRequestAndNoNetworkToast() throws Exception {
		showMore();
		// The server now reports version code 1, which the app treats as the current version and
		// answers with soft_update_no.
		server.setVersionCode(1);
		checkUpdate();
		assertEquals(a.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.stop();
		checkUpdate();
		assertEquals(a.getString(R.string.toast_net_error), ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Without a network the tap only shows a toast, so checkUpdate, which expects a progress
		// dialog, is not used here.
		top(a).findViewById(R.id.tv_update).performClick();
		assertEquals(a.getString(R.string.toast_net_failed_checkout_mobile), ShadowToast.getTextOfLatestToast());
		// The synopsis row opens the about page.
		top(a).findViewById(R.id.tv_synopsis).performClick();
		idle(1000);
		assertEquals(R.id.layout_explanation, top(a).getId());
	}

	@Test
	public void bluetoothPromptStartShowsTheConnectingDialogUntilTheTimeout() throws Exception {
		showMore();
		// MorePage is built directly on a layout inflated without a parent, so its Bluetooth
		// prompt can be opened by calling dialog().
		MorePage page = new MorePage(a, a.getLayoutInflater().inflate(R.layout.layout_more, null), a);
		page.dialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.label_connecting_bluetooth), shadowOf(connecting).getMessage().toString());
		// Idling 61000 ms lets the connection timeout pass, which closes the connecting dialog and
		// shows toast_not_bluetooth.
		idle(61000);
		assertFalse(connecting.isShowing());
		assertEquals(a.getString(R.string.toast_not_bluetooth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void collegePageLoadsTheMappedAddressAndBackReturns() throws Exception {
		server = TestApp.serve();
		a = TestApp.startMain();
		a.findViewById(R.id.btn_college).performClick();
		idle(1000);
		WebView web = top(a).findViewById(R.id.wv_myWebView);
		// The web view loads the stub server's HTTP address, and leaving the page by back destroys
		// the web view.
		assertEquals("http://127.0.0.1:" + server.httpPort(), shadowOf(web).getLastLoadedUrl());
		top(a).findViewById(R.id.btn_back).performClick();
		idle(1000);
		assertTrue(a.findViewById(R.id.main_ecg).isShown());
		assertTrue(shadowOf(web).wasDestroyCalled());
	}
}
