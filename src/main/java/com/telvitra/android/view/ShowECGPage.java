/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvitra.android.view;

public class ShowECGPage {
	
}
