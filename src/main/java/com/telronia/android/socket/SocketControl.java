package com.telronia.android.socket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends the card number and the newest record file (ecgW's last row) over TCP to the host of
 * Configs.HTTP_URL, mapped through Configs.mapUrl; the port comes from that setting, else
 * DEFAULT_PORT.
 *
 * Framing, in this order:
 *   the card number, a line ending in '\n' (UTF-8)
 *   the byte count n of the file, in decimal, a line ending in '\n'
 *   the n bytes of the .avg file as stored
 * The server answers one line: "OK" when it kept the data; any other line, or none, is a
 * failure. The result goes to onSocketStateResponed on the main thread: 0 success, 1 failure.
 */
public class SocketControl {
	public static final int DEFAULT_PORT = 8090;
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_FAILED = 1;

	private Context mContext;
	private OnHelperListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public SocketControl(Context ctx, OnHelperListener listener) {
		mContext = ctx;
		mListener = listener;
	}

	public void Set(final String card) {
		new Thread() {
			@Override
			public void run() {
				final int state = send(card) ? STATE_SUCCESS : STATE_FAILED;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null)
							mListener.onSocketStateResponed(state);
					}
				});
			}
		}.start();
	}

	private boolean send(String card) {
		byte[] file = readNewestRecord();
		if (file == null)
			return false;
		Uri uri = Uri.parse(Configs.mapUrl(mContext, Configs.HTTP_URL));
		int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(uri.getHost(), port), 10000);
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			out.write((card + "\n" + file.length + "\n").getBytes("UTF-8"));
			out.write(file);
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			return "OK".equals(in.readLine());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	// the file of the last ecgW row, or null
	private byte[] readNewestRecord() {
		DatabaseHelper helper = new DatabaseHelper(mContext, "telroniaW", 2);
		String path = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query("ecgW", new String[] { "path" }, null, null, null, null, null);
			if (cursor.moveToLast())
				path = cursor.getString(0);
			cursor.close();
		} finally {
			helper.close();
		}
		if (path == null)
			return null;
		File f = new File(mContext.getFilesDir(), path);
		if (!f.isFile())
			return null;
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			int off = 0;
			while (off < data.length) {
				int r = in.read(data, off, data.length - off);
				if (r < 0)
					return null;
				off += r;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	public interface OnHelperListener {
		void onSocketStateResponed(int state);
	}
}
