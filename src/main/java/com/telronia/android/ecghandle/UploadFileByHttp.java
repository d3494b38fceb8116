/*
 * Sends ECG samples and their parameters to a server on a background thread and reports success or
 * failure on the main thread. RemoteTransmissionByHttp stores the samples, the parameters and a
 * main-looper Handler in fields, then starts HttpThread. HttpThread calls uploadPost with those
 * fields and posts the outcome back, and the Handler forwards it to NetResultHandler. setRemoteURL
 * has to be called first; a null mUrl makes uploadPost fail. Because the request state lives in
 * instance fields, each upload needs its own instance, and a second call before the thread reads
 * them would replace the first call's data.
 */
package com.telronia.android.ecghandle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import com.evvevan.android.bluetooth.NetResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileByHttp {

	private String mUrl = null;
	/**
	 * These are the message codes sent from HttpThread to the Handler, and also the return values
	 * of uploadPost and uploadGet.
	 */
	public final  int HTTP_TRANSMIT_SUCCESS = 0;
	public final  int HTTP_TRANSMIT_FAILED = 1;
	private Map<String, String> mapParams = null;
	private Handler  mHandler  =  null;
	private Vector<Integer>  mEcgDatas = null;


	public UploadFileByHttp(){
	}

	public void setRemoteURL(String url){
		this.mUrl = url;
	}

	@SuppressWarnings("unused")
	private int uploadGet(String gurl, Map<String, String> params){  
		int transmitResult = HTTP_TRANSMIT_FAILED;
		String urls = gurl+"?";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			urls+=entry.getKey()+"="+entry.getValue()+"&";
		}
		urls =urls.substring(0, urls.length()-1);
		BufferedReader bufReader = null;
		String sCurrentLine ; 
		try {
			URL uriG = new URL(urls); 
			HttpURLConnection conn = (HttpURLConnection) uriG.openConnection();  

			conn.setRequestMethod("GET"); 
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){

				bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while((sCurrentLine= bufReader.readLine())!= null){
					JSONObject jsonCard = new JSONObject(sCurrentLine);
					String result  = jsonCard.getString("ret");
					if(result.equals("1")){
						transmitResult = HTTP_TRANSMIT_SUCCESS;
					}else {
						transmitResult = HTTP_TRANSMIT_FAILED;
					}
				}              			
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}	
		return transmitResult;
	}


	/**
	 * The parameters travel as request headers, not in the body; the body is the text "&data:"
	 * followed by one byte per sample.
	 */
	private int uploadPost(String actionUrl, Map<String, String> params,Vector<Integer>  vector){  

		int transmitResult = HTTP_TRANSMIT_FAILED;
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "&data:";
		String MULTIPART_FROM_DATA = "multipart/form-data";
		BufferedReader bufReader = null;
		String sCurrentLine ; 
		DataOutputStream dos = null;

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection();  
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+";"+"boundary="+BOUNDARY);
			for (Map.Entry<String, String> entry : params.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			// The body is written only when samples were set. The check reads the field while the
			// bytes come from the argument, which HttpThread passes as that same field.
			if(null != mEcgDatas){
				int eSize = vector.size();
				dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb =new StringBuffer();
				sb.append(PREFIX);
				dos.write(sb.toString().getBytes());
				byte[] cache = new byte[eSize];
				for (int i = 0; i < eSize; i++) {
					// Each sample is stored as 128 minus its value, cut to one byte: -16 becomes
					// 144 (0x90), and 0 becomes 128 (0x80).
					cache[i] = (byte) (128-vector.get(i));
				}
				// This empties the caller's vector once its bytes are cached, which is why
				// HttpTool hands over a copy.
				vector.clear();
				dos.write(cache,0,eSize);
				dos.flush();
				dos.close();
			}
			
			int res = conn.getResponseCode();
			// Any status other than 200 leaves the result as failed.
			if(res == HttpURLConnection.HTTP_OK){

				bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Each response line is parsed as a JSON object with a ret field, and the last
				// line decides the result. A line that fails to parse ends the loop, and the
				// method returns the result reached so far.
				while((sCurrentLine= bufReader.readLine())!= null){
					JSONObject jsonCard = new JSONObject(sCurrentLine);
					String result  = jsonCard.getString("ret");
					if(result.equals("1")){
						transmitResult = HTTP_TRANSMIT_SUCCESS;
					}else {
						transmitResult = HTTP_TRANSMIT_FAILED;
					}
				}              			
				bufReader.close();
			}
			conn.disconnect();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return transmitResult;
	}



	public void RemoteTransmissionByHttp(final Vector<Integer> data,
			final Map<String, String> params,final Context context, final NetResultHandler rHandler){
		this.mapParams = params;
		mEcgDatas = data;
		// The Handler is built on the main looper, so both callbacks run on the UI thread and can
		// show toasts.
		this.mHandler = new Handler(context.getMainLooper()) {
			@Override  
			public void handleMessage(Message msg) {  
				if(msg.what ==  HTTP_TRANSMIT_FAILED){
					rHandler.onFailed();
				}
				if(msg.what ==  HTTP_TRANSMIT_SUCCESS){
					rHandler.onSuccess();			
				}
			}  
		}; 
		new HttpThread().start(); 
	}


	public class HttpThread extends Thread{
		@Override  
		public void run() {  
			Message msg = new Message();  
			try {  
				// The fields set by RemoteTransmissionByHttp are read when the thread runs, not
				// when it was started.
				int result = uploadPost(mUrl, mapParams,mEcgDatas); 
				if(result == HTTP_TRANSMIT_SUCCESS){
					msg.what = HTTP_TRANSMIT_SUCCESS;  
				}else
					msg.what =  HTTP_TRANSMIT_FAILED;
				mHandler.sendMessage(msg); 
				// This clears the map the caller passed in, because mapParams holds that same
				// reference; it runs only after the message has been sent.
				mapParams.clear();
			} catch (Exception e) {     
				// Catches runtime errors such as a null handler or null params, and reports them
				// to the callback as a failed upload.
				msg.what = HTTP_TRANSMIT_FAILED;
				mHandler.sendMessage(msg);  
				e.printStackTrace();  
				Log.e("exception", ""+e);
			}  
		}  
	}  
}
