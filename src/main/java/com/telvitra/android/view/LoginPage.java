/*
 * Runs the login screen: it reads a card number and password, left-pads the number to 18
 * characters, checks the network, then starts a background thread that sends both as an HTTP GET
 * and reads the reply. A two-character reply carries an error code. Any other reply is parsed as
 * JSON and its profile fields are saved in the local iccard table. The thread reports to
 * httpHandler, which shows an alert or opens the user page and closes the progress dialog. Results
 * that arrive through onResult go through mHandler instead. The back button and key return to the
 * page recorded by onAttachedToWindow.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.json.obj.YCLoginObj;
import com.telronia.android.net.HttpGetResult;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginPage extends BasePage implements View.OnClickListener,
		HttpGetResult.YCListener {
	private ActivityInterface mAif;
	private EditText et_username, et_password;
	private Context mContext;
	private Button btn_login;
	/**
	 * Set by onAttachedToWindow to the page that opened this one, and passed to showPrevious by
	 * goBack; it defaults to the main page.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	/**
	 * Becomes true at the first animation end and is only written, never read here.
	 */
	private boolean isFinishedInit = false;
	private ProgressDialog mProgressDialog;
	/**
	 * Reused by onResult for each successful result.
	 */
	Message message = null;
	private Handler httpHandler;

	public LoginPage(Context context, View rootView,
			ActivityInterface aif) {
		super(context, rootView, aif);
		mContext = context;
		mAif = aif;
		View view = rootView.findViewById(R.id.btn_back);
		view.setOnClickListener(this);
		et_username = (EditText) rootView.findViewById(R.id.et_user);
		et_password = (EditText) rootView.findViewById(R.id.et_pwd);
		btn_login = (Button) rootView.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		// A no-argument Handler binds to the looper of the thread that builds the page, so
		// HttpThread's messages are handled there rather than on the worker.
		httpHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Configs.CARD_NO:
					mAif.showAlert(R.string.toast_ic_card_no);
					break;
				case Configs.CARD_DACTIVED:
					mAif.showAlert(R.string.toast_ic_not_activated);
					break;
				case Configs.PASSWORD_NO:
					mAif.showAlert(R.string.toast_password_error);
					break;
				case Configs.LOGIN_SUCCESS:
					mAif.showPage(Configs.VIEW_POSITION_MAIN, Configs.VIEW_POSITION_USER,
							Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in,
							MAnimation.push_left_out);
					break;
				// Code 5 is sent by HttpThread when no usable reply was read.
				case 5:
					mAif.showAlert(R.string.toast_net_error);
					break;
				default:
					break;
				}
				// The dialog is dismissed for every message, including unknown codes, so each
				// thread run closes it exactly once.
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
				super.handleMessage(msg);
			}
			
		};
	}

	@Override
	public void onAttachedToWindow(int fromFlag, int position) {
		mFromViewFlag = fromFlag;
	}

	@Override
	public void onAnimationEnd(Animation animation, int flag) {
		if (!isFinishedInit) {
			isFinishedInit = true;

		}
	}

	@Override
	public void onDetachedFromWindow(int flag) {
	}

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_LOGIN;
	}

	private void goBack() {
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in,
				MAnimation.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes back and is reported as handled, not only the back key.
		goBack();
		return true;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_login:
			mAif.hideSoftInput(et_password);
			String ic = et_username.getText().toString();
			String pwd = et_password.getText().toString();
			if(ic.isEmpty()||pwd.isEmpty()){
				mAif.showAlert(R.string.toast_ic_card_empty);
				return;
			}
			// card numbers are left-padded with zeros to 18 digits
			if (ic.length()<18) {
				// For example, "12345" has 5 characters, so 13 zeros are prepended to give 18.
				// Numbers of 18 or more characters are left unchanged.
				int length = 18 - ic.length();
				String zeros="";
				for(int i=0;i<length;i++){
					// Concatenating the int 0 onto a String appends the character '0'.
					zeros+=0;
				}
				ic = zeros + ic;
			}
			if(Tools.checkNet(mContext)){
				HttpThread httpThread = new HttpThread(ic,pwd);
				httpThread.start();
				// The dialog is created once and reused on later logins.
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(mContext);
				}
			mProgressDialog.setMessage(mContext.getResources().getString(R.string.dialog_logining));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
			}else{
				mAif.showAlert(R.string.toast_net_failed_checkout_mobile);
			}
			break;
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(Object result, int method, int resultCode) {
		// Hides the activity's dialog, not mProgressDialog.
		mAif.hideProgressDialog();
		switch (method) {
		case Configs.REQUEST_CODE_LOGIN:
			// A non-200 status becomes code 1 on mHandler, which shows the network error alert.
			if (resultCode != HttpStatus.SC_OK) {// 网络异常
				mHandler.sendEmptyMessage(1);
				return;
			}
			String json = (String) result;
			System.out.println(json);
			YCLoginObj ycobj = Tools.getLoginJson(json);
			Tools.setLoginSessionId(mContext, ycobj.getSessionId());
			System.out.println("sessionId="+ycobj.getSessionId());
			boolean status = ycobj.isStatus();
			message = Message.obtain();
			message.what = 13;
			if (status) {
				mHandler.sendMessage(message);
			} else {
				// A false status is sent as code 0, the login-error alert. The message obtained
				// above is then not sent.
				mHandler.sendEmptyMessage(0);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Handles only the onResult path. Its codes 0, 1 and 13 are local to this handler and separate
	 * from httpHandler's codes.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mAif.showAlert(R.string.toast_login_err);
				break;
			case 1:
				mAif.showAlert(R.string.toast_net_error);
				break;
			case 13:
				LoginPage.this.showPage(Configs.VIEW_POSITION_ECG_SERVICES, null);
				break;
			default:
				break;
			}
		}

	};

	
	private class HttpThread extends Thread{
		private String ic;
		private String pswd;
		public HttpThread(String ic,String pswd) {
			this.ic = ic;
			this.pswd = pswd;
		}
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder builder = new StringBuilder();
			HttpGet get;
			try {
				String url = Configs.mapUrl(mContext, "http://203.0.113.20/HKWebServerAPI/checkUserMobile?ic="
						+ URLEncoder.encode(ic, "UTF-8") + "&pwd=" + URLEncoder.encode(pswd, "UTF-8"));
				get = new HttpGet(new URI(url));
				HttpResponse httpResponse = httpClient.execute(get);
				// A non-200 status or a missing entity skips the inner block and ends with code 5
				// below.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					HttpEntity entity = httpResponse.getEntity();
					if(entity!=null){
						// The body is decoded as GBK, and its lines are joined with no separator.
						BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),"GBK"));
						String s = reader.readLine();
						while (s!=null) {
							builder.append(s);
							s = reader.readLine();
						}
						Message msg = new Message();
						// a two-character reply carries an error code in its second character
						if(builder.length()==2){
							// The second character must be a digit, or parseInt throws and the
							// catch below sends code 5. If the code matches none of the three
							// cases, msg.what keeps its initial value.
							int errorCode = Integer.parseInt(String.valueOf(builder.charAt(1)));
							if(errorCode == Configs.CARD_NO){
								msg.what = Configs.CARD_NO;
							}else if(errorCode==Configs.CARD_DACTIVED){
								msg.what = Configs.CARD_DACTIVED;
							}else if(errorCode==Configs.PASSWORD_NO){
								msg.what = Configs.PASSWORD_NO;
							}
						}else{
							// Set before parsing, but if a key is missing, getString throws and
							// this message is never sent. The thread then falls through to code 5.
							msg.what = Configs.LOGIN_SUCCESS;
							JSONObject jsonCard = new JSONObject(builder.toString());
							String birthday = jsonCard.getString("birthday");
							String weight = jsonCard.getString("weight");
							String name = jsonCard.getString("name");
							String gender = jsonCard.getString("gender");
							String crowd = jsonCard.getString("crowd");
							String tall = jsonCard.getString("tall");
							String iccardactived = jsonCard.getString("iccardactived");
							DatabaseHelper dbHelper = new DatabaseHelper(mContext, "telroniaW", 2);
							SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
							// Looks for the row with id 1: it is updated when present, and
							// otherwise a new row is inserted with the same values.
							Cursor cursor = sqliteDatabase.query("iccard", 
									new String[]{"id","card","birthday","weight","name","gender","pswd","crowd","tall","iccardactived"}, 
									"id=?", new String[]{"1"},
									null, null, null);
							if (cursor.moveToNext()) {
								ContentValues values = new ContentValues();
								values.put("card", ic);
								values.put("birthday", birthday);
								values.put("weight", weight);
								values.put("name", name);
								values.put("gender", gender);
								values.put("pswd", pswd);
								values.put("crowd", crowd);
								values.put("tall", tall);
								values.put("iccardactived", iccardactived);
								sqliteDatabase.update("iccard", values, "id=?",
										new String[] {"1"});
							} else {
								ContentValues values = new ContentValues();
								values.put("card", ic);
								values.put("birthday", birthday);
								values.put("weight", weight);
								values.put("name", name);
								values.put("gender", gender);
								values.put("pswd", pswd);
								values.put("crowd", crowd);
								values.put("tall", tall);
								values.put("iccardactived", iccardactived);
								sqliteDatabase.insert("iccard", null, values);
							}
							cursor.close();
							dbHelper.close();
						}
						// Sending here and returning skips the code-5 fallback, so each run sends
						// exactly one message.
						httpHandler.sendMessage(msg);
						return;
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No answer was read: the network failed, the status was not OK or the reply was not JSON.
			httpHandler.sendEmptyMessage(5);
		}
	}
}
