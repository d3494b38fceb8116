/*
 * Shared constants for the app (request codes, data types, view positions, login return codes and
 * countdown timing) and stateless static helpers. The helpers turn ECG analysis and state codes
 * into localized text through a Context, build and create a data directory on external storage,
 * and rewrite a URL's host from a default preference. Nothing here holds mutable state, so the
 * helpers can be called in any order; their only side effects are directory creation and
 * preference reads.
 */
package com.telronia.android;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.telvitra.android.R;

import java.io.File;

public class Configs {
	// 重定向登录信息接收码
	public static final int REQUEST_CODE_LOGIN = 0x0e;

	// 心电开启关闭请求码 回调
	public static final int REQUEST_CODE_ECG_SERVICES = 0x0f;

	// 心电文件上传服务
	public static final int REQUEST_CODE_UPLOAD = 0x10;

	// 心电文件下载服务
	public static final int REQUEST_DOWNLOAD_DATA = 0x11;

	// 软件更新下载服务
	public static final int REQUEST_DOWNLOAD_APK = 0x12;

	// 错误码
	public static final int REQUEST_CODE_ERROR = 0x16;

	/**
	 * A compile-time constant, so javac drops any if (isDebug) branch from the compiled class.
	 */
	public static final boolean isDebug = false;

	public static final String DOWNLOAD_FILE_NAME = "download";

	/**
	 * COUNTDOWN_TIME is built from this unit: 30 * 1000 = 30000.
	 */
	public static final int COUNTDOWN_UNIT = 1000;

	/**
	 * Default Countdown
	 */
	public static final int COUNTDOWN_TIME = 30 * COUNTDOWN_UNIT;

	/**
	 * The key string equals the constant name, so the code that puts the extra and the code that
	 * reads it must both use this constant.
	 */
	public static final String Extra_EcgFilePath = "Extra_EcgFilePath";

	public static final String Extra_EcgType = "Extra_EcgType";

	// Data type
	public static final int DATA_TYPE_SIMPLE = 0;
	/**
	 * DATA_TYPE_NONE (-1) lies outside the 0..2 range of real types, so it can mark the absence of
	 * a type.
	 */
	public static final int DATA_TYPE_MONITOR = 1;
	public static final int DATA_TYPE_STATIC = 2;
	public static final int DATA_TYPE_NONE = -1;

	// View position
	/**
	 * Main view of activity
	 */
	public static final int VIEW_POSITION_MAIN = 1;

	/**
	 * MainActivity hands this value and VIEW_FLAG_NONE to its base class as the "no position" and
	 * "no flag" markers.
	 */
	public static final int VIEW_POSITION_NONE = -1;

	public static final int VIEW_FLAG_NONE = -1;

	public static final int VIEW_POSITION_CONTAINER = 2;

	public static final int VIEW_POSITION_MORE = 3;

	public static final int VIEW_POSITION_HISTORY = 4;

	public static final int VIEW_POSITION_LOGIN = 5;

	public static final int VIEW_POSITION_REGISTER = 6;

	public static final int VIEW_POSITION_READ = 7;

	public static final int VIEW_POSITION_SELECT = 8;

	public static final int VIEW_POSITION_CONTRAST = 9;

	public static final int VIEW_POSITION_COLLEGE = 10;

	public static final int VIEW_POSITION_KNOWLEDGE = 11;

	public static final int VIEW_POSITION_STATIC_ECG = 12;

	public static final int VIEW_POSITION_ECG_SERVICES = 13;

	/**
	 * Position values are not declared in numeric order and skip 14 to 18, so check every existing
	 * value before adding one to avoid a collision.
	 */
	public static final int VIEW_POSITION_USER = 21;

	public static final int VIEW_POSITION_REPORT = 20;

	public static final int VIEW_POSITION_EXPLANATION = 19;

	public static final int VIEW_POSITION_QUOTE_ONE = 22;

	public static final int VIEW_POSITION_QUOTE_TWO = 23;

	public static final int VIEW_POSITION_QUOTE_THREE = 24;

	public static final int VIEW_POSITION_QUOTE_FOUR = 25;

	public static final int VIEW_POSITION_ONCE = 30;

	/**
	 * Ends with '?', so callers can append query parameters directly. The string can be passed to
	 * mapUrl to redirect its host.
	 */
	public static final String HTTP_URL = "http://www.ecgvendor.example/api/VendorApi.php?";

	/**
	 * 登录返回码
	 */
	public static final int CARD_NO = 1;
	/**
	 * Login return codes run 1 to 4, with LOGIN_SUCCESS (4) the only success value.
	 */
	public static final int CARD_DACTIVED = 2;

	public static final int PASSWORD_NO = 3;
	public static final int LOGIN_SUCCESS = 4;

	/**
	 * Codes 0 to 18 and 30 have their own text. Codes 11 and 12 use the st_low and st_high
	 * strings, and code 30 maps to ecg_analise19. Any other code, such as 25, yields the same text
	 * as code 1, so a caller cannot tell the two apart from the result.
	 */
	public static final String formatEcgAnalysis(int analyseResult, Context context) {
		// 将分析结果码转换为显示文本，未知码按 1 处理
		String result;
		switch (analyseResult) {
		case 0:
			result = context.getString(R.string.ecg_analise0);
			break;
		case 1:
			result = context.getString(R.string.ecg_analise1);
			break;
		case 2:
			result = context.getString(R.string.ecg_analise2);
			break;
		case 3:
			result = context.getString(R.string.ecg_analise3);
			break;
		case 4:
			result = context.getString(R.string.ecg_analise4);
			break;
		case 5:
			result = context.getString(R.string.ecg_analise5);
			break;
		case 6:
			result = context.getString(R.string.ecg_analise6);
			break;
		case 7:
			result = context.getString(R.string.ecg_analise7);
			break;
		case 8:
			result = context.getString(R.string.ecg_analise8);
			break;
		case 9:
			result = context.getString(R.string.ecg_analise9);
			break;
		case 10:
			result = context.getString(R.string.ecg_analise10);
			break;
		case 11:
			result = context.getString(R.string.st_low);
			break;
		case 12:
			result = context.getString(R.string.st_high);
			break;
		case 13:
			result = context.getString(R.string.ecg_analise13);
			break;
		case 14:
			result = context.getString(R.string.ecg_analise14);
			break;
		case 15:
			result = context.getString(R.string.ecg_analise15);
			break;
		case 16:
			result = context.getString(R.string.ecg_analise16);
			break;
		case 17:
			result = context.getString(R.string.ecg_analise17);
			break;
		case 18:
			result = context.getString(R.string.ecg_analise18);
			break;
		case 30:
			result = context.getString(R.string.ecg_analise19);
			break;
		default:
			result = context.getString(R.string.ecg_analise1);
			break;
		}
		return result;
	}

	/**
	 * Only codes 1 to 14 have their own strings. For example, 0 and 15 both return id_15.
	 */
	public static final String formatEcgState(int ecgState, Context context) {
		// 将心电状态码转换为显示文本，其余码使用 id_15
		String result;
		switch (ecgState) {
		case 1:
			result = context.getString(R.string.id_1);
			break;
		case 2:
			result = context.getString(R.string.id_2);
			break;
		case 3:
			result = context.getString(R.string.id_3);
			break;
		case 4:
			result = context.getString(R.string.id_4);
			break;
		case 5:
			result = context.getString(R.string.id_5);
			break;
		case 6:
			result = context.getString(R.string.id_6);
			break;
		case 7:
			result = context.getString(R.string.id_7);
			break;
		case 8:
			result = context.getString(R.string.id_8);
			break;
		case 9:
			result = context.getString(R.string.id_9);
			break;
		case 10:
			result = context.getString(R.string.id_10);
			break;
		case 11:
			result = context.getString(R.string.id_11);
			break;
		case 12:
			result = context.getString(R.string.id_12);
			break;
		case 13:
			result = context.getString(R.string.id_13);
			break;
		case 14:
			result = context.getString(R.string.id_14);
			break;
		default:
			result = context.getString(R.string.id_15);
			break;
		}
		return result;
	}

	/**
	 * 动态心电图存储地址
	 */
	public static String getProPath() {
		// Rebuilt on every call from the current external storage root plus two fixed segments.
		String sdcardPathString = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ecgvendor"
				+ File.separator + "data";
		File file = new File(sdcardPathString);
		// mkdirs' boolean result is ignored and any exception is swallowed, so the returned path
		// may not exist as a directory. If a plain file occupies the path, mkdirs cannot replace
		// it.
		if (!file.exists() || file.isFile()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
			}
		}
		return sdcardPathString;
	}

	/**
	 * Points a server URL named in the code at the address that the default preference
	 * "host:" plus the host gives (address[:port]); with no such setting the URL stays as written.
	 */
	public static String mapUrl(Context context, String url) {
		// The url must contain a host. The preference key is "host:" followed by that exact host
		// string.
		String host = android.net.Uri.parse(url).getHost();
		String to = PreferenceManager.getDefaultSharedPreferences(context).getString("host:" + host, null);
		if (to == null)
			return url;
		int i = url.indexOf(host);
		return url.substring(0, i) + to + url.substring(i + host.length());
	}

}
