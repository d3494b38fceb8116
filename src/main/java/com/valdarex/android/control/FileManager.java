/*
 * Writes, finds and deletes one temp file at files dir/temp/temp.avg, which is private to the app.
 * saveToAppPath is the general writer that saveTempToAppPath calls. The other two methods rebuild
 * the same path as a string.
 */
package com.valdarex.android.control;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileManager {
	public static boolean deleteTempAppFile(Context context){
		// Returns true only if an existing regular file was removed; a missing file, a directory
		// or a failed delete gives false.
		String path = context.getFilesDir()+File.separator+"temp"+File.separator+"temp.avg";
		File f = new File(path);
		if(f.exists() && f.isFile()){
			return f.delete();
		}
		return false;
	}
	
	//temp.avg
	public static String getTempAppPath(Context context){
		// Returns the path only when it names an existing regular file, otherwise null.
		String path = context.getFilesDir()+File.separator+"temp"+File.separator+"temp.avg";
		File f = new File(path);
		if(f.exists() && f.isFile()){
			return path;
		}
		return null;
	}
	
	public static boolean saveTempToAppPath(Context context, byte[] buffer){
		return saveToAppPath(context, buffer, "temp", "temp.avg");
	}
	
	public static boolean saveToAppPath(Context context, byte[] buffer, String subPath, String fileName){
		OutputStream fos = null;
		try{
			File filePath = new File(context.getFilesDir(), subPath);
			// The mkdirs result is not checked; if the folder can't be made, createNewFile throws
			// and the method returns false.
			if(!filePath.exists())
				filePath.mkdirs();
			
			File file = new File(context.getFilesDir(), subPath+ File.separator+fileName);
			// An older file is removed first, so its contents are replaced whole.
			if(file.exists())
				file.delete();
			
			file.createNewFile();
			
			fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.flush();
			
			return true;
		}catch(Exception e){
			// Any failure, including a null buffer, is printed and gives false; the finally block
			// still closes the stream.
			e.printStackTrace();
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
}
