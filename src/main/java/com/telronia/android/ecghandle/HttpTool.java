/*
 * Uploads one ECG recording for the IC card stored in the local SQLite database, and looks up the
 * last stored recording. httpEcg reads the iccard row with id 1. When that row's iccardactived
 * column is "1", it hands the card credentials and a copy of the samples to UploadFileByHttp. The
 * result comes back through NetResultHandler on the main thread, where a success marks the
 * recording's ecgW row as uploaded and shows a toast. getLastEcgItemFromSQLite reads ecgW on its
 * own and fills an EcgData from the last row.
 */
package com.telronia.android.ecghandle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.evvevan.android.bluetooth.NetResultHandler;
import com.telronia.android.Configs;
import com.telvitra.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HttpTool {
	
	/**
	 *上传到服务器
	 * @param ecg 
	 * @param context
	 */
	public static void httpEcg(final EcgData ecg,final Context context){

		// Each method opens its own helper and closes it before returning. The success callback
		// opens another because it runs later, after this one has been closed.
		DatabaseHelper dbHelper =  new DatabaseHelper(context, "telroniaW", 2);
		SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
		Cursor cursorICCard = sqliteDatabase.query("iccard", new String[]{
				"id","card","birthday"
				,"weight", "name", "gender", "pswd","crowd","tall","iccardactived"}, "id=?", new String[]{"1"}, null, null, null);
	
		// With no card row, nothing is uploaded and no callback fires.
		if(cursorICCard == null ||cursorICCard.getCount()==0  ){
			if(cursorICCard != null)
				cursorICCard.close();
			dbHelper.close();
			return ;
		}
		
		cursorICCard.moveToFirst();
		String icCard  = null;
		String icPwd  = null;
		String isActived  = null;
		while(!cursorICCard.isAfterLast()){
			isActived = cursorICCard.getString(cursorICCard.getColumnIndex("iccardactived"));
			icCard = cursorICCard.getString(cursorICCard.getColumnIndex("card"));  
			icPwd = cursorICCard.getString(cursorICCard.getColumnIndex("pswd"));  
			// Only rows whose flag equals "1" start an upload; other rows are skipped without any
			// message.
			if(isActived.equals("1")){//开启了远程传输
				Map<String, String> params = new HashMap<String, String>();
				ArrayList<Integer> ecgdatas = ecg.getEcgList();
				// The samples are copied into a new Vector because uploadPost clears the vector it
				// sends, and the copy keeps the recording's own list intact.
				Vector<Integer>  vector = new  Vector<Integer>();
				for (int i=0;i<ecgdatas.size();i++){
					vector.add(ecgdatas.get(i));
				}
				params.put("iccardnumber", icCard);
				params.put("pwd", icPwd);
				// The id is masked to its low eight bits, so a device id of -2 is sent as 254.
				params.put("deviceid", ""+(int)(ecg.getDeviceid()&0xFF));
				params.put("factoryid", "1");
				params.put("hdgatedeviceid", "0");		
				params.put("transtype", "1");	
				params.put("devicetype", "2");	
				params.put("disordersanalysis", "0");	
				params.put("leadnum", "1");//一导	
				params.put("heartrate",""+ecg.getHr());
				// This equals the number of data bytes that uploadPost writes after its text
				// prefix.
				params.put("datasize", ""+ecgdatas.size());	
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date(ecg.getTime());
				params.put("measuretime", formatter.format(date));//时间
				final UploadFileByHttp http = new UploadFileByHttp();
				http.setRemoteURL(Configs.mapUrl(context, "http://203.0.113.18/HKAppAPI/addHeart1"));
				// The upload runs on a background thread, so this call returns at once and the
				// loop goes on before the result is known.
				http.RemoteTransmissionByHttp(vector, params, 
						context, new NetResultHandler() {		
							@Override
							public void onSuccess() {
								// This rebuilds the same relative path that
								// FileTool.saveHistoryEPath writes to, so the row points at the
								// saved file; changing either naming scheme means changing the
								// other.
								String file = ecg.getTime()+".avg";//.avg?以文件头为准
								String path = "history"+File.separator+"e";
								String filepath = path+File.separator+file;
								ContentValues values= new ContentValues();
								values.put("time",ecg.getTime());
								values.put("path",filepath);
								values.put("hr",ecg.getHr());
								values.put("deviceid",(int)ecg.getDeviceid());
								values.put("isup",1);
								DatabaseHelper dbHelper = new DatabaseHelper(context,"telroniaW",2);
								SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
								// The row is matched by the recording's id. Time, path, hr and
								// device id are rewritten along with isup=1.
								sqliteDatabase.update("ecgW", values, "id=?", new String[]{String.valueOf(ecg.getId())});
								dbHelper.close();
								Toast.makeText(context, context.getResources().getString(R.string.uploaded_successfully), Toast.LENGTH_LONG).show();
							}	
							@Override
							public void onFailed() {
								// Nothing is written to the database on failure, so the row keeps
								// its previous isup value.
								Toast.makeText(context, context.getResources().getString(R.string.uploaded_fail), Toast.LENGTH_LONG).show();

							}						
						});			
			}
			
			cursorICCard.moveToNext();
		}	
		cursorICCard.close();
		dbHelper.close();
	}
	
	
	/**从SQLite中查找最后的ECG记录
	 * @param context
	 * @return
	 */
	public static EcgData getLastEcgItemFromSQLite(final Context context){
		
		DatabaseHelper dbHelper =  new DatabaseHelper(context, "telroniaW", 2);
		SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

		// No ordering is given, so the "last" row is whichever the query returns last. With an
		// empty table, the method returns the freshly constructed EcgData rather than null.
		Cursor cursor  =sqliteDatabase.query("ecgW",new String[]{"id","time", "path", "hr","isup"},
				null, null,  null, null, null);	
		
		EcgData ecg = new EcgData();
		if(cursor.getCount() != 0&& cursor!= null){		
			cursor.moveToLast();
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));			
		}
		cursor.close();
		dbHelper.close();

		return ecg;
	}
	
	
	
}
