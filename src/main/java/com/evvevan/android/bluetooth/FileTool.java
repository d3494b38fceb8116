/*
 * Builds ECG data files, records each one in a local SQLite table and uploads the waiting ones
 * over HTTP. createEcgDatas packs a list of sample values behind a fixed header and hands the
 * bytes to saveHistoryEPath. That method inserts an ecgW row marked pending (isup -1), writes the
 * file through saveToPath and, when the network is connected, starts FileTransmitThread. On that
 * thread postEcgFileByHttp reads the stored card number, starts one upload per pending row and
 * marks a row as sent (isup 1) once its upload reports success. The static methods share mContext,
 * which only createEcgDatas sets.
 */
package com.evvevan.android.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telronia.android.Configs;
import com.telronia.android.ecghandle.ByteArrayUtil;
import com.telronia.android.ecghandle.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public  class  FileTool {

	/**
	 * Set only in createEcgDatas, and used by every static method here, so createEcgDatas has to
	 * run at least once before saveHistoryEPath, postEcgFileByHttp or saveToPath is called on its
	 * own.
	 */
	private static Context mContext = null;
	private static SQLiteDatabase sqliteDatabase = null;
	/**
	 * Replaced on each postEcgFileByHttp call, and only its iccard field is used: that card number
	 * goes into every row's upload.
	 */
	private static SqliteItem mItem;
	private static FileTransmitThread mHttpThread = null;
	private static boolean bGetHttpResponed = false;
	/**
	 * Mirrors one ecgW row (id, time, path, hr, deviceid, isup) plus the card number; clear puts
	 * every field back to zero or null.
	 */
	public static class SqliteItem
	{
		public long time;
		public int id;
		public int isUpload;
		public int deveiceId;
		public int hr;
		public String filePath;
		public String iccard;
		
		public void clear()
		{
			 time = 0;
			 id = 0;
		 	isUpload = 0;
			deveiceId = 0;
		  hr = 0;
		  filePath = null;
			iccard = null;
		}
	}
	
	/**
	 * Returns false on any exception, including a list with fewer than 11 entries, and otherwise
	 * returns what saveHistoryEPath returns. The saved record always gets device id 0xFF.
	 */
	public  boolean createEcgDatas(Context context,ArrayList<Integer> datas)
	{
		    ByteArrayOutputStream baos = null;
		    ByteArrayOutputStream outbaps = null;
	    	try
	    	{
		    		mContext = context;
		    		// The heart rate is taken from index 10 of the list itself, not from a
		    		// separate argument.
		    		int nHrValue = datas.get(10);
		    		byte nFileTypevalue = 0;
		    		byte[] byFileTypeHead = new byte[2];
		    		baos = new ByteArrayOutputStream();
		    		
		    		{
			    		for(int i=0;i<datas.size();i++)
			    		{
			    			// ByteArrayOutputStream.write(int) keeps only the low 8 bits of each
			    			// value, so 300 is stored as 44.
			    			baos.write(datas.get(i));
			    		};
		    		};
		    		byFileTypeHead[0]=(byte)0x55;
		    		byFileTypeHead[1]=(byte)0x55;
		    		
		    		byte[] timeBytes;
		    		long currentTimeStamp = System.currentTimeMillis();
		    		
		    		timeBytes = ByteArrayUtil.to8Bytes(currentTimeStamp);
		    		
		    		// The type byte is 1 or 2, chosen by the value at index 4, and stays 0 for any
		    		// other value there.
		    		if(datas.get(4)==0x6a)
		    		{
		    			nFileTypevalue = 1;
		    		}
		    		else if(datas.get(4)==0xce)
		    		{
		    			nFileTypevalue = 2;
		    		}
		    		
		    		byte[] byversion = new byte[4];
		    		byversion[0] = 1;
		    		byversion[1] = 0;
		    		byversion[2] = 0;
		    		byversion[3] = 0;
		    		
		    		// The length field counts the payload only, not the header written in front of
		    		// it.
		    		int lenDatas = baos.toByteArray().length;
		    		
		    		outbaps = new ByteArrayOutputStream();	
		    		// Header order is two head bytes, one type byte, a 4-byte payload length, an
		    		// 8-byte timestamp and 4 version bytes, 19 bytes in all. The payload follows,
		    		// so 100 samples make a 119-byte file.
		    		outbaps.write(byFileTypeHead);
		    		outbaps.write(nFileTypevalue);
		    		byte[] byLen = ByteArrayUtil.to4bytes(lenDatas);
		    		outbaps.write(byLen);
		    		outbaps.write(timeBytes);
		    		outbaps.write(byversion);  
		    		outbaps.write(baos.toByteArray());
		    		
		    		//write to file...
		    		return saveHistoryEPath(outbaps.toByteArray(),nHrValue,0xFF);
	    	}
	    	catch(Exception e)
	    	{
	    		// Exceptions from building or saving all end here, and the method then returns
	    		// false after the streams are closed.
	    		System.out.println("心电数据！！！！");
	    	}
	    	finally
	    	{
	    		if(baos!=null) 
	    		{
	    			try 
	    			{
						baos.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
	    		}
	    		
	    		if(outbaps!=null)
	    		{
	    			try 
	    			{
	    				outbaps.close();
					} 
	    			catch (IOException e) 
	    			{
						e.printStackTrace();
					}
	    		}
	    	}
	    	
	    	return false;
	    	
	}
	
	/**
	 * The row is inserted before the file is written, and the return value reports only the file
	 * write. The upload thread starts whether or not that write succeeded.
	 */
	public static  boolean saveHistoryEPath(byte[] datas,int nHr,int nDeviceID)
	{
		long currentTimeStamp = System.currentTimeMillis();
		String strFilePath = "history" ;
		String strFileName = String.valueOf(currentTimeStamp) + ".avg";  // 文件路径为： history/e/xxxxxxxxx.avg
		strFilePath = strFilePath + File.separator + "e";
		String strAbsFileName = strFilePath + File.separator +strFileName;
		
		ContentValues values = new ContentValues();
		values.put("time", currentTimeStamp);
		// The stored path is relative, for example history/e/1700000000000.avg; postEcgFileByHttp
		// joins it to getFilesDir before uploading.
		values.put("path", strAbsFileName);
		values.put("hr", nHr);
		values.put("deviceid", nDeviceID);
		// -1 marks the row as pending. Only pending rows are uploaded, and a successful upload
		// sets the value to 1.
		values.put("isup", -1);
		
		DatabaseHelper dbHelper = new DatabaseHelper(mContext, "telroniaW", 2);
		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		
		sqLiteDatabase.insert("ecgW", null, values);
		dbHelper.close();
		
		boolean bResult = saveToPath(datas,strFilePath,strFileName);
		// When there is no connection, no thread starts and the row stays pending until a later
		// save finds the network up.
		NetworkStateManager.instance().init(mContext);
		if(NetworkStateManager.instance().isNetworkConnected())
		{
			mHttpThread = new FileTransmitThread();
			mHttpThread.start();
		}
		
		//add to db and start a thread to do it.....
		return bResult;
	}
	
	/**
	 * Runs postEcgFileByHttp away from the caller's thread; any exception is only printed.
	 */
	public static class FileTransmitThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				postEcgFileByHttp();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns without uploading anything if the iccard table has no row with id 1 or that row's
	 * card is empty. Otherwise it walks the ecgW table and starts an asynchronous upload for each
	 * pending row. The database is closed before the replies arrive, so each reply handles its own
	 * row later.
	 */
	public static void postEcgFileByHttp()
	{
		mItem = new SqliteItem();
		DatabaseHelper dbhelper = new DatabaseHelper(mContext, "telroniaW", 2);
		sqliteDatabase = dbhelper.getReadableDatabase(); 
		Cursor cursorICCard = sqliteDatabase.query("iccard", new String[]{"id","card","birthday","weight","name","gender","pswd","crowd","tall","iccardactived"},
				"id=?", new String[]{"1"}, null, null, null);
		String filepath = "";
		SimpleDateFormat formatter = null;
		// Only the row with id 1 is read, and only its card column is used.
		if(cursorICCard.moveToNext())
		{
			mItem.iccard = cursorICCard.getString(cursorICCard.getColumnIndex("card"));	
			cursorICCard.close();
		}
		else
		{
			cursorICCard.close();
			dbhelper.close();
			return ; //no ic card...not up file 
		}
		
		if(mItem.iccard.isEmpty())
		{
			dbhelper.close();
			return ;
		}
		
			// every row still waiting (isup -1) is sent, each with its own item for its callback
			Cursor cursor = sqliteDatabase.query("ecgW", new String[]{"id","time","path","hr","deviceid","isup"}, null, null,null,null,null,null);
			while(cursor.moveToNext())
			{
				final SqliteItem item = new SqliteItem();
				item.isUpload = cursor.getInt(cursor.getColumnIndex("isup"));
				if(item.isUpload == -1)
				{
					Map<String, String> params = new HashMap<String, String>();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.filePath = cursor.getString(cursor.getColumnIndex("path"));
					// The absolute path that is handed to the uploader, built from the relative
					// path stored in the row.
					filepath = mContext.getFilesDir() + File.separator + item.filePath;
					
			
					item.deveiceId = cursor.getInt(cursor.getColumnIndex("deviceid"));
					item.hr = cursor.getInt(cursor.getColumnIndex("hr"));
					item.time = cursor.getLong(cursor.getColumnIndex("time"));
					// Measure time is sent as local wall-clock text, for example 2024-03-05
					// 14:07:09.
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date(item.time);
					params.put("iccardnumber", mItem.iccard);
					params.put("factoryid", "1");
					params.put("deviceid",String.valueOf(item.deveiceId));
					params.put("hdgatedeviceid", "0");
					params.put("transtype", "1");
					params.put("devicetype","2");
					params.put("disordersanalysis", "0");
					params.put("leadnum", "1");
					params.put("heartrate",String.valueOf(item.hr));
					params.put("measuretime", formatter.format(date));
					
					// Each row gets its own uploader, and the call returns at once. The loop does
					// not wait for results, so all pending rows upload at the same time.
					UploadFileByHttp server = new UploadFileByHttp();
					server.setRemoteURL(Configs.mapUrl(mContext, "http://203.0.113.20/HKUpDataAPI/uploadHeart1"));
					server.RemoteTransmissionByHttp(filepath,params,mContext,new NetResultHandler()
					{
						@Override
						public void onSuccess()
						{
							bGetHttpResponed = true;
							ContentValues values = new ContentValues();
							values.put("time", item.time);
							values.put("path", item.filePath);
							values.put("hr", item.hr);
							values.put("deviceid", item.deveiceId);
							// Rewrites the row with its own values and isup set to 1, so the next
							// run skips it. On failure the row stays at -1 and is sent again next
							// time.
							values.put("isup", 1);
							
							// Opens its own helper because the loop's helper is closed at the end
							// of the scan, which can come before this reply.
							DatabaseHelper dbhelper= new DatabaseHelper(mContext, "telroniaW", 2);
							SQLiteDatabase sqliteDatabase = dbhelper.getWritableDatabase(); 
							sqliteDatabase.update("ecgW", values, "id=?", new String[]{String.valueOf(item.id)});
							
							dbhelper.close();
							//update file database ,and return success...
							System.out.println("success---------net ");
						}

						@Override
						public void onFailed() 
						{
							bGetHttpResponed = true;
							System.out.println("failed---------net ");
						}
					});
					bGetHttpResponed = false;
					
				}
			}
			cursor.close();
			dbhelper.close();
	}
	
	/**
	 * Returns true only after the bytes are written and flushed; any exception gives false. The
	 * stream is closed in every case.
	 */
	public static boolean saveToPath(byte[] datas, String filePath,String fileName)
	{
		OutputStream os = null;
		 try 
		 {
			 // mkdirs also creates missing parents, so a first save creates both history and
			 // history/e under the app's files directory.
			 File directoryFile = new File(mContext.getFilesDir(), filePath);
			if (!directoryFile.exists()) 
			{
				directoryFile.mkdirs();
			}
			File file = new File(mContext.getFilesDir(), filePath+File.separator+fileName);
			if (file.exists())
			{
				// A file already at that name is deleted and replaced, not appended to.
				file.delete();
			}
			file.createNewFile();
			os = new FileOutputStream(file);
			os.write(datas);
			os.flush();
			return true;
		 } 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
		 finally
		 {
		 	if(os!=null)
			{
		 		try 
		 		{
		 			os.close();
				} 
		 		catch (IOException e)
		 		{
					e.printStackTrace();
				}
			}
		}
		 
		return false;
	}
}
