/*
 * Stand-in for jfeinstein10's SlidingMenu library (no registry here serves it): only what the older
 * app's BaseActivity and its screens call. Attached to a screen, it holds the screen's content and
 * the menu view above it, hidden; a swipe to the right opens the menu (from anywhere on the screen
 * or from its left edge, as the touch mode says) while sliding is enabled. Nothing slides: the menu
 * is shown or hidden at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** attachToActivity: the menu comes over the screen's content. */
	public static final int SLIDING_CONTENT = 1;

	/** 0: the menu opens from the screen's edge, 1: from anywhere on it, 2: not by touch. */
	private int touchModeAbove = 0;
	private boolean slidingEnabled = true;
	private View menu;
	/** Where the swipe that may open the menu began; -1 when none. */
	private float swipeStart = -1;
	/** The edge a swipe starts in (touch mode 0), and how far it goes to open the menu. */
	private final float margin;

	public SlidingMenu(Context context) {
		super(context);
		margin = 48 * context.getResources().getDisplayMetrics().density;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setMenu(View menu) {
		this.menu = menu;
	}

	/**
	 * The activity's content moves into this frame, with the menu, hidden, above it.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		menu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public void showContent() {
		if (menu != null)
			menu.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!slidingEnabled || menu == null || isMenuShowing() || touchModeAbove == 2)
			return super.dispatchTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swipeStart = touchModeAbove == 1 || event.getX() < margin ? event.getX() : -1;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && swipeStart >= 0
				&& event.getX() - swipeStart > margin) {
			swipeStart = -1;
			menu.setVisibility(VISIBLE);
			// The content's views lose the touch.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// A touch that may become the swipe is kept even where no view of the content takes it.
		return super.dispatchTouchEvent(event) || swipeStart >= 0;
	}
}
