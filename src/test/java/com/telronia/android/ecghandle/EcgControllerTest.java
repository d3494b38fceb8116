/*
 * Feeds EcgController's byte parser directly through onDataReceived, without a live link. The
 * tests check what the parser reports to the listener, what it stores in telroniaW, and how
 * HttpTool's upload fails. The listener turns each callback into a line in log, so a test compares
 * one ordered list. Devices come from BluetoothIBridgeAdapter over Robolectric's default adapter.
 * The device is bonded in the shadow before getBondedDevices is read, and onDeviceFound followed
 * by onDiscoveryFinished selects it before any bytes arrive.
 */
package com.telronia.android.ecghandle;

import static com.telronia.android.TestApp.await;
import static com.telronia.android.TestApp.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ivt.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.ivt.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.telronia.android.TestApp;
import com.telronia.ecganalysis.EcgAnalysis;
import com.telvitra.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EcgControllerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh list for each test, because JUnit builds a new instance for every test method.
	 */
	private final List<String> log = new ArrayList<String>();
	private final EcgController.OnEcgHelperListener listener = new EcgController.OnEcgHelperListener() {
		public void onAdapterEnabled(boolean enabled) {}
		public void onEcgStateChanged(int state, int hr) { log.add("ecg " + state + " " + hr); }
		public void onStateResponed(int state) { log.add("state " + state); }
		public void onModeResponed(int mode) { log.add("mode " + mode); }
	};

	/**
	 * Concatenates the parts in argument order; with no parts it returns an empty array. Each step
	 * copies all earlier bytes again.
	 */
	private static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}

	@Test
	public void parsesFramesInAnyChunksAndSavesTheRecord() {
		// the recorder as found by a scan; the link itself is not needed to feed the parser
		BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(bt).setName("telronia");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bt));
		// connectDevice is overridden to report success without touching the shadow link.
		BluetoothIBridgeAdapter adapter = new BluetoothIBridgeAdapter(app) {
			@Override
			public boolean connectDevice(BluetoothIBridgeDevice device, int timeout) {
				return true;
			}
		};
		BluetoothIBridgeDevice dev = adapter.getBondedDevices().iterator().next();
		EcgController c = new EcgController(app, listener, adapter, 1);
		c.setEcgView(new EcgView(app));
		c.onDeviceFound(dev);
		c.onDiscoveryFinished();

		// The broadcast reply produces no callback of its own, so the first log line comes from
		// the mode reply.
		byte[] broadcast = frame(0x4F, 0x02, 0x12, 0x34, 0x02, 0x56, 0x78);
		byte[] mode = frame(0x4F, 0x02, 0x12, 0x34, 0x04, 0x56, 0x78, 0xFC, 0x01);
		byte[] e150a = frame(0x4F, 0x02, 0x12, 0x34, 0x0B, 0x56, 0x78, 0x02, 0x01, 0x00, 0x48, 0x80, 0x82, 0x90, 0x7E, 0x80);
		byte[] bad = frame(0x4F, 0x02, 0x12, 0x34, 0x09, 0x56, 0x78, 0x02, 0x01, 0x30, 0x63, 0x10, 0x20, 0x30);
		// Flipping the last byte, the XOR that frame() appended, makes this packet fail its check,
		// so its samples and rate never reach the log or the file.
		bad[bad.length - 1] ^= 1;
		byte[] e150b = frame(0x4F, 0x02, 0x12, 0x34, 0x09, 0x56, 0x78, 0x02, 0x01, 0x10, 0x50, 0x70, 0x60, 0x90);
		byte[] e100 = frame(0x4F, 0x02, 0x12, 0x34, 0x0A, 0x56, 0x78, 0x02, 0x00, 0x48, 0x80, 0x7E, 0x70, 0x82, 0x80);
		// notEnd differs from end only in its last value and is ignored; only end leads to state 9
		// and the save.
		byte[] notEnd = frame(0x4F, 0x02, 0x12, 0x34, 0x03, 0x56, 0x78, 0xFD);
		byte[] end = frame(0x4F, 0x02, 0x12, 0x34, 0x03, 0x56, 0x78, 0xFE);
		// noise before a frame, a frame split in two, two frames in one chunk
		byte[] first = join(new byte[] { 0x00, 0x12 }, Arrays.copyOf(broadcast, 3));
		// The first chunk holds two stray bytes and the first three bytes of the broadcast, and
		// the parser must keep those three until the rest arrives.
		c.onDataReceived(dev, first, first.length);
		byte[] rest = join(Arrays.copyOfRange(broadcast, 3, broadcast.length), mode, e150a);
		c.onDataReceived(dev, rest, rest.length);
		TestApp.idle(10);
		for (byte[] f : new byte[][] { bad, e150b, e100, notEnd }) {
			for (byte b : f)
				c.onDataReceived(dev, new byte[] { b, 0x33 }, 1);
			TestApp.idle(10);
		}
		// Four lines: the mode and the three good packets, with nothing from the broadcast, the
		// bad packet or notEnd.
		assertEquals(Arrays.asList("mode 1", "ecg 0 72", "ecg 1 80", "ecg 0 72"), log);
		c.onDataReceived(dev, end, end.length);
		TestApp.idle(10);
		// Index 4 is the line that follows those four.
		assertEquals("state 9", log.get(4));

		// E150 samples are 128 - b, E100 samples b - 128, through one running filter
		EcgAnalysis filter = new EcgAnalysis();
		// A single EcgAnalysis filters all three packets in turn, so its state carries from one
		// packet to the next, and the expected list depends on that order.
		filter.EcgAnalysisInit(100, 0, 100);
		ArrayList<Integer> expected = new ArrayList<Integer>();
		for (int[] in : new int[][] { { 0, -2, -16, 2, 0 }, { 16, 32, -16 }, { 0, -2, -16, 2, 0 } })
			for (int v : filter.EcgFilterMain(in, in.length))
				expected.add(v);
		SQLiteDatabase db = new DatabaseHelper(app, "telroniaW", 2).getReadableDatabase();
		Cursor row = db.rawQuery("SELECT path, hr, deviceid, isup FROM ecgW", null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(72, row.getInt(1));
		assertEquals(0x12345678, row.getLong(2));
		// isup is -1 because this test serves no StubServer and inserts no card.
		assertEquals(-1, row.getInt(3));
		EDataFile file = new EDataFile();
		assertTrue(file.readEcg(app.getFilesDir() + "/" + row.getString(0)));
		assertEquals(expected, file.getDatas());
	}

	@Test
	public void fullUsingTypeTakesAnEcgDevice() {
		// Both the adapter and the device are null, yet with USING_TYPE_FULL the parser still
		// answers the mode reply.
		EcgController c = new EcgController(app, listener, null, EcgController.USING_TYPE_FULL);
		byte[] replies = join(frame(0x4F, 0x02, 0x12, 0x34, 0x02, 0x56, 0x78), frame(0x4F, 0x02, 0x12, 0x34, 0x04, 0x56, 0x78, 0xFC, 0x01));
		c.onDataReceived(null, replies, replies.length);
		TestApp.idle(10);
		assertEquals(Arrays.asList("mode 1"), log);
	}

	@Test
	public void lowEnergyDeviceThatIsNoEcgIsDisconnected() {
		BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		shadowOf(bt).setName("telronia");
		shadowOf(bt).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bt));
		BluetoothIBridgeAdapter adapter = new BluetoothIBridgeAdapter(app);
		BluetoothIBridgeDevice dev = adapter.getBondedDevices().iterator().next();
		EcgController c = new EcgController(app, listener, adapter, 1);
		c.onDeviceFound(dev);
		c.onDiscoveryFinished();
		// the GATT link comes up with one writable service
		BluetoothGattService link = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		link.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		// The service is added to the first GATT the device created, before the connection change,
		// so service discovery finds it.
		shadowOf(shadowOf(bt).getBluetoothGatts().get(0)).addDiscoverableService(link);
		shadowOf(bt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		TestApp.idle(10);
		assertTrue(dev.isConnected());
		// it answers the broadcast as a device of another kind
		byte[] reply = frame(0x4F, 0x03, 0x12, 0x34, 0x02, 0x56, 0x78);
		c.onDataReceived(dev, reply, reply.length);
		// A reply from another kind of device makes the controller disconnect at once; the check
		// follows without idling.
		assertFalse(dev.isConnected());
		c.onDestroy();
	}

	@Test
	public void uploadFailures() throws Exception {
		// serve() writes the stub's hosts into the default preferences before the first upload is
		// tried.
		StubServer server = TestApp.serve();
		SQLiteDatabase db = new DatabaseHelper(app, "telroniaW", 2).getWritableDatabase();
		// An ecgW row with id 1 and isup -1, and a card whose password the stub refuses.
		db.execSQL("INSERT INTO ecgW(time, path, hr, deviceid, isup) VALUES (1000, 'history/e/1000.avg', 70, 1, -1)");
		db.execSQL("INSERT INTO iccard(id, card, pswd, iccardactived) VALUES (1, '000000000000001234', 'wrong', 1)");
		EcgData ecg = new EcgData();
		ecg.setId(1);
		ecg.setTime(1000);
		ecg.setHr(70);
		ecg.setEcgList(new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5)));
		// the server refuses the password; then the server is gone
		for (int i = 0; i < 2; i++) {
			HttpTool.httpEcg(ecg, app);
			final int shown = i;
			// shown captures i for the lambda; await waits until a new toast appears, and the next
			// line checks that exactly one came.
			await(() -> ShadowToast.shownToastCount() != shown);
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.uploaded_fail), ShadowToast.getTextOfLatestToast());
			if (i == 0) {
				// With the password corrected but the server stopped, the second round fails on
				// the connection instead.
				db.execSQL("UPDATE iccard SET pswd = '123456'");
				server.stop();
			}
		}
		// Neither round added a heart on the server.
		assertTrue(server.hearts().isEmpty());
		// a card without remote transfer uploads nothing
		db.execSQL("UPDATE iccard SET iccardactived = 0");
		HttpTool.httpEcg(ecg, app);
		// No toast may appear; the sleep and idle give a background upload time to show one if it
		// ran.
		Thread.sleep(300);
		TestApp.idle(10);
		assertEquals(2, ShadowToast.shownToastCount());
		Cursor row = db.rawQuery("SELECT isup FROM ecgW", null);
		row.moveToFirst();
		// isup stays -1 after all three calls.
		assertEquals(-1, row.getInt(0));
	}
}
