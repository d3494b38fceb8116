package com.evvevan.android.bluetooth;

import static com.telronia.android.TestApp.app;
import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.frame;
import static com.telronia.android.ecghandle.BluetoothSPPTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telronia.android.TestApp;
import com.telronia.android.ecghandle.EcgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EcgControllerTest {

	static class States implements EcgController.OnEcgHelperListener {
		final List<Integer> states = new ArrayList<Integer>();
		public void onEcgStateChanged(int state, int heartRate) {
		}
		public void onStateResponed(int state) {
			states.add(state);
		}
		public void onModeResponed(int mode) {
			states.add(100 + mode);
		}
		public void onAdapterEnabled(boolean enable) {
		}
	}

	/** A full simple-mode packet (length 0x6A): state, hr, 100 samples from first on. */
	static byte[] packet(int hr, int first) {
		int[] b = new int[111];
		int[] head = { 0x4F, 0x02, 0x12, 0x34, 0x6A, 0x56, 0x78, 0x02, 0x01, 0x00, hr };
		System.arraycopy(head, 0, b, 0, 11);
		for (int i = 11; i < 111; i++)
			b[i] = first + i - 11;
		return frame(b);
	}

	/** Runs a record from a found device to the end frame; returns the two packets sent. */
	static byte[][] measure(States l, BluetoothDevice d) throws Exception {
		assertArrayEquals(QUERY, read(d, 9));
		send(d, mode(1));
		assertArrayEquals(READY, read(d, 9));
		byte[][] p = { packet(75, 0x10), packet(76, 0x90) };
		send(d, p[0], p[1], END);
		await(() -> l.states.contains(9) && rows().size() == 1);
		return p;
	}

	@Test
	public void unbondedRecorderPairsAndItsRecordIsPostedToUploadHeart1() throws Exception {
		StubServer server = TestApp.serve();
		card("000000000000005678", "654321", 1);
		States l = new States();
		EcgController c = new EcgController(app(), l);
		c.setEcgView(new EcgView(app()));
		c.startScan();
		BluetoothDevice d = found("yicheng", BluetoothDevice.BOND_NONE);
		assertEquals("1234", new String(shadowOf(d).getPin()));
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		TestApp.idle(1010);
		byte[][] p = measure(l, d);
		assertEquals("[3, 5, 101, 9]", l.states.toString());
		await(() -> rows().get(0).endsWith(" 1"));

		String[] row = rows().get(0).split(" ");
		assertEquals("75 255", row[2] + " " + row[3]);
		byte[] file = Files.readAllBytes(new File(app().getFilesDir(), row[1]).toPath());
		assertEquals(19 + 222, file.length);
		assertArrayEquals(Arrays.copyOf(p[1], 111), Arrays.copyOfRange(file, 19 + 111, file.length));
		StubServer.Upload u = server.uploads().get(0);
		assertEquals("000000000000005678 75 " + new File(row[1]).getName(), u.card + " " + u.heartrate + " " + u.filename);
		assertEquals(200, u.data.length);
		assertArrayEquals(Arrays.copyOfRange(p[0], 11, 111), Arrays.copyOf(u.data, 100));
		assertArrayEquals(Arrays.copyOfRange(p[1], 11, 111), Arrays.copyOfRange(u.data, 100, 200));
		server.stop();
	}

	@Test
	public void bondedRecorderWithoutNetworkKeepsTheRecordUnsent() throws Exception {
		StubServer server = TestApp.serve();
		card("000000000000005678", "654321", 1);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		States l = new States();
		EcgController c = new EcgController(app(), l);
		c.setEcgView(new EcgView(app()));
		c.startScan();
		measure(l, found("telronia", BluetoothDevice.BOND_BONDED));
		assertEquals("[5, 101, 9]", l.states.toString());
		TestApp.idle(500);
		assertTrue(rows().get(0).endsWith(" -1") && server.uploads().isEmpty());
		server.stop();
	}

	@Test
	public void foreignDevicesPairingRequestIsLeftToTheSystem() {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		shadowOf(d).setName("Phone");
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		TestApp.idle(10);
		// no PIN, no confirmation, no toast, and no broadcast but the request itself
		assertTrue(shadowOf(d).getPin() == null && shadowOf(d).getPairingConfirmation() == null);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
	}

	@Test
	public void connectWaitsOffTheMainThreadNoiseIsSkippedAndADroppedLinkIsReported() throws Exception {
		// the shared socket's connect takes 3 s, as a slow RFCOMM connect does
		ShadowBluetoothSocket s = shadowOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66").createRfcommSocketToServiceRecord(UUID.randomUUID()));
		s.blockConnect();
		new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			s.unblockConnect();
		}).start();
		States l = new States();
		EcgController c = new EcgController(app(), l);
		c.setEcgView(new EcgView(app()));
		c.startScan();
		BluetoothDevice d = found("telronia", BluetoothDevice.BOND_BONDED);
		// the found device is still connecting, and the main thread is not held
		assertEquals("[]", l.states.toString());
		assertArrayEquals(QUERY, read(d, 9));
		// a stray byte before the mode reply
		send(d, new byte[] { 0x13 }, mode(1));
		await(() -> l.states.contains(101));
		assertArrayEquals(READY, read(d, 9));
		// the recorder drops the link mid-record
		s.getInputStreamFeeder().close();
		await(() -> l.states.contains(7));
		assertEquals("[5, 101, 7]", l.states.toString());
	}

	@Test
	public void recordsSavedOfflineGoUpWithTheNextOne() throws Exception {
		StubServer server = TestApp.serve();
		card("000000000000005678", "654321", 1);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// two records saved offline, the third with the network back
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int hr = 70; hr < 73; hr++) {
			if (hr == 72)
				shadowOf(cm).setActiveNetworkInfo(online);
			ArrayList<Integer> datas = new ArrayList<Integer>();
			for (byte b : Arrays.copyOf(packet(hr, 0x10), 111))
				datas.add(b & 0xff);
			assertTrue(new FileTool().createEcgDatas(app(), datas));
			// the file is named by the millisecond of its save
			Thread.sleep(5);
		}
		await(() -> server.uploads().size() == 3 && rows().stream().allMatch(r -> r.endsWith(" 1")));
		List<String> sent = new ArrayList<String>();
		for (StubServer.Upload u : server.uploads())
			sent.add(u.heartrate + " " + u.data.length);
		sent.sort(null);
		assertEquals("[70 100, 71 100, 72 100]", sent.toString());
		server.stop();
	}
}
