/*
 * Callback for reporting a button click, with the button identified by an integer.
 */
package com.cyrilix;

public interface OnClickButtonListener {
	public void onClickButton(int which);
}
