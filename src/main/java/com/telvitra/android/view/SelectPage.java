/*
 * Lets the user pick up to two reference ECG cases or up to two recorded ECG histories, one pair
 * per tab, and opens the contrast page with the picks. The constructor builds the two tabs and
 * wires the title buttons and both lists. The first animation end fills the case list from
 * CaseManager and the history list from the ecgW table, leaving out the record whose path arrived
 * through setFilterObj. Row taps set the static slots mSelectedPos1/2 for the reference tab or
 * mSelectedPos3/4 for the history tab, which hold row numbers starting at 1 because row 0 of each
 * list is a header. The contrast button turns the current tab's slots into a FilterObj, while back
 * or any key clears them.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.apptim.android.widget.MListView;
import com.apptim.android.widget.MListViewAdapter;
import com.valdarex.android.control.CaseManager;
import com.valdarex.android.control.FileManager;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.json.obj.ECGDataObj;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.CaseInfo;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class SelectPage extends BasePage implements View.OnClickListener,
		AdapterView.OnItemClickListener,TabHost.OnTabChangeListener {

	/**
	 * Page to return to, replaced by the flag given in onAttachedToWindow and passed to
	 * showPrevious in goBack.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_READ;
	private Context mContext;
	private ActivityInterface mAif;
	private View mView;
	private TabHost tabHost;
	private MListView case_list;
	private MListView history_list;

	/**
	 * Reference cases from CaseManager; a slot value minus one indexes into this list.
	 */
	private ArrayList<CaseInfo> vCases;
	/**
	 * History records for the second tab, built in onAnimationEnd, so row taps and the contrast
	 * button on that tab depend on it having run.
	 */
	private ArrayList<ECGDataObj>listFile;
	
	public static int mIndex = 0;
	public static int mNumber;
	/**
	 * Id of the current tab, "reference" or "history"; it is static and is sent as the FilterObj
	 * tag.
	 */
	public static String tabHostID;
	
	/**
	 * Static pick slots that are -1 when empty and otherwise hold a list row number from 1 up;
	 * slots 1 and 2 belong to the reference tab, 3 and 4 to the history tab, and they keep their
	 * values until goBack resets them.
	 */
	public static int mSelectedPos1 = -1;
	public static int mSelectedPos2 = -1;
	public static int mSelectedPos3 = -1;
	public static int mSelectedPos4 = -1;
		
	/**
	 * Checkbox images last ticked or unticked through each slot, kept so goBack can untick them.
	 */
	private ImageView iv_case1;
	private ImageView iv_case2;
	private ImageView iv_case3;
	private ImageView iv_case4;
	/**
	 * Path taken from the FilterObj tag; the history record with this path is left out of the
	 * list.
	 */
	private String path=null;

	public SelectPage(Context context, View view, ActivityInterface aif,
			BasePage parent) {
		super(context, view, aif, parent);
		mContext = context;
		mAif = aif;
		mView = view;
		// setup() has to run before any tab is added, because this TabHost comes from a layout
		// rather than from a TabActivity.
		tabHost = (TabHost)view.findViewById(R.id.tabhost);  
		tabHost.setup();  
		
        // Each tab's content is an existing child view of the layout, looked up by id.
        TabHost.TabSpec referenceTab = tabHost.newTabSpec("reference");  
        referenceTab.setContent(R.id.ll_reference_ecg);  
        referenceTab.setIndicator(mContext.getResources().getString(R.string.label_reference_ecg));  
        tabHost.addTab(referenceTab);

        TabHost.TabSpec historyTab = tabHost.newTabSpec("history");  
        historyTab.setContent(R.id.ll_history_ecg);  
        historyTab.setIndicator(mContext.getResources().getString(R.string.label_history_ecg));  
        tabHost.addTab(historyTab);  
		
		// Matches the first tab added, which the TabHost shows at the start.
		tabHostID = "reference";
		
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// Display height in pixels; each tab button gets a ninth of it, so 1920 gives 213.
		int height = wm.getDefaultDisplay().getHeight();
		TabWidget tabWidget = tabHost.getTabWidget();  
		for(int i=0;i<tabWidget.getChildCount();i++){
			// Lowers the bottom padding by 5 pixels on every pass, so with the two tabs it ends 10
			// below its layout value.
			tabHost.setPadding(tabHost.getPaddingLeft(),
					tabHost.getPaddingTop(),
					tabHost.getPaddingRight(),
					tabHost.getPaddingBottom() - 5);
			View v = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) v.findViewById(android.R.id.title);
	
			tabWidget.getChildAt(i).getLayoutParams().height = height / 9;
			tv.setTextSize(18);

			// Tab 0 is current after setup, so it starts blue; onTabChanged repaints the tabs on
			// every later switch.
			if (i == 0) {
				v.setBackgroundResource(R.drawable.btn_blue_background);
			} else {
				v.setBackgroundResource(R.drawable.btn_gray_background);
			}
		}

		tabHost.setOnTabChangedListener(this);
		
		View titleView = getTitleView(getMyViewPosition());
		View btn_back = titleView.findViewById(R.id.btn_back);
		// Both title buttons share onClick, which tells them apart by view id.
		btn_back.setOnClickListener(this);
		View btn_contrast = titleView.findViewById(R.id.btn_contrast);
		btn_contrast.setOnClickListener(this);

		case_list = (MListView) view.findViewById(R.id.case_list);
		case_list.setAllowFirstAnimate(false);
		// Both lists report taps to onItemClick, which uses tabHostID to tell which list was
		// tapped.
		case_list.setOnItemClickListener(this);
		
		history_list = (MListView) view.findViewById(R.id.history_list);
		history_list.setAllowFirstAnimate(false);
		history_list.setOnItemClickListener(this);
	}

	@Override
	public void onAttachedToWindow(int flag, int position) {
		mFromViewFlag = flag;
	}

	@Override
	public void setFilterObj(int flag, FilterObj filter) {
		super.setFilterObj(flag, filter);
		// The tag is cast to String, so a tag of another type throws ClassCastException; the path
		// must arrive before the first onAnimationEnd to affect the history list.
		path = (String)filter.getTag();
	}
	 
	/**
	 * Makes onAnimationEnd load data only once; later animation ends keep the lists as they are.
	 */
	private boolean isFinishedInit = false;
	/**
	 * Id of the reference tab, compared with tabHostID in onItemClick.
	 */
	private String tabHostItem = "reference";
	@Override
	public void onAnimationEnd(Animation animation, int fromFlag) {
		if(isFinishedInit) {
			return;
		}
	
		isFinishedInit = true;
		vCases = CaseManager.getCaseLists(mContext);
		// MyAdapter copies the cases and puts a header row in front of them.
		case_list.setAdapter(new MyAdapter(mContext, vCases));
		
		//获取所有历史记录
		DatabaseHelper dbHelper=new DatabaseHelper(mContext, "telroniaW", 2);
		SQLiteDatabase sqliteDatabase=dbHelper.getReadableDatabase(); 
		// Reads every row of ecgW with no selection, ordering or limit, so rows arrive in whatever
		// order SQLite returns them.
		Cursor cursor= sqliteDatabase.query("ecgW", new String[]{"id","time","path","hr","isup"}, null, null, null, null, null);
		listFile=new ArrayList<ECGDataObj>();
		while(cursor.moveToNext()){
			ECGDataObj ecg=new ECGDataObj();
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			// A record is listed only when its path and the page's path are both non-null and
			// differ, so with no path from setFilterObj the history list stays empty; for path "a"
			// and rows with paths "a" and "b", only "b" is listed.
			if(cursor.getString(cursor.getColumnIndex("path")) != null && path != null &&
					cursor.getString(cursor.getColumnIndex("path")) != null &&
					!path.equals(cursor.getString(cursor.getColumnIndex("path")))){
				listFile.add(ecg);
				Log.e("", "Read path:"+path);
				Log.e("", "database path:"+cursor.getString(cursor.getColumnIndex("path")));
			}
		}
		cursor.close();
		// Closing the helper also closes the database it opened for reading.
		dbHelper.close();
		// With no records the history list gets no adapter at all, so not even its header row is
		// shown.
		if(listFile.size()>0){
			history_list.setAdapter(new MyHistoryAdapter(mContext, listFile));
		}	
	}
	
	@Override
	public void onDetachedFromWindow(int flag) {

	}
	
	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_SELECT;
	}
	
	/**
	 * Clears all four picks and unticks the checkbox views that were last touched.
	 */
	private void goBack() {
		showPrevious(mFromViewFlag, null);
		
		mSelectedPos1 = -1;
		mSelectedPos2 = -1;
		mSelectedPos3 = -1;
		mSelectedPos4 = -1;
		// The null checks cover slots whose rows were never tapped since the page was made.
		if (iv_case1 != null) {
			iv_case1.setImageResource(R.drawable.checkbox_unchecked);
		}             
		if (iv_case2 != null) {
			iv_case2.setImageResource(R.drawable.checkbox_unchecked);
		}
		if (iv_case3 != null) {
			iv_case3.setImageResource(R.drawable.checkbox_unchecked);
		}
		if (iv_case4 != null) {
			iv_case4.setImageResource(R.drawable.checkbox_unchecked);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not only back, leaves the page and reports the event as handled.
		goBack();
		return true;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {
		// Removes the app's temporary file through FileManager and prints whether the deletion
		// succeeded.
		boolean delete = FileManager.deleteTempAppFile(mContext);
		System.out.println("[SelectPage]onDestroy=>delete=" + delete);
		
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_contrast:
			// The current tab decides which slots are sent; if both are empty an alert is shown
			// and the page stays open.
			if(tabHostID == "reference"){
				if(mSelectedPos1==-1&&mSelectedPos2==-1){
					mAif.showAlert(R.string.toast_plselect_ecg);
				}else{
					ArrayList<Object> objs = new ArrayList<Object>();
					if (mSelectedPos1 != -1) {
						// Row number minus one gives the list index, so row 3 is vCases.get(2);
						// slot 1 is added before slot 2 whatever the tap order, and a lone slot 2
						// yields a one-item list.
						objs.add(vCases.get(mSelectedPos1 - 1));
					}
					if (mSelectedPos2 != -1) {
						objs.add(vCases.get(mSelectedPos2 - 1));
					}
		
					FilterObj filter = new FilterObj();
					// The tag carries the tab id, so the objects can be read as CaseInfo for the
					// reference tab or ECGDataObj for the history tab.
					filter.setTag(tabHostID);
					filter.setObjs(objs);
					showPage(Configs.VIEW_POSITION_CONTRAST, filter);
					mIndex = 999;
				}
			}else{
				if(mSelectedPos3==-1&&mSelectedPos4==-1){
					mAif.showAlert(R.string.toast_plselect_ecg);
				}else{
					ArrayList<Object> objs = new ArrayList<Object>();
					if (mSelectedPos3 != -1) {
						// Same row-to-index rule as for the cases, applied to listFile.
						objs.add(listFile.get(mSelectedPos3 - 1));
					}
					if (mSelectedPos4 != -1) {
						objs.add(listFile.get(mSelectedPos4 - 1));
					}
				
					FilterObj filter = new FilterObj();
					filter.setTag(tabHostID);
					filter.setObjs(objs);
					showPage(Configs.VIEW_POSITION_CONTRAST, filter);
				}
			}
			break;
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}

	}

	/**
	 * Adapter for the reference list: a header row at position 0, then one row per case.
	 */
	private class MyAdapter extends MListViewAdapter {

		/**
		 * Copy of the cases made in the constructor; a null list leaves only the header row.
		 */
		private ArrayList<CaseInfo> vLists = new ArrayList<CaseInfo>();
		private LayoutInflater mInflater;

		public MyAdapter(Context context, ArrayList<CaseInfo> list) {
			mInflater = LayoutInflater.from(context);
			
			vLists.clear();
			if (list != null) {
				vLists.addAll(list);
			}
		}

		@Override
		public int getCount() {
			// One row more than there are cases, for the header; 3 cases give 4 rows, and
			// positions 1 to 3 map to indices 0 to 2.
			return vLists.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the CaseInfo; onClick looks the cases up in vCases
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// The header is type 1, the last row type 2 and all others type 0, and the list
			// recycles views only within one type, so a header view never comes back for a case
			// row; with one case, position 1 is the last row and takes type 2.
			if (position == 0)
				return 1;
			else if (position == getCount() - 1)
				return 2;
			else
				return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				
				// Only case rows get text1; the header's holder stays empty because header rows
				// are never filled below.
				if(position == 0){
					convertView = mInflater.inflate(
							R.layout.layout_select_item_top, null);
				}else{
					convertView = mInflater.inflate(
							R.layout.layout_select_item, null);
					holder.text1 = (TextView)convertView.findViewById(R.id.tv_case);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position > 0 && position < getCount()) {
				CaseInfo info = vLists.get(position - 1);
				holder.text1.setText(info.getName());
				// A reused row shows the tick of the position it now holds.
				((ImageView) convertView.findViewById(R.id.iv_case)).setImageResource(position == mSelectedPos1
						|| position == mSelectedPos2 ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
			}

			// The row's view id becomes its position.
			convertView.setId(position);
			return convertView;
		}

		
		class ViewHolder {

			TextView text1;

		}
	}
	
	/**
	 * Uses the same header-plus-rows scheme as MyAdapter for history records, with two view types
	 * and ticks taken from slots 3 and 4.
	 */
	private class MyHistoryAdapter extends MListViewAdapter {

		private ArrayList<ECGDataObj> vLists = new ArrayList<ECGDataObj>();
		private LayoutInflater mInflater;

		public MyHistoryAdapter(Context context, List<ECGDataObj> list) {
			mInflater = LayoutInflater.from(context);
			
			vLists.clear();
			if (list != null) {
				vLists.addAll(list);
			}
		}

		@Override
		public int getCount() {
			// One row more than there are records, for the header.
			return vLists.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The header row has its own layout and is never reused for a record row.
			return position == 0 ? 1 : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				
				if(position == 0){
					convertView = mInflater.inflate(
							R.layout.layout_select_item_top, null);
				}else{
					convertView = mInflater.inflate(
							R.layout.layout_select_item, null);
					holder.text1 = (TextView)convertView.findViewById(R.id.tv_case);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position > 0 && position < getCount()) {
				// Rows show the record's time formatted by Tools.formatTime.
				String info = Tools.formatTime(vLists.get(position - 1).getTime());
				holder.text1.setText(info);
				((ImageView) convertView.findViewById(R.id.iv_case)).setImageResource(position == mSelectedPos3
						|| position == mSelectedPos4 ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
			}

			convertView.setId(position);
			return convertView;
		}

		
		class ViewHolder {

			TextView text1;

		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The reference list is handled when tabHostID equals tabHostItem by ==, and any other tab
		// id goes to the history list.
		if(tabHostItem == tabHostID){
			// Taps on the header row at position 0 are ignored.
			if (position == 0 || position == vCases.size() + 1)
				return;
			// A tapped row that is already in a slot is unpicked; otherwise it fills slot 1, then
			// slot 2, and a third pick shows an alert. Taps on rows 3, 5, 7, 3, 7 give slot1=3,
			// slot2=5, an alert, slot1=-1, then slot1=7.
			if (position == mSelectedPos1) {
				mSelectedPos1 = -1;
				iv_case1 = (ImageView) view.findViewById(R.id.iv_case);
				iv_case1.setImageResource(R.drawable.checkbox_unchecked);
			} else if (position == mSelectedPos2) {
				mSelectedPos2 = -1;
				iv_case2 = (ImageView) view.findViewById(R.id.iv_case);
				iv_case2.setImageResource(R.drawable.checkbox_unchecked);
			} else if (mSelectedPos1 == -1 || mSelectedPos2 == -1) {
				if (mSelectedPos1 == -1) {
					mSelectedPos1 = position;
					iv_case1 = (ImageView) view.findViewById(R.id.iv_case);
					iv_case1.setImageResource(R.drawable.checkbox_checked);
				} else if (mSelectedPos2 == -1) {
					mSelectedPos2 = position;
					iv_case2 = (ImageView) view.findViewById(R.id.iv_case);
					iv_case2.setImageResource(R.drawable.checkbox_checked);
				}
			} else {
				mAif.showAlert(R.string.toast_select_error);
		
			}
		}else{
			// History taps follow the same rules, using slots 3 and 4 and the rows of listFile.
			if (position == 0 || position == listFile.size() + 1)
				return;
			if (position == mSelectedPos3) {
				mSelectedPos3 = -1;
				iv_case3 = (ImageView) view.findViewById(R.id.iv_case);
				iv_case3.setImageResource(R.drawable.checkbox_unchecked);
			} else if (position == mSelectedPos4) {
				mSelectedPos4 = -1;
				iv_case4 = (ImageView) view.findViewById(R.id.iv_case);
				iv_case4.setImageResource(R.drawable.checkbox_unchecked);
			} else if (mSelectedPos3 == -1 || mSelectedPos4 == -1) {
				if (mSelectedPos3 == -1) {
					mSelectedPos3 = position;
					iv_case3 = (ImageView) view.findViewById(R.id.iv_case);
					iv_case3.setImageResource(R.drawable.checkbox_checked);
				} else if (mSelectedPos4 == -1) {
					mSelectedPos4 = position;
					iv_case4 = (ImageView) view.findViewById(R.id.iv_case);
					iv_case4.setImageResource(R.drawable.checkbox_checked);
				}
			} else {
				mAif.showAlert(R.string.toast_select_error);
		
			}
		}
		
		
	}

	@Override
	public void onTabChanged(String tabId) {
		// Stores the new tab id for onClick and onItemClick, then paints the current tab blue and
		// the others gray.
		tabHostID = tabId;
		TabWidget tabWidget = tabHost.getTabWidget();  
		for(int i=0;i<tabWidget.getChildCount();i++){
			// The constructor lowered the bottom padding once; a tab change keeps it as it is.
			tabHost.setPadding(tabHost.getPaddingLeft(),
					tabHost.getPaddingTop(),
					tabHost.getPaddingRight(),
					tabHost.getPaddingBottom());
			View v = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {
				v.setBackgroundResource(R.drawable.btn_blue_background);
			} else {
				v.setBackgroundResource(R.drawable.btn_gray_background);
			}
		}
	}
}
