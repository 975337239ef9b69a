/*
 * Stand-in for jfeinstein10's SlidingMenu library (no registry here serves it): only what the older
 * app's BaseActivity and its screens call. It keeps the menu's touch mode and whether it slides;
 * no menu is drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;

public class SlidingMenu {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private int touchModeAbove = TOUCHMODE_MARGIN;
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
