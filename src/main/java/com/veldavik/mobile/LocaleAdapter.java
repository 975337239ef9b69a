package com.veldavik.mobile;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The languages of other settings' spinner, as locale codes.
 */
class LocaleAdapter extends ArrayAdapter<String> {

	LocaleAdapter(Context context, OtherActivity activity, int layout, String[] localeCodes) {
		super(context, layout, R.id.spinnerRow, localeCodes);
	}
}
