package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

import com.veldavik.mobile.util.AppPrefs;

/**
 * A language picked in other settings is kept (none is when the stored one is not offered); saved
 * settings carry it.
 */
class LocaleSelectionListener implements AdapterView.OnItemSelectedListener {

	private final OtherActivity activity;

	LocaleSelectionListener(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
		if (position != AdapterView.INVALID_POSITION)
			AppPrefs.setLanguageTag(activity, OtherActivity.localeCodes[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> spinner) {
	}
}
