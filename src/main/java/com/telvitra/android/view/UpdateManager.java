/*
 * Runs an update check from a version code and APK address the server sent. A newer code opens a
 * confirm dialog; confirming opens a progress dialog and starts a background thread that streams
 * the file into app storage. The thread posts progress, then the install or an error toast, to the
 * main thread through mHandler. The cancel button only sets mCancel, which the thread checks
 * between reads. A cancelled or failed download deletes the partial file.
 */
package com.telvitra.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telronia.android.Configs;
import com.telvitra.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Software update: compares the server's version code with the app's own, asks, downloads the
 * APK into the app's files with a progress bar and hands it to the installer.
 */
public class UpdateManager {
	/** Toast "no update" when the app is already the newest (manual checks). */
	public boolean isToast = false;
	private final Context mContext;
	/**
	 * Bound to the main looper so the download thread can post UI changes.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	/**
	 * volatile because the cancel button writes it on the main thread while the download thread
	 * reads it.
	 */
	private volatile boolean mCancel;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdate(int code, String url) {
		// Example: server code 12 against installed 11 asks to update; a code of 11 or lower only
		// toasts, and only when isToast is set.
		if (code > getVersionCode()) {
			showNoticeDialog(url);
		} else if (isToast) {
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_SHORT).show();
		}
	}

	private long getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			// 0 makes any positive server code count as newer.
			return 0;
		}
	}

	private void showNoticeDialog(final String url) {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.soft_update_title)
		.setMessage(R.string.soft_update_info)
		.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog(url);
			}
		})
		.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private void showDownloadDialog(String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.soft_updating)
		.setView(v)
		.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCancel = true;
			}
		}).create();
		mDownloadDialog.show();
		new DownloadThread(Configs.mapUrl(mContext, url)).start();
	}

	private class DownloadThread extends Thread {
		private final String mUrl;

		DownloadThread(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			final File apk = new File(mContext.getFilesDir(), Configs.DOWNLOAD_FILE_NAME + ".apk");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
				// -1 when the server sends no length; the bar then never moves.
				long length = conn.getContentLengthLong();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(apk);
				byte[] buf = new byte[4096];
				long count = 0;
				int n;
				// mCancel is checked before each read, so a cancel takes effect after at most one
				// more 4096-byte block.
				while (!mCancel && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					count += n;
					if (length > 0) {
						// Example: 409600 of 1638400 bytes gives 25. count * 100 is computed in
						// long, so a large file does not overflow int here.
						final int progress = (int) (count * 100 / length);
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
				}
				out.close();
				in.close();
				conn.disconnect();
				// The cancel button has already dismissed the dialog, so only the partial file is
				// removed.
				if (mCancel) {
					apk.delete();
					return;
				}
				mHandler.post(new Runnable() {
					public void run() {
						mDownloadDialog.dismiss();
						installApk(apk);
					}
				});
			} catch (IOException e) {
				// Reached on any connect, read or write failure.
				apk.delete();
				mHandler.post(new Runnable() {
					public void run() {
						mDownloadDialog.dismiss();
						Toast.makeText(mContext, R.string.toast_net_download_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start from a context that may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
