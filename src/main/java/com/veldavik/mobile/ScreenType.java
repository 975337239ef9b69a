package com.veldavik.mobile;

/**
 * Which screen a BaseActivity is (BaseActivity.screenType).
 */
public enum ScreenType {
	OTHER,
	LPN_ACTIVITY,
	SESSION_ACTIVITY,
	SPACE_ACTIVITY,
	ZONE_ACTIVITY
}
