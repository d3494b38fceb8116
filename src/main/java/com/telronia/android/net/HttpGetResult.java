package com.telronia.android.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telronia.android.Configs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous HTTP GET. The answer comes back on the main thread as
 * onResult(body, tag, HTTP status); a failed request gives body "" and status -1.
 */
public class HttpGetResult {

	public interface YCListener {
		void onResult(Object result, int tag, int state);
	}

	private final YCListener mListener;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public HttpGetResult(YCListener listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	public void getDataFromNet(String url, final int tag) {
		final String address = Configs.mapUrl(mContext, url);
		new Thread() {
			public void run() {
				String body = "";
				int state = -1;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int status = conn.getResponseCode();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					body = out.toString("UTF-8");
					state = status;
				} catch (IOException e) {
					// no answer, or an HTTP error status: reported as -1
				}
				final String result = body;
				final int code = state;
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onResult(result, tag, code);
					}
				});
			}
		}.start();
	}
}
