/*
 * Shows an ECG comparison page. A main trace is read from a temporary file, and its heart rate
 * comes from the local ecgW table. Next to it the page shows either up to two reference case
 * panels (image, name and a detail dialog) or up to two further ECG recordings read from files.
 * setFilterObj picks which panels are visible from the filter's tag and entry count, and
 * onAnimationEnd then loads and fills them once per showing. isFinishedInit gates that loading and
 * is cleared by onDetachedFromWindow and goBack. The static mContext and chart fields are shared
 * by every instance.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdarex.android.control.FileManager;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EDataFile;
import com.telronia.android.ecghandle.EcgData;
import com.telronia.android.ecghandle.EcgView;
import com.telronia.android.json.obj.ECGDataObj;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.CaseInfo;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;

import java.io.File;
import java.util.ArrayList;

public class ContrastPage extends BasePage implements View.OnClickListener
{
    /**
     * The three chart views are static, so a newer page instance replaces what older ones point
     * to. ecg_view shows the main recording; ecg_view1 and ecg_view2 show the compared ones.
     */
    private static EcgView ecg_view;
    private static EcgView ecg_view1;
    private static EcgView ecg_view2;
    private TextView tv_ecg_hr;
    private TextView tv_ecg_state;
    
    private RelativeLayout rl_ecg1;
    private RelativeLayout rl_ecg2;

    private TextView tv_ecg_hr1;
    private TextView tv_ecg_state1;
    private TextView tv_ecg_hr2;
    private TextView tv_ecg_state2;
    
    private RelativeLayout rl_ecg;
    private TextView tv_no_data;
    
    /**
     * mDataFile is reused. onAnimationEnd first loads the temp file into it, then overwrites it
     * with each compared file, so anything that reads its data must run before the next read.
     */
    private EDataFile mDataFile = new EDataFile();
    private ArrayList<EcgData> mEcgs = new ArrayList<EcgData>();
    
    public static Context mContext;
    /**
     * Where the page was opened from. onAttachedToWindow sets it, and goBack passes it to
     * showPrevious.
     */
    private int mFromViewFlag = Configs.VIEW_POSITION_SELECT;
    /**
     * Makes onAnimationEnd load data only once per showing. goBack and onDetachedFromWindow clear
     * it so the next showing reloads.
     */
    private boolean isFinishedInit = false;
    /**
     * Its tag chooses the layout: "reference" means case panels with CaseInfo entries, and any
     * other tag means side ECG charts with ECGDataObj entries.
     */
    private FilterObj mFilter;
    
    private ImageView iv_ecg_case1;
    private TextView tv_ecg_case1;
    private ImageView iv_ecg_case2;
    private TextView tv_ecg_case2;
    
    private View case_body1;
    private View case_body2;
    
    public ContrastPage (Context context, View root, ActivityInterface aif, BasePage parent)
    {
        super(context, root, aif, parent);
        mContext = context;

        // The title bar is looked up by this page's position constant, and both its buttons lead
        // to goBack.
        View title = getTitleView(getMyViewPosition());
        View btn_back = title.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        View btn_change = title.findViewById(R.id.btn_change);
        btn_change.setOnClickListener(this);
        
        ecg_view = (EcgView)root.findViewById(R.id.ecg_view);
        tv_ecg_hr = (TextView)root.findViewById(R.id.tv_ecg_hr);
        tv_ecg_state = (TextView)root.findViewById(R.id.tv_ecg_state);
    
        rl_ecg1 = (RelativeLayout)root.findViewById(R.id.rl_ecg_1);
        rl_ecg2 = (RelativeLayout)root.findViewById(R.id.rl_ecg_2);
        
        ecg_view1 = (EcgView)root.findViewById(R.id.ecg_view1);
        tv_ecg_hr1 = (TextView)root.findViewById(R.id.tv_ecg_hr1);
        tv_ecg_state1 = (TextView)root.findViewById(R.id.tv_ecg_state1);
        
        ecg_view2 = (EcgView)root.findViewById(R.id.ecg_view2);
        tv_ecg_hr2 = (TextView)root.findViewById(R.id.tv_ecg_hr2);
        tv_ecg_state2 = (TextView)root.findViewById(R.id.tv_ecg_state2);
        
        rl_ecg = (RelativeLayout)root.findViewById(R.id.relativeLayout_about_visible);
        tv_no_data = (TextView)root.findViewById(R.id.textView_kong);
        
        
        iv_ecg_case1 = (ImageView)root.findViewById(R.id.iv_ecg_case1);
        tv_ecg_case1 = (TextView)root.findViewById(R.id.tv_ecg_case1);
        iv_ecg_case2 = (ImageView)root.findViewById(R.id.iv_ecg_case2);
        tv_ecg_case2 = (TextView)root.findViewById(R.id.tv_ecg_case2);        
        
        case_body1 = root.findViewById(R.id.case_body1);
        case_body2 = root.findViewById(R.id.case_body2);
        
        // Only the case images get click listeners; tapping one opens a dialog with that case's
        // detail.
        iv_ecg_case1.setOnClickListener(this);
        iv_ecg_case2.setOnClickListener(this);
    }
    
    /**
     * Sets visibility only; the panels' contents are filled later in onAnimationEnd. A null filter
     * changes nothing. For example, a "reference" filter with one CaseInfo leaves case_body1
     * visible and hides case_body2 and both ECG panels.
     */
    @Override
    public void setFilterObj (int flag, FilterObj filter)
    {
        mFilter = filter;
        
        if(mFilter != null)
        {
            if("reference".equals(mFilter.getTag()))
            {
                rl_ecg1.setVisibility(View.GONE);
                rl_ecg2.setVisibility(View.GONE);
                case_body1.setVisibility(View.VISIBLE);
                case_body2.setVisibility(View.VISIBLE);
                
                ArrayList<Object> cases = mFilter.getObjs();
                // Each case panel needs its own entry in the list.
                if(cases == null || cases.isEmpty())
                {
                    case_body1.setVisibility(View.GONE);
                }
                if(cases == null || cases.size() < 2)
                {
                    case_body2.setVisibility(View.GONE);
                }
            }
            else
            {
                // Non-reference mode: the side ECG panels replace the case panels, and the second
                // panel stays hidden unless the list has at least two entries.
                rl_ecg1.setVisibility(View.VISIBLE);
                rl_ecg2.setVisibility(View.VISIBLE);
                case_body1.setVisibility(View.GONE);
                case_body2.setVisibility(View.GONE);
                
                ArrayList<Object> cases = mFilter.getObjs();
                if(cases == null || cases.size() < 2)
                {
                    rl_ecg2.setVisibility(View.GONE);
                }
            }
        }
    }
 
    
    @Override
    public void onAttachedToWindow (int flag, int position)
    {        
        mFromViewFlag = flag;
    }

    /**
     * On the first call after attaching, resets the three charts, reads the temp file and all ecgW
     * rows, fills the main chart, and then fills either the case panels or the compared charts
     * from the filter.
     */
    @SuppressLint("NewApi")
    @Override
    public void onAnimationEnd (Animation animation, int fromFlag)    
    {
        if(!isFinishedInit)
        {
            isFinishedInit = true;
            
            ecg_view.EcgViewReset();
            ecg_view1.EcgViewReset();
            ecg_view2.EcgViewReset();

            //读临时文件
            String tempFile = FileManager.getTempAppPath(mContext);
            if(tempFile != null)
            {
                // The samples and state read here are what ecg_view and tv_ecg_state show.
                mDataFile.readEcgData(tempFile);
            }
            
            // mEcgs is refilled with every row of ecgW on each load, so its indexes match the
            // cursor's row count.
            DatabaseHelper dbHelper = new DatabaseHelper (mContext, "telroniaW", 2);
            SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase ();
            Cursor cursor = sqliteDatabase.query("ecgW", new String[]{"id", "time","path", "hr", "isup"}, null, null, null, null, null);

            if(mDataFile != null)
            {   
                mEcgs.clear();
                while(cursor.moveToNext())
                {
                    EcgData ecg = new EcgData();
                    ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
                    ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
                    mEcgs.add(ecg);
                }
                // The cursor itself stays open until the end of the method, because its row count
                // is still used for the heart-rate index below.
                dbHelper.close();
                
                // SelectPage.tabHostID is a static on another page; the main chart is filled here
                // only when that tab is "reference".
                if("reference".equals(SelectPage.tabHostID))
                {
                    rl_ecg.setVisibility(View.VISIBLE);

                    ecg_view.showEcgFileDatas(mDataFile.getDatas());
                    // The row is counted from the end. With 5 rows and HistoryPage.mIndex 0 the
                    // index is 4, the last row; mIndex 4 gives row 0. An mIndex outside 0 to
                    // count-1 makes the index out of range.
                    tv_ecg_hr.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", mEcgs.get(cursor.getCount()-1-HistoryPage.mIndex).getHr()));
                }
                         
                // This runs whatever the tab, so the state label shows the temp file's state even
                // when the chart above was not filled here.
                String strState = Configs.formatEcgState(mDataFile.getState(), mContext);
                tv_ecg_state.setText(Html.fromHtml(strState));
            }

            if(mFilter != null)
            {
                if("reference".equals(mFilter.getTag()))
                {   
                    ArrayList<Object> cases = mFilter.getObjs();
                    if(cases != null && !cases.isEmpty())
                    {
                        // In reference mode, entries are cast to CaseInfo. The first fills panel
                        // 1, and a second, if present, fills panel 2. A missing asset image leaves
                        // the previous bitmap in place while the name is still updated.
                        CaseInfo info = (CaseInfo)cases.get(0);
                        Bitmap b = Tools.getImageFromAssetsFile(mContext, info.getAssetPath());
                        if(b != null)
                        {
                            iv_ecg_case1.setImageBitmap(b);
                        }
                        tv_ecg_case1.setText(info.getName());
                        
                        if(cases.size() > 1)
                        {
                            CaseInfo info2 = (CaseInfo)cases.get(1);
                            Bitmap b2 = Tools.getImageFromAssetsFile(mContext, info2.getAssetPath());
                            if(b2 != null)
                            {
                                iv_ecg_case2.setImageBitmap(b2);
                            }
                            tv_ecg_case2.setText(info2.getName());
                        }
                    }
                }
                else
                {
                    ArrayList<Object> cases = mFilter.getObjs();
                    if(cases != null && !cases.isEmpty())
                    {
                        // The main chart must be filled before any readEcg call below, since those
                        // calls replace mDataFile's samples.
                        rl_ecg.setVisibility(View.VISIBLE);

                        ecg_view.showEcgFileDatas(mDataFile.getDatas());
                        tv_ecg_hr.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", mEcgs.get(cursor.getCount()-1-HistoryPage.mIndex).getHr()));
                             
                        // strState is taken from the temp file before the compared files are read,
                        // and the same text is reused for both side state labels.
                        String strState = Configs.formatEcgState(mDataFile.getState(), mContext);
                        tv_ecg_state.setText(Html.fromHtml(strState));
                        
                        // A value of -1 counts as nothing selected in that slot. If both are -1,
                        // no side chart is filled, and tv_no_data keeps whatever visibility it had
                        // before.
                        if(SelectPage.mSelectedPos3 != -1 && SelectPage.mSelectedPos4 != -1)
                        {
                            tv_no_data.setVisibility(View.GONE);
                            
                            // With both slots selected, the first two entries are ECGDataObj paths
                            // relative to the app's files directory. A failed read leaves that
                            // side chart and its labels as they were.
                            ECGDataObj ecgObj1 = (ECGDataObj)cases.get(0);
                            if(mDataFile.readEcg(mContext.getFilesDir() + File.separator + ecgObj1.getPath()))
                            {
                                ecg_view1.showEcgFileDatas(mDataFile.getDatas());
                                tv_ecg_hr1.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", ecgObj1.getHr()));
                                tv_ecg_state1.setText(Html.fromHtml(strState));
                            }
                            
                            ECGDataObj ecgObj2 = (ECGDataObj)cases.get(1);
                            if(mDataFile.readEcg(mContext.getFilesDir() + File.separator + ecgObj2.getPath()))
                            {
                                ecg_view2.showEcgFileDatas(mDataFile.getDatas());
                                tv_ecg_hr2.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", ecgObj2.getHr()));
                                tv_ecg_state2.setText(Html.fromHtml(strState));
                            }
                        }
                        else if(SelectPage.mSelectedPos3 == -1 && SelectPage.mSelectedPos4 != -1)
                        {
                            tv_no_data.setVisibility(View.VISIBLE);
                            
                            ECGDataObj ecgObj1 = (ECGDataObj)cases.get(0);
                            if(mDataFile.readEcg(mContext.getFilesDir() + File.separator + ecgObj1.getPath()))
                            {
                                ecg_view1.showEcgFileDatas(mDataFile.getDatas());
                                tv_ecg_hr1.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", ecgObj1.getHr()));
                                tv_ecg_state1.setText(Html.fromHtml(strState));
                            }
                        }
                        else if(SelectPage.mSelectedPos3 != -1 && SelectPage.mSelectedPos4 == -1)
                        {
                            tv_no_data.setVisibility(View.VISIBLE);
                            
                            ECGDataObj ecgObj2 = (ECGDataObj)cases.get(0);
                            if(mDataFile.readEcg(mContext.getFilesDir() + File.separator + ecgObj2.getPath()))
                            {
                                ecg_view1.showEcgFileDatas(mDataFile.getDatas());
                                tv_ecg_hr1.setText(String.format(mContext.getResources().getString(R.string.label_ecg_hr) + " %d", ecgObj2.getHr()));
                                tv_ecg_state1.setText(Html.fromHtml(strState));
                            }                            
                        }

                    }
                }
            }
            // Closed only after every use of getCount above.
            cursor.close();
            Log.e("", "EDataFile.mDatas\ufffd\ufffd\u0421"+EDataFile.mDatas.size());
        }
    }
    
    /**
     * Clearing the flag makes the next animation end reload everything.
     */
    @Override
    public void onDetachedFromWindow (int flag)
    {
        isFinishedInit = false;
    }

    @Override
    public int getMyViewPosition ()
    {
        return Configs.VIEW_POSITION_CONTRAST;
    }
    
    private void goBack()
    {
        // Cleared before leaving so that coming back reloads, then returns to the page recorded by
        // onAttachedToWindow.
        this.isFinishedInit = false;        
        showPrevious(mFromViewFlag, null);
    }

    /**
     * Consumes every key: each key press either closes an open dialog or leaves the page.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        if(isDialogShow())
        {
            hideDialog();
        }
        else
        {
            goBack();
        }
        return true;
    }
    
    @Override
    public void onResume()
    {
        // Wakes any threads waiting on the shared context's monitor.
        synchronized (mContext) { mContext.notifyAll(); }
    }
    
    @Override
    public void onDestroy()
    {
        System.out.println("[ContrastPage]onDestroy");
        // The filter is released and nulled, so the null checks in setFilterObj and onAnimationEnd
        // skip it afterwards.
        if(mFilter != null)
        {
            mFilter.destroy();
            mFilter = null;
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        switch(id)
        {
            // Both title buttons leave the page the same way.
            case R.id.btn_back:
            case R.id.btn_change:
            {
                goBack();
            }
            break;
            
            case R.id.iv_ecg_case1:
            {
                // Indexes 0 and 1 match the two case panels that onAnimationEnd filled.
                CaseInfo info = (CaseInfo)mFilter.getObjs().get(0);
                showDialog(info.getName(), info.getDetail(), R.string.button_ok, -1, null);
            }
            break;
            
            case R.id.iv_ecg_case2:
            {
                CaseInfo info = (CaseInfo)mFilter.getObjs().get(1);
                showDialog(info.getName(), info.getDetail(), R.string.button_ok, -1, null);
            }
            break;
        }
    }
}
