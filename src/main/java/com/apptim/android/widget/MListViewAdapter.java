package com.apptim.android.widget;

import android.widget.BaseAdapter;

/** Base of the adapters that feed an MListView; subclasses give the rows. */
public abstract class MListViewAdapter extends BaseAdapter {
}
