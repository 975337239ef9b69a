package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The plate screen's state list while the states are fetched: empty, one row layout.
 */
public class StateSpinnerAdapter extends ArrayAdapter<String> {

	public StateSpinnerAdapter(Context context, Activity activity, int layout) {
		super(context, layout, R.id.spinnerRow);
	}
}
