/*
 * Stand-in for jfeinstein10's SlidingMenu library (no registry here serves it): only what the older
 * app's BaseActivity and its screens call. It keeps the menu's touch mode and whether it slides;
 * no menu is drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;

public class SlidingMenu {
	/** 0: the menu opens from the screen's edge, 1: from anywhere on it, 2: not by touch. */
	private int touchModeAbove = 0;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}
}
