package com.veldavik.mobile;

/**
 * Hears the duration picker's value, in minutes.
 */
public interface DurationListener {
	void onDurationChanged(int currentDuration);
}
