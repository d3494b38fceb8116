package com.evvevan.android.bluetooth;

import com.telronia.android.ecghandle.ByteArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class EDataFile {
	/**
	 * 版本号
	 */
	private String version;
	/**
	 * 时间
	 */
	private long time;
	/**
	 * 当前状态
	 */
	private int state;
	/**
	 * 胃电
	 */
	private int hr;
	/**
	 * 胃电数据
	 */
	private ArrayList<Integer> datas;
	
	/**
	 * Set by readEcg to the path the file was read from.
	 */
	private String path;
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getHr() {
		return hr;
	}
	public void setHr(int hr) {
		this.hr = hr;
	}
	public ArrayList<Integer> getDatas() {
		return datas;
	}
	public void setDatas(ArrayList<Integer> datas) {
		this.datas = datas;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public static EDataFile readEcg(String path) {
		
		File file = new File(path);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] tmp2 = new byte[2];
			byte[] tmp4 = new byte[4];
			byte[] tmp8 = new byte[8];
			byte[] tmp9 = new byte[9];
			fis.read(tmp2);
			
			//文件头
			if (tmp2[0] != 0x55 || tmp2[1] != 0x55) {
				return null;
			}
			//类型
			int fileType = fis.read();
			if (fileType == 0) {
				return null;
			}
			//总长度
			fis.read(tmp4);
			int count = ByteArrayUtil.byte2Int(tmp4);
			//时间
			fis.read(tmp8);
			long time = ByteArrayUtil.toLong(tmp8);
			
			//版本号
			StringBuffer version = new StringBuffer();
			version.append(fis.read()+".");
			version.append(fis.read()+".");
			version.append(fis.read()+".");
			version.append(fis.read());
			if (!"1.0.0.0".equals(version.toString())) {
				return null;
			}
			ArrayList<Integer> datas = new ArrayList<Integer>();
			int dataNum = 0;
			int hr = 0;
			if (fileType == 1) {
				dataNum = 111;
			} else if (fileType == 2) {
				dataNum = 211;
			} else {
				return null;
			}
			// Each block is dataNum bytes: 9 skipped header bytes, 2 heart-rate bytes, then
			// dataNum-11 samples. With count 222 and fileType 1, that gives 2 blocks and 200
			// samples.
			int dataCount = count/dataNum;
			// Bytes after the last whole block are ignored: count 250 with dataNum 111 still gives
			// 2 blocks.
			for (int j = 0; j <dataCount; j++) {
				fis.read(tmp9);
				int hr1 = fis.read();
				int hr2 = fis.read();
				
				// The heart rate is 9 bits, with the low bit of hr1 as bit 8 above hr2. For
				// example, hr1 3 and hr2 44 gives 256+44 = 300. Each block overwrites hr, so the
				// last block's value is kept.
				hr = ((hr1&0x01))<<8|hr2;
				for (int i = 0; i < dataNum-11; i++) {
					// At end of file read() returns -1: a file shorter than its header says fails.
					int data = fis.read();
					if (data == -1) {
						return null;
					}
					datas.add(data);
				}
			}
			EDataFile edf = new EDataFile();
			edf.setPath(path);
			edf.setVersion(version.toString());
			edf.setTime(time);
			edf.setHr(hr);
			edf.setDatas(datas);
			return edf;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
