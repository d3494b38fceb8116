/*
 * Loads stored ECG records from the local SQLite table once, after the page's first entry
 * animation, and shows them newest-first in a swipe list alongside a bar view fed the same list.
 * List rows and mEcgs run in opposite order, so row position p maps to record index size-1-p in
 * the delete, click and report paths. Swiping a row's right action deletes the database row, the
 * record's file and both list entries. Tapping a row reads the record's file on a background
 * thread and, on success, the handler opens the report page for that record. Scrolling the list
 * and dragging across the bar view keep the two views on the same row.
 */
package com.telvitra.android.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EDataFile;
import com.telronia.android.ecghandle.EcgData;
import com.telronia.android.swipelist.BarView;
import com.telronia.android.swipelist.SwipeAdapter;
import com.telronia.android.swipelist.SwipeListView;
import com.telronia.android.swipelist.SwipeMessage;
import com.telronia.ecganalysis.EcgAnalysis;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryPage extends BasePage implements View.OnClickListener {
	/**
	 * Page that opened this one, recorded in onAttachedToWindow and handed to showPrevious so back
	 * returns there.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	private Context mContext;
	private ActivityInterface mAif;
	private View mHistoryView;
	private SwipeAdapter mAdapter;
	/**
	 * Static, so it is shared by every instance; onScroll sets it to the first visible list row.
	 */
	public static int mNumber;
	private int mTotal;
	public SwipeListView mListView;
	private float mPosX;
	private float mPosY;
	private float mCurrentPosX;
	private float mCurrentPosY;
	/**
	 * Row the bar-view drag has stepped to; it is a float but changes only in whole steps and is
	 * rounded before use.
	 */
	private float mFirstRow;
	private BarView mBarView;
	private EcgAnalysis m_ecgAnalysis = new EcgAnalysis(); // 算法类
	private int m_filterbuf[];

	private ReportThread reportThread;
	private ProgressDialog mEcgDialog;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the page. ReportThread sends what=1 only after the file read succeeds, and the dialog
	 * is dismissed whatever the message.
	 */
	private Handler reportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				FilterObj filter = new FilterObj();
				// Relies on the item click having set ecgPosition before report() started; the
				// record id travels to the report page as the filter tag string.
				filter.setTag(String.valueOf(mEcgs.get(ecgPosition).getId()));
				mAif.showPage(getMyViewPosition(),
						Configs.VIEW_POSITION_REPORT, Configs.VIEW_FLAG_NONE, filter, Configs.VIEW_FLAG_NONE,
						MAnimation.push_left_in, MAnimation.push_left_out);
				break;
			default:
				break;
			}
			if (mEcgDialog != null) {
				mEcgDialog.dismiss();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Only this constructor looks up the back button and the bar view that onAnimationEnd and
	 * ChangeSwipeView use.
	 */
	public HistoryPage(Context context, View view, ActivityInterface aif) {
		super(context, view, aif);
		this.mContext = context;
		this.mAif = aif;
		this.mHistoryView = view;
		final View btn_back = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		mBarView = (BarView) view.findViewById(R.id.barview);
	}

	public HistoryPage(Context context, View view, ActivityInterface aif,
			String id) {
		super(context, view, aif);
		this.mContext = context;
		this.mAif = aif;
		this.mHistoryView = view;

	}

	@Override
	public void onDetachedFromWindow(int flag) {
		// 在窗口被移除时调用

	}

	public static ArrayList<EcgData> mEcgs;
	private final List<SwipeMessage> mSwipedata = new ArrayList<SwipeMessage>();
	private boolean isFinishedInit = false;
	public static int ecgPosition = 0;
	public static int mIndex;

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_HISTORY;
	}

	@Override
	public void onAttachedToWindow(int flag, int position) {
		mFromViewFlag = flag;
	}

	/**
	 * isFinishedInit makes the load run once per page instance, however many entry animations end.
	 * The query has no selection or order, so mEcgs follows the cursor's row order.
	 */
	@Override
	public void onAnimationEnd(Animation animation, int fromFlag) {
		if (isFinishedInit) {
			return;
		}
		isFinishedInit = true;
		mEcgs = new ArrayList<EcgData>();
		final DatabaseHelper dbHelper = new DatabaseHelper(mContext,
				"telroniaW", 2);
		final SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
		final Cursor cursor = sqliteDatabase.query("ecgW", new String[] {
				"id", "time", "path", "hr", "isup" }, null, null, null, null,
				null);
		EcgData ecg;
		while (cursor.moveToNext()) {
			ecg = new EcgData();
			ecg.setId(cursor.getInt(cursor.getColumnIndex("id")));
			ecg.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			ecg.setPath(cursor.getString(cursor.getColumnIndex("path")));
			ecg.setHr(cursor.getInt(cursor.getColumnIndex("hr")));
			ecg.setIsup(cursor.getInt(cursor.getColumnIndex("isup")));
			mEcgs.add(ecg);
		}
		cursor.close();
		dbHelper.close();
		// mEcgs must be fully loaded before ChangeSwipeData and ChangeSwipeView run, because both
		// index into it.
		mBarView.SetEcgData(mEcgs);
		ChangeSwipeData();
		ChangeSwipeView();
	}

	/**
	 * Walks mEcgs from last to first and appends to mSwipedata without clearing it, so it relies
	 * on being called once. With 3 records, rows 0, 1 and 2 hold indices 2, 1 and 0.
	 */
	private void ChangeSwipeData() {

		final Locale locale = mContext.getResources().getConfiguration().locale;
		final String language = locale.getLanguage();
		final int size = mEcgs.size();
		for (int i = size - 1; i >= 0; i--) {// 时间界面最新上传的在最上面显示
			SwipeMessage msg = null;
			final int hr = mEcgs.get(i).getHr();
			final String time = Tools.formatTime(mEcgs.get(i).getTime());
			String strHr = String.valueOf(hr);
			// Heart-rate bands are below 60, 60 to 100 inclusive, and above 100, so a rate of 100
			// is normal and 101 is high. An icon is set only for zh or en; other languages leave
			// it unset.
			if (hr < 60) {
				msg = new SwipeMessage(mContext.getResources().getString(
						R.string.xinlvguoman), time, strHr);
				if (language.equals("zh")) {
					msg.setIconid(R.drawable.bg_ecg_abnormal_zh);
				} else if (language.equals("en")) {
					msg.setIconid(R.drawable.bg_ecg_abnormal_en);
				}
			} else if (hr >= 60 && hr <= 100) {
				msg = new SwipeMessage(mContext.getResources().getString(
						R.string.duoyundong), time, strHr);
				if (language.equals("zh")) {
					msg.setIconid(R.drawable.bg_ecg_normal_zh);
				} else if (language.equals("en")) {
					msg.setIconid(R.drawable.bg_ecg_normal_en);
				}
			} else if (hr > 100) {
				msg = new SwipeMessage(mContext.getResources().getString(
						R.string.xinlvguosu), time, strHr);
				if (language.equals("zh")) {
					msg.setIconid(R.drawable.bg_ecg_abnormal_zh);
				} else if (language.equals("en")) {
					msg.setIconid(R.drawable.bg_ecg_abnormal_en);
				}
			}
			System.out.println(hr);
			mSwipedata.add(msg);
		}

	}

	/**
	 * Picks the cover image by language, shows or hides the header rows and list containers by
	 * whether any rows exist, then builds the adapter and all list and bar listeners.
	 */
	private void ChangeSwipeView() {

		final LinearLayout textview_join = (LinearLayout) mHistoryView
				.findViewById(R.id.textview_join);
		final LinearLayout textview_join1 = (LinearLayout) mHistoryView
				.findViewById(R.id.textview_join1);
		final LinearLayout textview_join2 = (LinearLayout) mHistoryView
				.findViewById(R.id.textview_join2);
		final LinearLayout textview_join3 = (LinearLayout) mHistoryView
				.findViewById(R.id.textview_join3);
		final LinearLayout lv_bv = (LinearLayout) mHistoryView
				.findViewById(R.id.lv_bv);
		final LinearLayout lv_ll = (LinearLayout) mHistoryView
				.findViewById(R.id.lv_ll);
		final Locale locale = mContext.getResources().getConfiguration().locale;
		final String language = locale.getLanguage();
		final ImageView image = (ImageView) mHistoryView
				.findViewById(R.id.cover);
		if (language.equals("zh")) {
			image.setImageResource(R.drawable.cover_zh);
		} else if (language.equals("en")) {
			image.setImageResource(R.drawable.cover_en);
		}
		// With no rows, the cover shows and the header rows and list container are hidden.
		if (mSwipedata.isEmpty()) {
			image.setVisibility(View.VISIBLE);
			textview_join.setVisibility(View.GONE);
			textview_join1.setVisibility(View.GONE);
			textview_join2.setVisibility(View.GONE);
			textview_join3.setVisibility(View.GONE);
			lv_ll.setVisibility(View.GONE);
		}else {
			textview_join.setVisibility(View.VISIBLE);
			textview_join1.setVisibility(View.VISIBLE);
			textview_join2.setVisibility(View.VISIBLE);
			textview_join3.setVisibility(View.VISIBLE);
			lv_bv.setVisibility(View.VISIBLE);
		}

		// 设置listView数据
		mListView = (SwipeListView) mHistoryView.findViewById(R.id.listview);
		mAdapter = new SwipeAdapter(mContext, mSwipedata,
				mListView.getRightViewWidth());
		mAdapter.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				// Mirrors the row into mEcgs; with 5 records, row 0 maps to index 4.
				final int ecgIndex = mEcgs.size() - 1 - position;
				if (mEcgs == null || mEcgs.isEmpty()) {
					mBarView.SetEcgData(mEcgs);
				} else {
					final String idStr = String
							.valueOf(mEcgs.get(ecgIndex).getId());
					final String path = mEcgs.get(ecgIndex).getPath();
					final DatabaseHelper dbHelper = new DatabaseHelper(
							mContext, "telroniaW", 2);
					final SQLiteDatabase sqliteDatabase = dbHelper
							.getWritableDatabase();
					// Steps run in order: delete the database row by id, delete the file under the
					// app files directory, remove both in-memory entries, then refresh the adapter
					// and the bar view. Both lists must shrink together to keep the size-1-p
					// mapping.
					sqliteDatabase.delete("ecgW", "id=?",
							new String[] { idStr });
					dbHelper.close();
					File dirFile = new File(mContext.getFilesDir()
							+ File.separator + path);
					if (dirFile.exists()) {
						dirFile.delete();
					}
					// remove(int) removes by index, not by object.
					mEcgs.remove(ecgIndex);
					mSwipedata.remove(position);
					mAdapter.notifyDataSetChanged();
					mBarView.SetEcgData(mEcgs);
					final LinearLayout lv_bv = (LinearLayout) mHistoryView
							.findViewById(R.id.lv_bv);
					final LinearLayout lv_ll = (LinearLayout) mHistoryView
							.findViewById(R.id.lv_ll);
					final LinearLayout textview_join = (LinearLayout) mHistoryView
							.findViewById(R.id.textview_join);
					final LinearLayout textview_join1 = (LinearLayout) mHistoryView
							.findViewById(R.id.textview_join1);
					final LinearLayout textview_join2 = (LinearLayout) mHistoryView
							.findViewById(R.id.textview_join2);
					final LinearLayout textview_join3 = (LinearLayout) mHistoryView
							.findViewById(R.id.textview_join3);
					final ImageView image = (ImageView) mHistoryView
							.findViewById(R.id.cover);
					// Once the last record is gone, the bar view container is hidden as well.
					if (mSwipedata.isEmpty()) {
						image.setVisibility(View.VISIBLE);
						textview_join.setVisibility(View.GONE);
						textview_join1.setVisibility(View.GONE);
						textview_join2.setVisibility(View.GONE);
						textview_join3.setVisibility(View.GONE);
						lv_ll.setVisibility(View.GONE);
						lv_bv.setVisibility(View.GONE);
					}else {
						textview_join.setVisibility(View.VISIBLE);
						textview_join1.setVisibility(View.VISIBLE);
						textview_join2.setVisibility(View.VISIBLE);
						textview_join3.setVisibility(View.VISIBLE);
						lv_bv.setVisibility(View.VISIBLE);
					}
				}
			}

		});
		mListView.setAdapter(mAdapter);
		// mNumber and mTotal update on every scroll callback. The bar view follows only after the
		// first scroll-state change, so layout-time onScroll calls do not move it.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean scrolled;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrolled = true;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mNumber = firstVisibleItem;
				mTotal = totalItemCount;
				if (scrolled) {
					mBarView.setChange(firstVisibleItem);
				}
			}

		});
		// ACTION_DOWN sets the anchor, and each MOVE compares against that anchor, not the
		// previous move. A drag held right of its start therefore keeps stepping one row per
		// event. Returning true consumes every touch on the bar view.
		mBarView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					mPosX = event.getX();
					mPosY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					mCurrentPosX = event.getX();
					mCurrentPosY = event.getY();
					// A horizontal drag counts only when vertical drift stays under 10 pixels;
					// each MOVE event steps mFirstRow by one record either way.
					if ((mCurrentPosX - mPosX) > 0
							&& (Math.abs(mCurrentPosY - mPosY)) < 10) {
						// 忙等待延时
						int timeout = 65535;
						while (timeout-- > 0) {
						}
						if (mCurrentPosX - mPosX != 0) {
							mFirstRow += 1.0;
							// mFirstRow is capped at four below the bar data size and floored at 0; with
							// 10 records it ranges 0 to 6.
							if (mFirstRow > BarView.mEcgData.size()
									- 4) {
								mFirstRow = BarView.mEcgData.size()
										- 4;
							}
							if (mFirstRow < 0) {
								mFirstRow = 0;
							}
							// Math.round on a float yields an int; the same row goes to the bar
							// highlight and the list selection.
							mBarView.setChange(Math.round(mFirstRow));
							mListView.setSelection(Math.round(mFirstRow));
						}

					} else if ((mCurrentPosX - mPosX) < 0
							&& (Math.abs(mCurrentPosY - mPosY)) < 10) {
						// 忙等待延时
						int timeout = 65535;
						while (timeout-- > 0) {
						}
						if (mCurrentPosX - mPosX != 0) {
							// Leftward drags only lower the row, so only the floor of 0 is
							// applied.
							mFirstRow -= 1.0;
							if (mFirstRow < 0) {
								mFirstRow = 0;
							}
							mBarView.setChange(Math.round(mFirstRow));
							mListView.setSelection(Math.round(mFirstRow));
						}

					}
					break;
				}
				return true;
			}

		});

		// Keeps the tapped row in mIndex and the mirrored record in ecgClicked and ecgPosition.
		// With 4 records, row 1 resolves to index 2. The record goes to the base page first, then
		// report starts on its file under the files directory.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			int size = 0;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mIndex = position;
				size = mEcgs.size();
				ecgClicked = mEcgs.get(size - 1 - position);
				ecgPosition = size - 1 - position;
				TransmitEcgDataObj(ecgClicked);
				final String strFilePath = mContext.getFilesDir()
						+ File.separator + ecgClicked.getPath();
				report(strFilePath);
			}
		});
	}

	/**
	 * Reuses one indeterminate dialog that outside touches cannot dismiss; each call starts a new
	 * ReportThread.
	 */
	public void report(String path) {
		if (mEcgDialog == null) {
			mEcgDialog = new ProgressDialog(mContext);
		}
		mEcgDialog.setMessage(mContext.getResources().getString(R.string.report));
		mEcgDialog.setIndeterminate(true);
		mEcgDialog.setCanceledOnTouchOutside(false);
		mEcgDialog.show();
		reportThread = new ReportThread(path);
		reportThread.start();
	}

	/**
	 * Reads the record file with EDataFile.readEcg off the calling thread. On failure it cancels
	 * the dialog here and sends nothing; on success it posts what=1 so the handler opens the
	 * report page.
	 */
	private class ReportThread extends Thread {
		private String itemPath = null;
		EDataFile dataFile = new EDataFile();

		private ReportThread(String pstrPath) {
			itemPath = pstrPath;
		}

		@Override
		public void run() {
			if (!dataFile.readEcg(itemPath)) {
				mEcgDialog.cancel();
			} else {
				final Message msg = new Message();
				msg.what = 1;
				reportHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Set by the list item click; null until a row is tapped.
	 */
	private EcgData ecgClicked;

	public void TransmitEcgDataObj(EcgData ecg) {
		super.SetClickEcgData(ecg);
	}

	public EcgData GetClickedEcg() {
		return this.ecgClicked;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back (the only key BaseActivity hands to pages) returns to the previous page.
		goBack();
		return true;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Returns to the page recorded in mFromViewFlag with right-push animations.
	 */
	private void goBack() {
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in, MAnimation.push_right_out);
	}

	/**
	 * Only the back button is handled; other ids fall through.
	 */
	@Override
	public void onClick(View v) {
		final int eventid = v.getId();// 获取事件的id
		switch (eventid) {
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}
	}
}
