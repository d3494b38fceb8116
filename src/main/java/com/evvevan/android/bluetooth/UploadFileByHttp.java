/*
 * Sends one ECG file to a server as a multipart/form-data POST on a worker thread and reports the
 * result on the main thread. RemoteTransmissionByHttp stores the path and parameters in fields,
 * creates a main-looper Handler and starts HttpThread. That thread runs uploadFile and posts 0
 * (success) or 1 (failure) to the Handler, which calls onSuccess or onFailed. Because the path and
 * parameters live in per-instance fields, each upload needs its own instance.
 */
package com.evvevan.android.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class UploadFileByHttp
{
	public static final int HTTP_TRANSMIT_SUCCESS = 0;
    public static final int HTTP_TRANSMIT_FAILED = 1;
    private String mUrl = null;
    private Map<String,String> mapParams = null;
    private String mFilePath = null;
    private Handler mHandler = null;
    
    public UploadFileByHttp()
    {
    	
    }
    
    public void setRemoteURL(String url)
    {
    	mUrl = url;
    }
    
    /**
     * Returns HTTP_TRANSMIT_SUCCESS only when the server answers 200 and its first non-empty line
     * is exactly "0". A missing file, a non-200 status, any other body and any I/O exception all
     * give HTTP_TRANSMIT_FAILED.
     */
    private int uploadFile(String actionUrl,Map<String, String> params,String filePath) throws IOException
    {
    	// A fresh UUID for each upload separates the parts; the same value closes the body at the
    	// end.
    	String BOUNDARY = UUID.randomUUID().toString();
    	String PREFIX = "--";
    	String LIN_END = "\r\n";
    	String MULTIPART_FROM_DATA = "multipart/form-data";
    	String CHARSET = "UTF-8";
    	HttpURLConnection conn = null;
    	
    	try
    	{
    		File file = new File(filePath);
    		// The values sent are the list that EDataFile returns, not the file's raw bytes, and
    		// they are read before the file is checked for existence.
    		EDataFile newfile  = EDataFile.readEcg(filePath);
    		ArrayList<Integer> ecgdatas = newfile.getDatas();
    		int eSize = ecgdatas.size();
    		if(file.exists())
    		{
    			URL url = new URL(actionUrl);
    			conn = (HttpURLConnection)url.openConnection();
    			conn.setReadTimeout(30*1000); // 30 seconds...
    			conn.setConnectTimeout(30*1000);
    			conn.setDoInput(true);
    			conn.setDoOutput(true);
    			conn.setUseCaches(false);
    			conn.setRequestMethod("POST");
    			conn.setRequestProperty("connection", "keep-alive");
    			conn.setRequestProperty("Charsert","UTF-8");
    			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA+";boundary="+BOUNDARY);
    			
    			{
    				// Every parameter goes out as an HTTP request header, not as a form field.
    				for(Map.Entry<String, String> entry:params.entrySet())
    				{
    					conn.setRequestProperty(entry.getKey(),entry.getValue());
    				}
    			}
    			
    			DataOutputStream dos= new DataOutputStream(conn.getOutputStream());
    			StringBuffer sb = new StringBuffer();
    			sb.append(PREFIX);
    			sb.append(BOUNDARY);
    			sb.append(LIN_END);
    			// One part named "ecg" carries the data, with the file's own name as the filename.
    			sb.append("Content-Disposition: form-data; name=\"ecg\"; filename=\""+file.getName()+"\"" +LIN_END);
    			sb.append("Content-Type: application/octet-stream; charset="+
    			                            CHARSET+LIN_END);
    			sb.append(LIN_END);
    			dos.write(sb.toString().getBytes());
    			byte[] cache = new byte[eSize]; //PACK datas....
    			for(int i=0;i<eSize;i++)
    			{
    				// Masking keeps only the low byte of each value, so 0x1A3 is sent as 0xA3.
    				cache[i] = (byte) (ecgdatas.get(i) & 0xff);
    			}
    			 dos.write(cache, 0, eSize);
    			
    			dos.write(LIN_END.getBytes());
    			dos.flush();
    			// The closing delimiter is "--", the boundary, then "--" and CRLF.
    			byte[] end_data = new StringBuilder(PREFIX).append(BOUNDARY).append(PREFIX).append(LIN_END).toString().getBytes();
    		    dos.write(end_data);
    		    dos.flush();
    		    dos.close();
    		    
    		    int res = conn.getResponseCode();
    		    if(res==HttpURLConnection.HTTP_OK)
    		    {
    		    	// first non-empty response line decides the result
    		    	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    		    	String sCurrentLine = "";
    		    	while((sCurrentLine = reader.readLine()) != null)
    		    	{
    		    		if(sCurrentLine.length()>0)
    		    		{
    		    			if(sCurrentLine.equals("0"))
    		    			{
    		    				return HTTP_TRANSMIT_SUCCESS;
    		    			}
    		    			
    		    			return HTTP_TRANSMIT_FAILED;
    		    		}
    		    			
    		    	}
    		    }
    		}
    	}
    	catch(FileNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	catch(MalformedURLException e)
    	{
    		e.printStackTrace();
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		// releases the connection with its response stream, whichever way the upload ended
    		if(conn != null)
    		{
    			conn.disconnect();
    		}
    	}
    	
    	return HTTP_TRANSMIT_FAILED;
    }
    
    /**
     * mUrl must already be set through setRemoteURL, because the worker thread reads it. The
     * callback runs later on the main thread; this method returns at once.
     */
    public void RemoteTransmissionByHttp(String strPath,Map<String, String> params,final Context context,final NetResultHandler rHandler )
    {
    	mFilePath = strPath;
    	mapParams = params;
    	// Bound to the main looper, so onSuccess and onFailed run on the UI thread and not on the
    	// worker.
    	mHandler =new Handler(context.getMainLooper()) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if(msg.what == UploadFileByHttp.HTTP_TRANSMIT_FAILED)
				{
					rHandler.onFailed();
				}
				
				if(msg.what == UploadFileByHttp.HTTP_TRANSMIT_SUCCESS)
				{
					rHandler.onSuccess();
				}
			}
		};
    	
    	HttpThread thread = new HttpThread();
    	thread.start();
    }
    
    /**
     * Each thread sends exactly one message, either with the upload result or with a failure after
     * an exception.
     */
    public  class HttpThread extends Thread
    {
    	@Override
    	public void run()
    	{
    		 Message msg = new Message();
    		 try 
    		 {
				int result = uploadFile(mUrl,mapParams,mFilePath);
				if(result == HTTP_TRANSMIT_SUCCESS)
				{
					msg.what = HTTP_TRANSMIT_SUCCESS;
				}
				else
				{
					msg.what = 	HTTP_TRANSMIT_FAILED;
				}
				mHandler.sendMessage(msg);
				
				// Clears the caller's parameter map once the result is posted; FileTool builds a
				// new map for each row, so no other upload shares it.
				mapParams.clear();
			} 
    		 catch (Exception e)
    		 {
    			 // Covers unchecked exceptions that uploadFile does not catch itself, for example
    			 // from reading the data file, so the caller still gets onFailed.
    			 msg.what = 	HTTP_TRANSMIT_FAILED;
    			 mHandler.sendMessage(msg);
				e.printStackTrace();
			}
    		
    	}
    }
    
   
}
