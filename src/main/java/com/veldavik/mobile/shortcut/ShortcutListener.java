package com.veldavik.mobile.shortcut;

import android.view.View;

import com.veldavik.mobile.util.ShortcutOption;

/**
 * Hears the taps on the rate shortcuts: a duration or end time, or the custom duration.
 */
public interface ShortcutListener {

	void onShortcutSelected(View actionView, ShortcutOption option);

	void onDurationPicked(View actionView, ShortcutOption option);
}
