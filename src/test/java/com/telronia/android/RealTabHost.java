package com.telronia.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The real TabHost and TabSpec in the tests (named in robolectric.properties): Robolectric's
 * shadows give no TabWidget to a TabHost outside the window of the Activity it was inflated with
 * (SelectPage's view is built before it is shown, with the main activity's context) and never add
 * the tab indicators.
 */
public class RealTabHost {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
