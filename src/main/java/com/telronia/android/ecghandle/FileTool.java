/*
 * Stores single-lead ECG samples in a binary file under the app's private files directory and
 * reads them back. createEcgDatas packs the samples behind a 19-byte header: two 0x55 bytes, a
 * device-type byte, a 4-byte data length, an 8-byte timestamp and 4 version bytes. It then passes
 * the buffer through saveHistoryEPath to saveToPath, which writes history/e/<time>.avg.
 * readEcgFromFile walks the same layout. saveToPath resolves its directory from the static context
 * that createEcgDatas sets, so a save before any createEcgDatas call fails and returns false.
 */
package com.telronia.android.ecghandle;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/** 向文件中存取、读取心电数据
 * 
 */
public class FileTool {
	/**
	 * Shared by all instances and assigned only in createEcgDatas; if it is still null, saveToPath
	 * throws a NullPointerException, which its own catch turns into a false result.
	 */
	private static Context mContext = null;
	
	/**
	 * Returns null for a missing file, an I/O error, or a file that does not start with two 0x55
	 * bytes. It reads at most the header's length field of samples and stops early at end of file.
	 */
	public  ArrayList<Integer> readEcgFromFile(String path){
		ArrayList<Integer> ecgArraylist = new ArrayList<Integer>();
		File file = new File(path);
		FileInputStream inStream = null ;
		try {			
			inStream = new FileInputStream(file);
			byte[] tmp2Bytes = new byte[2];
			byte[] tmp4Bytes = new byte[4];
			byte[] tmp8Bytes = new byte[8];
			inStream.read(tmp2Bytes);
			if(tmp2Bytes[0]== 0x55 && tmp2Bytes[1]==0x55){
				inStream.read();//型号
				inStream.read(tmp4Bytes);//长度
				// The length counts one byte per sample, matching what createEcgDatas writes.
				int datasize = ByteArrayUtil.byte2Int(tmp4Bytes);
				inStream.read(tmp8Bytes);//时间
				StringBuffer sb  = new StringBuffer();
				// The version bytes are consumed here so that the next read lands on the first
				// sample.
				int temp1 = inStream.read();//硬件版本
				sb.append(temp1+".");
				temp1 = inStream.read();
				sb.append(temp1+".");
				temp1 = inStream.read();
				sb.append(temp1+".");
				temp1 = inStream.read();
				sb.append(temp1);
				for (int i = 0; i <datasize; i++) {
					int b = inStream.read();
					if (b == -1)
						break;
					// Each stored byte is reread as a signed byte and negated: 0x10 gives -16, and
					// 0xF0 (byte -16) gives 16.
					ecgArraylist.add(-(byte) b);
				}
				inStream.read();
				return ecgArraylist;
			}else{
				return null;		
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(inStream!= null)
					inStream.close();
			} catch (Exception e2) {
			}
		}
		return null;
	}
	
	
	
	
	/**写心电文件
	 * @param context
	 * @param ecg
	 * @return 保存是否成功
	 */
	public boolean  createEcgDatas(Context context,EcgData ecg){
		ByteArrayOutputStream dataByteStream  = null;
		ByteArrayOutputStream byteStream = null;
		try {
			// This assignment must happen before saveHistoryEPath is called, because saveToPath
			// reads the directory from it.
			mContext = context;

			ArrayList<Integer> datas = ecg.getEcgList();
			int size = datas.size();
			dataByteStream =  new ByteArrayOutputStream();
			//写数据

			for (int i = 0; i < size; i++) {
				// write(int) keeps only the low eight bits, so each sample becomes one byte; for
				// example, 300 would be stored as 44.
				dataByteStream.write(datas.get(i));
			}
			byte []headBytes = new byte[]{0x55,0x55};//文件头
			byte deviceType = 0x01;
			// The type byte comes from the fifth sample, and any value other than 0xCE keeps 0x01.
			// A list with fewer than five samples throws here, and the method returns false.
			if(datas.get(4) == 0x6A)
				deviceType = 0x01;
			else if (datas.get(4) == 0xCE)
				deviceType = 0x02;

			long time = System.currentTimeMillis();//获取时间
			byte[] timeBytes = ByteArrayUtil.to8Bytes(time);
			byte[] versionBytes = new byte[]{0x01,0x00,0x00,0x00};//4字节软件版本
			// Equals the sample count, since each sample wrote exactly one byte.
			int filelen = dataByteStream.toByteArray().length ;//数据长度

			byteStream = new ByteArrayOutputStream();
			byteStream.write(headBytes);
			byteStream.write(deviceType);
			byteStream.write(ByteArrayUtil.to4bytes(filelen));
			byteStream.write(timeBytes);
			byteStream.write(versionBytes);
			byteStream.write(dataByteStream.toByteArray());
			return saveHistoryEPath(byteStream.toByteArray(),ecg.getTime());//保存到文件中 返回保存是否成功	
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(dataByteStream!= null)
					dataByteStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				if(byteStream!= null)
					byteStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}

	//保存到文件
	public static boolean saveHistoryEPath(byte[] buffer,long time){
		// The file is named after the measurement time, so two recordings with the same time share
		// one file.
		String file = time+".avg";//.avg?以文件头为准
		String path = "history"+File.separator+"e";
		return saveToPath(buffer, path, file);
	}



	public static boolean saveToPath(byte[] buffer,String path,String file){
		OutputStream bos = null ;
		try {
			File ipHistoryPath = new File(mContext.getFilesDir(), path);
			if(!ipHistoryPath.exists()){//目录是否存在
				ipHistoryPath.mkdirs();
			}
			File ipHistoryFile = new File(mContext.getFilesDir(),
					path+File.separator+
					file);//文件
			// An earlier file with the same name is replaced rather than appended to.
			if(ipHistoryFile.exists()){//存在删除
				ipHistoryFile.delete();
			}
			
			ipHistoryFile.createNewFile();
			bos = new FileOutputStream(ipHistoryFile);
			bos.write(buffer);	
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(bos!= null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
		}
		// Reached once the write and flush succeed; a failing close only prints its trace and
		// still returns true.
		return true;
	}



	

}
