package com.telronia.android.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitra.android.R;

import java.util.List;

/** Rows of the popup menu (layout_popup_list: icon and text). */
public class PopupListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<PopupMessage> mList;

	public PopupListAdapter(Context context, List<PopupMessage> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_popup_list, parent, false);
		}
		PopupMessage msg = mList.get(position);
		((ImageView) convertView.findViewById(R.id.popup_icon)).setImageResource(msg.getPopup_icon());
		((TextView) convertView.findViewById(R.id.popup_text)).setText(msg.getPopup_text());
		return convertView;
	}
}
