/*
 * Checks the storage that the pages share: ByteArrayUtil's big-endian conversions, a record file
 * written by FileTool and read back by both EDataFile and FileTool, and the telroniaW tables as
 * MainActivity creates them. The file part writes 300 samples covering -128 to 127, then shortens
 * the file to test a partial read. The schema part inserts into a fresh database, so ids start at
 * 1.
 */
package com.telronia.android.ecghandle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telronia.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** The .avg record file and the telroniaW database that the pages read and write. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Test
	public void recordFileHeaderRoundTrip() throws Exception {
		// Lengths and times whose bytes have the high bit set must come back whole.
		assertEquals(0x7FC0FF80, ByteArrayUtil.byte2Int(ByteArrayUtil.to4bytes(0x7FC0FF80)));
		assertEquals(200, ByteArrayUtil.byte2Int(ByteArrayUtil.to4bytes(200)));
		assertEquals(0x0180FFC0A0B0C0D0L, ByteArrayUtil.toLong(ByteArrayUtil.to8Bytes(0x0180FFC0A0B0C0D0L)));
		// 456 is 1 × 256 + 200, and 200 is 0xC8, so the high byte comes first.
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xC8 }, ByteArrayUtil.to4bytes(456));

		Context ctx = RuntimeEnvironment.getApplication();
		ArrayList<Integer> samples = new ArrayList<Integer>();
		for (int i = 0; i < 300; i++)
			samples.add(i % 256 - 128);
		EcgData ecg = new EcgData();
		// This time names the file, history/e/1700000000123.avg, but the header time read back is
		// the time of writing, which is checked to lie between before and now.
		ecg.setTime(1700000000123L);
		ecg.setEcgList(samples);
		long before = System.currentTimeMillis();
		assertTrue(new FileTool().createEcgDatas(ctx, ecg));
		EDataFile file = new EDataFile();
		assertTrue(file.readEcg(new File(ctx.getFilesDir(), "history/e/1700000000123.avg").getPath()));
		assertEquals(samples, file.getDatas());
		assertEquals("1.0.0.0", file.getVersion());
		assertTrue(file.getTime() >= before && file.getTime() <= System.currentTimeMillis());

		// FileTool reads the same samples back, negated; a file cut short gives what it holds
		ArrayList<Integer> negated = new ArrayList<Integer>();
		for (int s : samples)
			negated.add(-s);
		assertEquals(negated, new FileTool().readEcgFromFile(file.getPath()));
		RandomAccessFile cut = new RandomAccessFile(file.getPath(), "rw");
		// 19 bytes of header plus one byte per sample, so 100 samples remain.
		cut.setLength(19 + 100);
		cut.close();
		assertEquals(negated.subList(0, 100), new FileTool().readEcgFromFile(file.getPath()));
	}

	@Test
	public void schemaThatThePagesUse() {
		// MainActivity creates the database at start.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.getDatabasePath("telroniaW").exists());
		SQLiteDatabase db = new DatabaseHelper(a, "telroniaW", 2).getWritableDatabase();
		assertEquals(2, db.getVersion());
		for (int hr : new int[] { 72, 55 }) {
			ContentValues v = new ContentValues();
			v.put("time", 1700000000000L + hr);
			v.put("path", "history/e/" + hr + ".avg");
			v.put("hr", hr);
			v.put("deviceid", 305419896);
			v.put("isup", -1);
			db.insert("ecgW", null, v);
		}
		Cursor c = db.query("ecgW", new String[] { "id", "time", "path", "hr", "deviceid", "isup" }, null, null, null, null, null);
		assertTrue(c.moveToLast());
		// The second of the two inserts has id 2, because ids start at 1 in the fresh database.
		assertEquals(2, c.getInt(0));
		assertEquals(55, c.getInt(3));
		assertEquals(305419896, c.getInt(4));
		c.close();
		ContentValues card = new ContentValues();
		for (String[] kv : new String[][] { { "card", "000000000000001234" }, { "birthday", "1980-05-12" }, { "weight", "70.5" },
				{ "name", "Li" }, { "gender", "1" }, { "pswd", "123456" }, { "crowd", "2" }, { "tall", "175.0" }, { "iccardactived", "1" } })
			card.put(kv[0], kv[1]);
		// insert returns the new row id, which is 1 for the first card.
		assertEquals(1, db.insert("iccard", null, card));
		c = db.query("iccard", new String[] { "card", "tall", "weight", "gender" }, "id=?", new String[] { "1" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("000000000000001234", c.getString(0));
		// tall and weight come back as the strings that were put in, and gender "1" reads as the
		// int 1.
		assertEquals("175.0", c.getString(1));
		assertEquals("70.5", c.getString(2));
		assertEquals(1, c.getInt(3));
		c.close();
	}
}
