package com.telronia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valdarex.android.control.BaseActivity;
import com.valdarex.android.control.PageManager;
import com.telvitra.android.R;
import com.telvitra.android.model.FilterObj;
import com.telvitra.android.model.PageObject;

/**
 * Hosts the ContainerPage (read, select, contrast) for a live reading (Extra_EcgType 0) or a
 * stored record (type 2, with Extra_EcgFilePath and "hr").
 */
public class HorizontalActivity extends BaseActivity {
	private PageManager mPageManager;
	private int mDataType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_horizontal);
		Intent intent = getIntent();
		mDataType = intent.getIntExtra(Configs.Extra_EcgType, Configs.DATA_TYPE_SIMPLE);
		FilterObj filter = new FilterObj();
		filter.setTag(intent.getStringExtra(Configs.Extra_EcgFilePath));
		filter.setFlag(intent.getIntExtra("hr", 0));
		mPageManager = ((GlobalVariables) getApplication()).getPageManagerObject();
		// Pages built from now on report to this activity, so ReadPage's finish closes it.
		mPageManager.setActivityInterfaceObj(this);
		// Position 7 as the second attach argument makes the container build and show ReadPage.
		showPage(Configs.VIEW_POSITION_NONE, Configs.VIEW_POSITION_CONTAINER, Configs.VIEW_FLAG_NONE, filter,
				Configs.VIEW_POSITION_READ, null, null);
	}

	@Override
	public PageObject createPage(int position) {
		PageObject po = mPageManager.createPage(position);
		// The container hands the data type to ReadPage when it is attached.
		po.getPage().setDataType(mDataType);
		return po;
	}

	@Override
	public int getAnimatorResId() {
		return R.id.animator;
	}

	@Override
	public int getViewNoneFlag() {
		return Configs.VIEW_FLAG_NONE;
	}

	@Override
	public int getNonePositioin() {
		return Configs.VIEW_POSITION_NONE;
	}

	@Override
	public int getMainPosition() {
		return Configs.VIEW_POSITION_CONTAINER;
	}

	@Override
	public void onFinishedInit() {
		// Nothing waits for this: the container is shown in onCreate.
	}
}
