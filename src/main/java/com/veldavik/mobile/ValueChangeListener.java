package com.veldavik.mobile;

/**
 * Hears a NumberPicker's value: the old and new value, and whether the user changed it.
 */
public interface ValueChangeListener {
	void onValueChanged(int oldValue, int newValue, boolean fromUser);
}
