package com.telronia.android.ecghandle;

/** Big-endian conversions for the .avg file header; bytes are read unsigned. */
public class ByteArrayUtil {

	public static byte[] to4bytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (value >>> (24 - 8 * i));
		}
		return b;
	}

	public static byte[] to8Bytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >>> (56 - 8 * i));
		}
		return b;
	}

	public static int byte2Int(byte[] b) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	public static long toLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}
}
