package com.telronia.android.ecghandle;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Holds one ECG record. The sample list is static, so every instance shares it, and each
 * successful read replaces the samples seen through all instances.
 */
public class EDataFile {
	/** 
	 * ECG data
	 */
	public static ArrayList<Integer> mDatas = new ArrayList<Integer>();
	/**
	 * ECG data file path
	 */
	private String mPath;
	/**
	 * ECG data version
	 */
	private String mVersion;
	/**
	 * ECG data record time
	 */
	private long mTime;
	/**
	 * ECG data status
	 */
	private int mState;
	/**
	 * HR
	 */
	private int mHr;
	/**
	 * get ECG data file version
	 * @return
	 */
	public String getVersion() {
		return mVersion;
	}
	/**
	 * set ECG data file version
	 * @param version
	 */
	public void setVersion(String version) {
		this.mVersion = version;
	}
	/**
	 * get ECG data collection time
	 * @return
	 */
	public long getTime() {
		return mTime;
	}
	/**
	 * set ECG data collection time
	 * @param time
	 */
	public void setTime(long time) {
		this.mTime = time;
	}
	/**
	 * get ECG data status
	 * @return
	 */
	public int getState() {
		return mState;
	}
	/**
	 * set ECG data status
	 */
	public void setState(int state) {
		this.mState = state;
	}
	/**
	 * get Hr
	 * @return
	 */
	public int getHr() {
		return mHr;
	}
	/**
	 * set Hr
	 * @param hr
	 */
	public void setHr(int hr) {
		this.mHr = hr;
	}
	/**
	 * get ECG data list
	 * @return
	 */
	public ArrayList<Integer> getDatas() {
		return mDatas;
	}
	/**
	 * set ECG data list
	 * @param datas
	 */
	public void setDatas(ArrayList<Integer> datas) {
		EDataFile.mDatas = datas;
	}
	/**
	 * set ECG data file path
	 * @param path
	 */
	public void setPath(String path) {
		this.mPath = path;
	}
	/**
	 * get ECG data file path
	 * @return
	 */
	public String getPath() {
		return mPath;
	}
	
	/**
	 * Reads every byte of the file as an unsigned value from 0 to 255, with no header parsing. It
	 * returns false if the file cannot be opened or read.
	 */
	public boolean readEcgData(String filename){
		File file = new File(filename);
		FileInputStream fisReader = null;
        try {
        	fisReader = new FileInputStream(file);
        	// The shared list is cleared only after the file opens, so a missing file leaves
        	// earlier samples in place.
        	mDatas.clear();
        	int iEcg;
			while((iEcg = fisReader.read()) != -1){
				mDatas.add(iEcg);
			}
			return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	//关闭输入流
        	if(fisReader != null){
        		try {
        			fisReader.close();
				} catch (Exception e2) {
				}
        	}
        }
		return false;
	}
	
	/**
	 * Parses a file that starts with the 0x55 0x55 header. It fills the samples, the HR, the path,
	 * the version and the time only for status 1 or 2, and returns false otherwise.
	 */
	public boolean readEcg(String filename){
		File file = new File(filename);
		FileInputStream fisReader = null;
		
		try {
			fisReader = new FileInputStream(file);
			byte[] tmp2Bytes = new byte[2];
			byte[] tmp4Bytes = new byte[4];
			byte[] tmp8Bytes = new byte[8];
			fisReader.read(tmp2Bytes);
			//包头判断
			if(tmp2Bytes[0] == 0x55 && tmp2Bytes[1] == 0x55){
				int status = fisReader.read();
				//异常数据信息监测
				if(status == 0){
					return false;
				} else {
					//获取长度
					fisReader.read(tmp4Bytes);
					int len = ByteArrayUtil.byte2Int(tmp4Bytes);					
					//获取时间
					fisReader.read(tmp8Bytes);
					long time = ByteArrayUtil.toLong(tmp8Bytes);					
					//获取版本
					StringBuffer versionSb = new StringBuffer();
					int versionTmp = fisReader.read();
					// Four single bytes are joined as "a.b.c.d". A byte missing at end of file
					// appears as -1.
					versionSb.append(versionTmp+".");
					versionTmp = fisReader.read();
					versionSb.append(versionTmp+".");
					versionTmp = fisReader.read();
					versionSb.append(versionTmp+".");
					versionTmp = fisReader.read();
					versionSb.append(versionTmp);
					//记录测量时实时采集的数据
					if(status == 1 || status == 2){
						int iEcg;
						StringBuffer bLog = new StringBuffer();
						mDatas.clear();
						// Stops early at end of file, so the list can hold fewer than len
						// samples.
						for(int i = 0; i < len; i ++){
							int iByte = fisReader.read();
							if(iByte == -1){
								break;
							}
							iEcg = (iByte & 0xFF);
							// Gives each byte a sign, so 200 becomes -56, which keeps samples in
							// -128 to 127.
							if(iEcg > 127){
								iEcg -= 256;
							}
							mDatas.add(iEcg);
							bLog.append(iEcg+",");
						}							
						// The HR byte comes after the samples. It is -1 if the file ends before
						// it.
						mHr = fisReader.read();
						this.mPath = filename;
						this.mVersion = versionSb.toString();
						this.mTime = time;
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(fisReader != null){
				try {
					fisReader.close();
				} catch (Exception e2) {
				}
			}
		}
		return false;
	}
}
