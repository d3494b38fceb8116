package com.telvitra.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telronia.android.json.obj.UpdatesObj;
import com.telronia.android.json.obj.YCLoginObj;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helpers: network state, server JSON, the login session id, time text and image files.
 */
public class Tools {

	/** True when a network connection is up. */
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null and the result is false.
		return info != null && info.isConnected();
	}

	/** Parses the version check answer {"code":versionCode,"url":apk address}; null when it is not that. */
	public static UpdatesObj getUpdatesJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// getInt and getString throw when a key is missing, so a partial answer also gives
			// null.
			return new UpdatesObj(obj.getInt("code"), obj.getString("url"));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Parses a login answer {"sessionId":..,"status":..}; a bad answer gives status false. */
	public static YCLoginObj getLoginJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// The optX defaults keep the result non-null when keys are missing.
			return new YCLoginObj(obj.optString("sessionId", ""), obj.optBoolean("status", false));
		} catch (JSONException e) {
			// Malformed JSON gives an empty id and status false, never null.
			return new YCLoginObj("", false);
		}
	}

	/** Stores the session id where MainPage reads it (file "userInfo", key "sessionId"). */
	public static void setLoginSessionId(Context context, String sessionId) {
		SharedPreferences.Editor editor = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
		editor.putString("sessionId", sessionId);
		// commit writes before returning, so a getLoginSessionId call right after reads the new
		// id.
		editor.commit();
	}

	public static String getLoginSessionId(Context context) {
		// Empty string when no id was ever stored.
		return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionId", "");
	}

	/** Time text as the main page shows it, e.g. 2024/05/01 14:30. */
	public static String formatTime(long millis) {
		// A new formatter each call, because SimpleDateFormat instances are not thread-safe. Uses
		// the default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(millis));
	}

	/** Writes the bitmap as a JPEG; false when the file cannot be written. */
	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Quality 100; ok is false when the bitmap cannot be compressed.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	/** Decodes an image under assets/; null when it is missing or not an image. */
	public static Bitmap getImageFromAssetsFile(Context context, String assetPath) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			// decodeStream returns null for data that is not an image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
