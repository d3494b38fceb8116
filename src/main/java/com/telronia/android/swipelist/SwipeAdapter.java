package com.telronia.android.swipelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitra.android.R;

import java.util.List;

/**
 * History rows (layout_historylist_item). The content (item_left) fills the row's width and the
 * delete panel (item_right, rightViewWidth wide) lies beyond it until SwipeListView scrolls it in.
 */
public class SwipeAdapter extends BaseAdapter {

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	private final LayoutInflater mInflater;
	private final List<SwipeMessage> mList;
	private final int mRightWidth;
	private onRightItemClickListener mListener;

	public SwipeAdapter(Context context, List<SwipeMessage> list, int rightViewWidth) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mRightWidth = rightViewWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_historylist_item, parent, false);
			View left = convertView.findViewById(R.id.item_left);
			ViewGroup.LayoutParams lp = left.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			left.setLayoutParams(lp);
			View right = convertView.findViewById(R.id.item_right);
			lp = right.getLayoutParams();
			lp.width = mRightWidth;
			right.setLayoutParams(lp);
		}
		// a reused row starts closed
		convertView.scrollTo(0, 0);
		SwipeMessage msg = mList.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(msg.getIconid());
		((TextView) convertView.findViewById(R.id.msg)).setText(msg.getText());
		((TextView) convertView.findViewById(R.id.time)).setText(msg.getTime());
		((TextView) convertView.findViewById(R.id.bpm)).setText(msg.getHr());
		convertView.findViewById(R.id.item_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}
}
