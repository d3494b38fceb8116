/*
 * Integer constants for view flags and positions; -1 marks "none".
 */
package com.valdarex.android.control;

public class CConfigs {
	public static final int VIEW_FLAG_NONE = -1;
	
	public static final int VIEW_POSITION_NONE = -1;
	public static final int VIEW_POSITION_MAIN = 1;
	
}
