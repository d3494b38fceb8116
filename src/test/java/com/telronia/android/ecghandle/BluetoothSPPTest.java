/*
 * Drives BluetoothSPP against Robolectric's Bluetooth shadows. found() broadcasts a discovered
 * recorder, read() takes what the app wrote to the socket, and send() feeds the recorder's replies
 * back in. Each test walks the same exchange in order: discovery, pairing or a direct connect, the
 * app's mode query, the device's mode reply, the app's ready command, data packets and the end
 * frame. A States listener gathers the callbacks into one list. The tests check that list along
 * with the ecgW rows, the stored file and what the StubServer received.
 */
package com.telronia.android.ecghandle;

import static com.telronia.android.TestApp.app;
import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;

import com.telronia.android.TestApp;
import com.telvitra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSPPTest {

	// the app's first command (mode query); its ready command to the device at 12 34 56 78, which
	// the device sends back as the end frame
	public static final byte[] QUERY = bytes(0x4F, 0x02, 0xFF, 0xFF, 0x03, 0xFF, 0xFF, 0xFC, 0xB2);
	/**
	 * Built with bytes(), not frame(), so no check byte is appended: the nine values are compared
	 * exactly as written, and END is whatever the app wrote as READY.
	 */
	public static final byte[] READY = bytes(0x4F, 0x02, 0x12, 0x34, 0x03, 0x56, 0x78, 0xFE, 0xB8);
	public static final byte[] END = READY;

	/**
	 * The reply to QUERY. frame() appends the XOR of the nine values, which gives ten bytes with
	 * the check byte at index 9.
	 */
	public static byte[] mode(int mode) {
		return frame(0x4F, 0x02, 0x12, 0x34, 0x04, 0x56, 0x78, 0xFC, mode);
	}

	/**
	 * Plain int-to-byte narrowing with no check byte, so values above 0x7F such as 0xFF become
	 * negative bytes.
	 */
	static byte[] bytes(int... b) {
		byte[] f = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			f[i] = (byte) b[i];
		return f;
	}

	/** Discovery finds a recorder with this name and bond state. */
	public static BluetoothDevice found(String name, int bond) {
		// Every call uses the same address, so repeated calls in one test describe one device. The
		// ten-millisecond idle lets the discovery receiver run on the main looper before the
		// caller checks the result.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(bond);
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		TestApp.idle(10);
		return d;
	}

	/**
	 * The socket the readers connected: the device reads what the app sent and answers. It waits
	 * for the bytes first, as the pipe refuses a read once the thread that wrote last has ended.
	 */
	public static byte[] read(BluetoothDevice d, int n) throws Exception {
		// A socket made from d with any UUID is treated as the one the reader uses. The loop waits
		// up to 1000 rounds of 10 ms for n bytes, and readNBytes then blocks until n bytes arrive
		// or the stream ends.
		PipedInputStream sink = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		for (int i = 0; i < 1000 && sink.available() < n; i++)
			Thread.sleep(10);
		return sink.readNBytes(n);
	}

	/**
	 * Bytes written to the input feeder become readable on the app's side in the given order, so a
	 * corrupt frame followed by a good one arrives as one stream.
	 */
	public static void send(BluetoothDevice d, byte[]... frames) throws Exception {
		for (byte[] f : frames)
			shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(f);
	}

	/**
	 * Inserts an iccard row. The first test expects this card number on the server's heart, and
	 * iccardactived 1 lets the upload go ahead.
	 */
	public static void card(String card, String pswd, int actived) {
		ContentValues v = new ContentValues();
		v.put("card", card);
		v.put("pswd", pswd);
		v.put("iccardactived", actived);
		DatabaseHelper h = new DatabaseHelper(app(), "telroniaW", 2);
		h.getWritableDatabase().insert("iccard", null, v);
		h.close();
	}

	/** ecgW rows as "time path hr deviceid isup". */
	public static List<String> rows() {
		// Columns are read by index 1 to 5, so column 0 is skipped. The helper is closed on each
		// call, so await() can poll rows() repeatedly.
		List<String> r = new ArrayList<String>();
		DatabaseHelper h = new DatabaseHelper(app(), "telroniaW", 2);
		Cursor c = h.getReadableDatabase().query("ecgW", null, null, null, null, null, null);
		while (c.moveToNext())
			r.add(c.getLong(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getLong(4) + " " + c.getInt(5));
		c.close();
		h.close();
		return r;
	}

	/**
	 * Mode replies go into the same list as states, stored as 100 + mode, so one toString shows
	 * their order; mode 1 appears as 101.
	 */
	static class States implements BluetoothSPP.OnEcgSPPHelperListener {
		final List<Integer> states = new ArrayList<Integer>();
		final List<String> ecg = new ArrayList<String>();
		public void onStateResponed(int state) {
			states.add(state);
		}
		public void onEcgStateChanged(int ecgState, int hr) {
			ecg.add(ecgState + "/" + hr);
		}
		public void onAdapterEnabled(boolean isEnable) {
		}
		public void onModeResponed(int mode) {
			states.add(100 + mode);
		}
	}

	@Test
	public void unbondedRecorderPairsMeasuresSavesAndUploads() throws Exception {
		// Serving first points the app's hosts at the stub, so the upload at the end of the test
		// reaches it.
		StubServer server = TestApp.serve();
		card("000000000000001234", "123456", 1);
		States l = new States();
		BluetoothSPP spp = new BluetoothSPP(app(), l);
		spp.setEcgView(new EcgView(app()));
		spp.startScan();
		found("other", BluetoothDevice.BOND_NONE);
		BluetoothDevice d = found("telronia", BluetoothDevice.BOND_NONE);
		assertEquals("1234", new String(shadowOf(d).getPin()));
		// At this point only 0 and 3 have been reported, before any pairing answer.
		assertEquals("[0, 3]", l.states.toString());

		// the system asks to pair: the manifest's receiver answers and tells the reader
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		TestApp.idle(10);
		assertTrue(shadowOf(d).getPairingConfirmation());
		assertEquals(app().getString(R.string.label_text_name1), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent bonded = sent.get(sent.size() - 1);
		assertEquals(BluetoothSPP.ACTION_BONDED_DEVICE, bonded.getAction());
		assertEquals(d.getAddress(), bonded.getStringExtra(BluetoothSPP.ACTION_DEVICE_ADDRESS));
		TestApp.idle(1000);
		// await() sleeps 10 ms and idles 10 ms per round, so the connect thread gets up to about
		// ten seconds of real time.
		await(() -> l.states.contains(5));
		assertEquals("[0, 3, 5]", l.states.toString());
		assertArrayEquals(QUERY, read(d, 9));

		// a corrupt monitor-mode reply is dropped; then simple mode, one packet, the end
		byte[] bad = mode(2);
		// bad[9] is the check byte that frame() appended, so flipping its low bit makes the XOR
		// fail and this reply must be dropped. Only mode(1) is answered, which is why READY
		// follows.
		bad[9] ^= 1;
		send(d, bad, mode(1));
		assertArrayEquals(READY, read(d, 9));
		send(d, frame(0x4F, 0x02, 0x12, 0x34, 0x0B, 0x56, 0x78, 0x02, 0x01, 0x00, 0x48, 0x80, 0x82, 0x90, 0x7E, 0x80), END);
		// Waits until the server holds one heart and the row's last field, isup, reads 1, so the
		// upload has finished before the checks run.
		await(() -> server.hearts().size() == 1 && rows().get(0).endsWith(" 1"));
		assertEquals("[0, 3, 5, 101, 9]", l.states.toString());
		assertEquals("[0/72]", l.ecg.toString());

		String[] row = rows().get(0).split(" ");
		assertEquals(1, rows().size());
		// row[0] is the time, which also names the file. deviceid is compared as the decimal form
		// of 0x12345678, which is 305419896.
		assertEquals("history/e/" + row[0] + ".avg 72 " + 0x12345678, row[1] + " " + row[2] + " " + row[3]);
		byte[] file = Files.readAllBytes(new File(app().getFilesDir(), row[1]).toPath());
		// The file is 24 bytes: a 19-byte header and then one byte per sample, so this packet
		// stored 5 samples, matching the heart's datasize of 5.
		assertEquals(24, file.length);
		StubServer.Heart h = server.hearts().get(0);
		assertEquals("000000000000001234 72 5 120", h.card + " " + h.heartrate + " " + h.datasize + " " + h.headers.get("deviceid"));
		// Each uploaded byte is 128 minus the stored byte; for example, a stored 0 is sent as
		// (byte) 128, which is -128.
		for (int i = 0; i < 5; i++)
			assertEquals((byte) (128 - file[19 + i]), h.data[i]);
		assertEquals(app().getString(R.string.uploaded_successfully), ShadowToast.getTextOfLatestToast());
		server.stop();
	}

	@Test
	public void bondedRecorderConnectsAtOnceAndPackedMonitorDataIsOnlyDrawn() throws Exception {
		StubServer server = TestApp.serve();
		card("000000000000001234", "123456", 1);
		States l = new States();
		BluetoothSPP spp = new BluetoothSPP(app(), l);
		EcgView view = new EcgView(app());
		spp.setEcgView(view);
		spp.startScan();
		// the recorder takes two seconds to accept the link; the broadcast is not held up by it
		BluetoothSocket link = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(link).blockConnect();
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				shadowOf(link).unblockConnect();
			}
		}, 2000);
		BluetoothDevice d = found("yicheng", BluetoothDevice.BOND_BONDED);
		// No state has been reported yet: the found broadcast returns while the connect is still
		// blocked, and a bonded device does not produce the 0 and 3 that pairing gave in the first
		// test.
		assertTrue(l.states.isEmpty());
		// The two-second delay fits well within await()'s 1000 rounds.
		await(() -> l.states.contains(5));
		assertEquals("[5]", l.states.toString());
		assertArrayEquals(QUERY, read(d, 9));
		send(d, mode(7));
		assertArrayEquals(READY, read(d, 9));
		// a packed packet: state 0x10 and hr 80 at 15 and 16, then two groups of a flag and 4 samples
		send(d, frame(0x4F, 0x02, 0x12, 0x34, 0x16, 0x56, 0x78, 0x02, 0x07, 0, 0, 0, 0, 0, 0, 0x10, 0x50,
				0xE4, 1, 2, 3, 4, 0x1B, 5, 6, 7, 8), END);
		await(() -> l.states.contains(9));
		// For this exchange the listener reports mode 2 (stored as 102), then 9 after the end
		// frame.
		assertEquals("[5, 102, 9]", l.states.toString());
		assertEquals("[1/80]", l.ecg.toString());
		// The drawing is checked only through createBitmap returning non-null.
		assertTrue(view.createBitmap("", new Point(), new Paint(), null) != null);
		assertFalse(d.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
		// Half a second of the looper gives a late save or upload time to appear; in this mode
		// neither a row nor a heart may appear.
		TestApp.idle(500);
		assertTrue(rows().isEmpty() && server.hearts().isEmpty());
		server.stop();
	}

	@Test
	public void refusedConnectionIsReported() throws Exception {
		States l = new States();
		BluetoothSPP spp = new BluetoothSPP(app(), l);
		spp.startScan();
		// the shared socket is closed, so connecting throws
		ShadowBluetoothDevice.newInstance("00:11:22:33:44:66").createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		found("telronia", BluetoothDevice.BOND_BONDED);
		// Only state 6 is reported, and since no connection is made, no query is written.
		await(() -> !l.states.isEmpty());
		assertEquals("[6]", l.states.toString());
	}

	@Test
	public void linkLostWhileReadingIsReported() throws Exception {
		States l = new States();
		BluetoothSPP spp = new BluetoothSPP(app(), l);
		spp.setEcgView(new EcgView(app()));
		spp.startScan();
		BluetoothDevice d = found("telronia", BluetoothDevice.BOND_BONDED);
		assertArrayEquals(QUERY, read(d, 9));
		send(d, mode(1));
		assertArrayEquals(READY, read(d, 9));
		// the recorder goes out of reach before its data
		shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();
		// Closing the feeder ends the reader's stream after the mode exchange, and this is
		// reported as 7 with no 9.
		await(() -> l.states.contains(7));
		assertEquals("[5, 101, 7]", l.states.toString());
	}
}
