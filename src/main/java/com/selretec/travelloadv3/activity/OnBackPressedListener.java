package com.selretec.travelloadv3.activity;

/**
 * A master fragment that handles the back key itself.
 */
public interface OnBackPressedListener {

	/**
	 * @return true when the press was consumed, false to leave it to the activity
	 */
	boolean onBackPressed();
}
