/*
 * Shows a scored heart-rate report for one stored ECG recording. Each time the page is attached,
 * onAttachedToWindow looks up the report views and calls init. init picks a record, reads its
 * samples from app storage and runs the ECG analysis. It then fills the views with a score, a rate
 * verdict, QT/QRS intervals and warnings. setFilterObj must supply the filter before attachment,
 * because init reads its flag. The ECG button opens a landscape waveform activity, and the back
 * button or key returns to the previous page.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.HorizontalActivity;
import com.telronia.android.ecghandle.EDataFile;
import com.telronia.android.ecghandle.EcgData;
import com.telronia.android.ecghandle.HttpTool;
import com.telronia.ecganalysis.AnalysisResult;
import com.telronia.ecganalysis.EcgAnalysis;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class ReportPage extends BasePage implements View.OnClickListener{
	private Context mContext;
	public String mRealPath;
	private View mView;
	private ActivityInterface mAif;
	/**
	 * Page that goBack returns to; the shown code never changes it from the history position.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_HISTORY;
	TextView report_Analysis;
	TextView report_time;
	TextView report_hr;
	TextView report_qt;
	TextView report_st;
	TextView report_waring;
	TextView report_report;
	TextView report_suggest;
	ImageView report_smile;
	/**
	 * Heart rate of the displayed record, sent as the "hr" extra; it keeps its earlier value (0 at
	 * first) whenever init cannot read the samples.
	 */
	int mHr=0;
	FilterObj filter = null;
	public ReportPage(Context context,View view,ActivityInterface aif) {
		super(context,view,aif);
		mContext = context;
		mAif =aif;
		mView = view;
		
		//view
		View btn_back=view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		View btn_ecg=view.findViewById(R.id.btn_ecg);
		btn_ecg.setOnClickListener(this);
	}

	
	@Override
	public void setFilterObj(int position, FilterObj filter) {
		super.setFilterObj(position, filter);
		// Kept for init, which calls getFlag on it, so this must run before onAttachedToWindow.
		this.filter = filter;
	}
	/**
	 * Set once by the first animation end; nothing resets or reads it.
	 */
	private boolean isFinishedInit = false;
	/**
	 * 初始化
	 */
	private void init(){
		EcgData ecg;
		int flag = filter.getFlag();
		// Flag 1 takes the newest record from SQLite; any other value uses the item HistoryPage
		// has selected in its static list.
		if(flag == 1){
			ecg = HttpTool.getLastEcgItemFromSQLite(mContext);
		}else{
			ecg = HistoryPage.mEcgs.get(HistoryPage.ecgPosition);
		}
		// Set as soon as a record is found, even if reading its samples then fails; the ECG
		// activity receives this relative path.
		mRealPath = ecg.getPath();
		EDataFile dataFile = new EDataFile();
		// The record stores a path relative to the app's private files directory.
		String itemPath = mContext.getFilesDir() + File.separator
				+ ecg.getPath();
		EDataFile eDataFile = null;
		// When readEcg fails, eDataFile stays null, ecgList stays null and the whole report block
		// is skipped, leaving the views unchanged.
		if (dataFile.readEcg(itemPath)) {
			eDataFile = dataFile;
		}
		ArrayList<Integer> ecgList = null;
		if (eDataFile != null) {
			ecgList = eDataFile.getDatas();
		}
		if (ecgList != null) {
			int size = ecgList.size();
			int i;
			// The analysis takes a plain int array plus its length, so the boxed list is copied
			// first.
			int[] ecgbuf = new int[size];
			for (i = 0; i < size; i++) {
				ecgbuf[i] = ecgList.get(i);
			}
			//ECG分析第一步，实例化类
			EcgAnalysis ecgAnalysis = new EcgAnalysis();
			ecgAnalysis.EcgAnalysisInit(100, 0, 100);
			//ecg分析第二步，传入参数长度
			AnalysisResult arrresult = ecgAnalysis.EcgAnalysisMain2(ecgbuf, size);
			// Finish runs right after the single analysis pass; only the returned result is used
			// afterwards.
			ecgAnalysis.Finish();
			
			int arrlevel=0,arrno=0;
			String arrstr="";
			// Keeps the series of the entry with the strictly highest warning level, and ties keep
			// the earlier entry. For example, levels 1, 3, 3 select the second entry. If every
			// level is 0, arrno stays 0 and the format call receives 1, while an empty result
			// passes 0.
			if (arrresult.arrcnt > 0){
			for(i=0;i<arrresult.arrcnt;i++){
			if (arrlevel < arrresult.arr[i].warninglevel){
				arrlevel = arrresult.arr[i].warninglevel;
				  arrno = arrresult.arr[i].series;
				 
				}
			}
			arrstr = Configs.formatEcgAnalysis(arrno+1, mContext);
			}
			else
			{
				arrstr = Configs.formatEcgAnalysis(0, mContext);
			}
			
			report_time.setText(Tools.formatTime(ecg.getTime()));
			// The score starts at 100 and is lowered by heart-rate band. At 120 bpm or more it
			// becomes 80, and at 101–119 it becomes 90. At 80–100 it drops by (hr-80)/4 in integer
			// division, so 92 gives 97. At 60–79 it stays 100. At 50–59 it drops by twice the gap
			// below 60, so 55 gives 90. Anything lower gives 50.
			int sum=100;
			mHr = ecg.getHr();
			if (mHr >= 120) {
				sum=sum-20;
				report_hr.setTextColor(Color.RED);
				String strReport = mContext.getResources().getString(R.string.guokuai);
				report_Analysis.setTextColor(Color.RED);
				report_Analysis.setText(strReport);
				report_smile.setImageResource(R.drawable.bg_report_high);
				
			} else if (mHr < 120 && mHr > 100) {
				sum=sum-10;
				report_hr.setTextColor(Color.RED);
				report_smile.setImageResource(R.drawable.bg_report_high);
				String strReport = mContext.getResources().getString(R.string.shaokuai);
				report_Analysis.setTextColor(Color.RED);
				report_Analysis.setText(strReport);
				
			} else if (mHr <= 100 && mHr >= 80) {
				sum=sum-((mHr-80)/4);
				report_hr.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				report_smile.setImageResource(R.drawable.bg_report_normal);
				String strReport = mContext.getResources().getString(R.string.exception_no);
				report_Analysis.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				report_Analysis.setText(strReport);
				
			} else if (mHr < 80 && mHr >= 60) {
				sum=sum+0;
				report_hr.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				report_smile.setImageResource(R.drawable.bg_report_normal);
				String strReport = mContext.getResources().getString(R.string.exception_no);
				report_Analysis.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				report_Analysis.setText(strReport);
				
			} else if (mHr < 60 && mHr >= 50) {	
				sum=sum-(60-mHr)*2;
				report_hr.setTextColor(Color.RED);
				report_smile.setImageResource(R.drawable.bg_report_low);
				String strReport = mContext.getResources().getString(R.string.shaoman);
				report_Analysis.setTextColor(Color.RED);
				report_Analysis.setText(strReport);	
				
			} else {
				sum=sum-50;
				report_hr.setTextColor(Color.RED);
				report_smile.setImageResource(R.drawable.bg_report_low);
				String strReport = mContext.getResources().getString(R.string.shaoman);
				report_Analysis.setTextColor(Color.RED);
				report_Analysis.setText(strReport);	
				
			}
			
			//心率
			String hrText = mContext.getResources().getString(R.string.bencixinlv)+" "+mHr+" " 
			+mContext.getResources().getString(R.string.cifen);
			
			report_hr.setText(hrText);
			report_report.setText(String.valueOf(sum));
			
			int qt=arrresult.qt;
			int qrs=arrresult.qrs;
			String strQt,strQrs;
			// QT values below 0 or above 1000 ms count as unavailable: the placeholder text is
			// shown and qt is forced to 0 for the ST check below.
			if (qt < 0 || qt > 1000) {
				qt=0;
				strQt = mContext.getResources().getString(R.string.QTkong);
			
			} else { //正常情况下的显示

				strQt = String.valueOf(qt) + " ms";
				
			}
			// The same range rule as QT applies; qrs is zeroed so the ST check can detect it.
			if ( qrs < 0 ||qrs > 1000) {
				qrs=0;
				strQrs = mContext.getResources().getString(R.string.QRSkong);

			} else { //正常情况下的显示

				strQrs = String.valueOf(qrs) + " ms";

			}
			
			report_qt.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
			//QTqrs
			report_qt.setText(mContext.getResources().getString(R.string.QTjianqi)+
					(strQt)+"\n"+
					mContext.getResources().getString(R.string.QRSjianqi)+(strQrs));
			
			// ST is shown as normal by default and is only replaced by the error text in the case
			// below.
			report_st.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
			report_st.setText(mContext.getResources().getString(R.string.st_normol));
			
			//心率异常信息
			if (mHr >= 60 && mHr <= 100) {
				// Both intervals unusable within the normal heart rate range replace the normal ST
				// text with the error text.
				if (qt==0&&qrs==0){
					 report_st.setText(mContext.getResources().getString(R.string.error));
				}
				else {

					System.out
							.println("report_this3"
									+ arrstr);
					
					System.out.println("ecg1="+arrstr);
					
					
				}
			
				
				report_waring.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				report_waring.setText(mContext.getResources().getString(R.string.exception_no));
				

			} else {

				// Any rate outside 60–100 bpm gets the red warning in smaller text. This includes
				// 50–59, which the score treats more mildly.
				report_waring.setTextColor(mContext.getResources().getColor(R.color.red));
				report_waring.setText(mContext.getResources().getString(R.string.ifyouyichang));			
				report_waring.setTextSize(13);
			}
			
			
			
			//心率
			if (mHr <= 100 && mHr >= 60) {
				// Replaces the text set earlier from hrText with the label plus "bpm", and
				// recolours by the 60–100 range alone.
				report_hr.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
				String hr = (String) mContext.getResources().getText(R.string.label_ecg_hr);
				hr +=" "+String.valueOf(mHr)+"bpm";
				report_hr.setText(hr);

			} else {
				
				report_hr.setTextColor(mContext.getResources().getColor(R.color.red));
				
				String hr = (String) mContext.getResources().getText(R.string.label_ecg_hr);
				hr +=" "+String.valueOf(mHr)+"bpm";
				report_hr.setText(hr);
			}
			
		}
	}
	 /**
	  * Slides back to mFromViewFlag using push-right enter and exit animations.
	  */
	 private void goBack(){
     	mAif.showPrevious(mFromViewFlag,MAnimation.push_right_in, MAnimation.push_right_out);
     }

	@Override
	public void onClick(View v) {
		  int vid = v.getId();
		switch (vid) {
		case R.id.btn_ecg:
			// Opens the waveform activity in static-data mode for the record path and heart rate
			// set by init.
			Intent intent = new Intent();
			intent.setClass(mContext, HorizontalActivity.class);
			intent.putExtra(Configs.Extra_EcgType, Configs.DATA_TYPE_STATIC);
			intent.putExtra(Configs.Extra_EcgFilePath, mRealPath);
			intent.putExtra("hr", mHr);
			mContext.startActivity(intent);
			break;
	    case R.id.btn_back:
	    	goBack();
	    	break;
		default:
			break;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation, int flag) {
		if(!isFinishedInit){
			isFinishedInit = true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttachedToWindow(int preViewFlag, int prePosition) {
		//view init
		report_time=(TextView)mView.findViewById(R.id.report_time);
		// Views are looked up again on every attach, and init then rebuilds their contents, so
		// each display re-reads the selected record.
		report_report=(TextView)mView.findViewById(R.id.report_report);
		report_smile=(ImageView)mView.findViewById(R.id.report_smile);
		report_hr=(TextView)mView.findViewById(R.id.report_hr);
		report_Analysis=(TextView)mView.findViewById(R.id.report_Analysis);
		report_qt=(TextView)mView.findViewById(R.id.report_qt);
		report_st=(TextView)mView.findViewById(R.id.report_st);
		report_waring=(TextView)mView.findViewById(R.id.report_waring);
		report_suggest=(TextView)mView.findViewById(R.id.report_suggest);
		report_suggest.setTextColor(mContext.getResources().getColor(R.color.darkgreen));
		init();
	}

	@Override
	public int getMyViewPosition() {
		// Tells the host which page position this report occupies.
		return Configs.VIEW_POSITION_REPORT;
	}

	/**
	 * Back (the only key BaseActivity hands to pages) leaves the page and is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		goBack();
		return true;
	}
}
