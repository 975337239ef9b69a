/*
 * Turns the shortcut load's answer into ShortcutOption objects, then stores the list on the screen
 * and in SessionManager, marks the screen initialized and builds the shortcuts.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ShortcutOption;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the loaded shortcuts (data.shortcuts) on the UI thread and builds them; an answer other
 * than 200 leaves no shortcuts.
 */
class ResultHandler implements Runnable {

	private final DurationShortcutActivity activity;
	private final ApiResponse result;

	ResultHandler(DurationShortcutActivity activity, ApiResponse result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public void run() {
		// Stays null unless the status is 200 and a data object is present; otherwise it becomes a
		// list, which is empty when data has no shortcuts array.
		ArrayList<ShortcutOption> options = null;
		JSONObject json = result.json;
		if (json != null && json.optInt("status") == 200 && json.optJSONObject("data") != null) {
			JSONArray shortcuts = json.optJSONObject("data").optJSONArray("shortcuts");
			options = new ArrayList<ShortcutOption>();
			for (int i = 0; shortcuts != null && i < shortcuts.length(); i++)
				options.add(new ShortcutOption(shortcuts.optJSONObject(i)));
		}
		activity.shortcutOptions = options;
		SessionManager.setShortcuts(options);
		// A failed load still sets initialized, with null options, before the build.
		activity.initialized = true;
		activity.buildShortcuts();
	}
}
