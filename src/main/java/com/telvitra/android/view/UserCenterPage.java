/*
 * Shows the stored IC card holder's profile and offers a back button and a login button. The
 * constructor finds the eight text views and wires both buttons to onClick. The first animation
 * end reads the iccard row with id 1 from the telroniaW database and fills each view with a label
 * string followed by its value. Back, and any key, return to the page given in onAttachedToWindow,
 * or to the main page by default, with a push-right animation, while the select button opens the
 * login page with push-left.
 */
package com.telvitra.android.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.valdarex.android.control.MAnimation;
import com.telronia.android.Configs;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telvitra.android.R;
import com.telvitra.android.model.ActivityInterface;
import com.telvitra.android.model.BasePage;

public class UserCenterPage extends BasePage implements View.OnClickListener {

	/**
	 * Page to return to; it is MAIN until onAttachedToWindow supplies the page this one was opened
	 * from.
	 */
	private int mFromViewFlag = Configs.VIEW_POSITION_MAIN;
	private Context mContext;
	private ActivityInterface mAif;
	private TextView ic_text;
	private TextView name_text;
	private TextView birthday_text;
	private TextView weight_text;
	private TextView gender_text;
	private TextView crowd_text;
	private TextView tall_text;
	private TextView iccardactived_text;
	
	public UserCenterPage(Context context, View view, ActivityInterface aif) {
		// Uses the BasePage constructor without a parent page.
		super(context, view, aif);
		mContext = context;
		mAif = aif;
		View btn_back = view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		View btn_select = view.findViewById(R.id.btn_select);
		btn_select.setOnClickListener(this);
		ic_text = (TextView)view.findViewById(R.id.ic_text);
		name_text = (TextView)view.findViewById(R.id.name_text);
		birthday_text = (TextView)view.findViewById(R.id.birthday_text);
		weight_text = (TextView)view.findViewById(R.id.weight_text);
		gender_text = (TextView)view.findViewById(R.id.gender_text);
		crowd_text = (TextView)view.findViewById(R.id.crowd_text);
		tall_text= (TextView)view.findViewById(R.id.tall_text);
		iccardactived_text= (TextView)view.findViewById(R.id.iccardactived_text);
		
	}

	@Override
	public void onAttachedToWindow(int flag, int position) {
		mFromViewFlag = flag;
	}

	/**
	 * Limits the database read to the first animation end.
	 */
	private boolean isFinishedInit = false;
	@Override
	public void onAnimationEnd(Animation animation, int fromFlag) {
		if(isFinishedInit) {
			return;
		}
		
		isFinishedInit = true;
		DatabaseHelper dbHelper=new DatabaseHelper(mContext, "telroniaW", 2);
		SQLiteDatabase sqliteDatabase=dbHelper.getReadableDatabase(); 
		// Only the row with id 1 is read; if no such row exists, the views keep their layout text.
		Cursor cursor= sqliteDatabase.query("iccard", new String[]{"id","card","birthday","weight","name","gender","pswd","crowd","tall" ,"iccardactived"}, "id=?", new String[]{"1"}, null, null, null);
			if(cursor.moveToNext()){
				String card=cursor.getString(cursor.getColumnIndex("card"));
				String name=cursor.getString(cursor.getColumnIndex("name"));
				String birthday= cursor.getString(cursor.getColumnIndex("birthday"));
				String weight= cursor.getString(cursor.getColumnIndex("weight"));
				// The stored weight must parse as a float, and printing the float adds a decimal,
				// so "70" shows as "70.0Kg".
				float weight1 = Float.parseFloat(weight);
				String tall = cursor.getString(cursor.getColumnIndex("tall"));
				// Keeps the text before the last dot, so "175.0" becomes "175"; the value must
				// contain a dot, since otherwise lastIndexOf gives -1 and substring throws.
				String tall1 =tall.substring(0,tall.lastIndexOf("."));
				int gender = cursor.getInt(cursor.getColumnIndex("gender"));
				int crowd = cursor.getInt(cursor.getColumnIndex("crowd"));
				int iccardactived = cursor.getInt(cursor.getColumnIndex("iccardactived"));
				
				ic_text.setText(mContext.getResources().getString(R.string.iccard)+card);
				name_text.setText(mContext.getResources().getString(R.string.name)+name);
				birthday_text.setText(mContext.getResources().getString(R.string.birth)+birthday);
				weight_text.setText(mContext.getResources().getString(R.string.weight)+weight1+"Kg");
				tall_text.setText(mContext.getResources().getString(R.string.high)+tall1+"cm");
				// Gender 0 shows the woman label, and any other value shows the man label.
				if(gender == 0){
					gender_text.setText(mContext.getResources().getString(R.string.gender)+mContext.getResources().getString(R.string.woman));
				}else{
					gender_text.setText(mContext.getResources().getString(R.string.gender)+mContext.getResources().getString(R.string.man));
				}
				// Crowd 0 shows normal, 1 shows amateur, and any other value shows professional.
				if(crowd == 0){
					crowd_text.setText(mContext.getResources().getString(R.string.crowd)+mContext.getResources().getString(R.string.crowd_normal));
				}else if(crowd == 1){
					crowd_text.setText(mContext.getResources().getString(R.string.crowd)+mContext.getResources().getString(R.string.crowd_Amateur));
				}else{
					crowd_text.setText(mContext.getResources().getString(R.string.crowd)+mContext.getResources().getString(R.string.crowd_Professional));
				}
				// An active flag of 0 shows no, and any other value shows yes.
				if(iccardactived == 0){
					iccardactived_text.setText(mContext.getResources().getString(R.string.isActive)+mContext.getResources().getString(R.string.crowd_no));
				}else{
					iccardactived_text.setText(mContext.getResources().getString(R.string.isActive)+mContext.getResources().getString(R.string.crowd_yes));
				}
			}
			cursor.close();
			// The cursor and helper are closed whether or not a row was found.
			dbHelper.close();
	}
	

	@Override
	public int getMyViewPosition() {
		return Configs.VIEW_POSITION_USER;
	}

	@Override
	public void onDetachedFromWindow(int flag) {
	}

	private void goBack() {
		// Uses push-right animations, the reverse of the push-left ones used when opening login.
		mAif.showPrevious(mFromViewFlag, MAnimation.push_right_in, MAnimation.push_right_out);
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

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_select:
			// Opens the login page with this page's position as the origin, so that page can return here.
			mAif.showPage(getMyViewPosition(), Configs.VIEW_POSITION_LOGIN, Configs.VIEW_FLAG_NONE, null, Configs.VIEW_FLAG_NONE, MAnimation.push_left_in, MAnimation.push_left_out);
			break;
		case R.id.btn_back:
			goBack();
			break;
		default:
			break;
		}

	}
}
