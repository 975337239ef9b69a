package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.util.ZoneGroup;

/**
 * The parent zones of the zone screen's list, one row each (layout with the text view textId).
 */
public class ZoneSpinnerAdapter extends ArrayAdapter<ZoneGroup> {

	final ZoneGroup[] groups;

	public ZoneSpinnerAdapter(Context context, Activity activity, int layout, int textId, ZoneGroup[] groups) {
		super(context, layout, textId, groups);
		this.groups = groups;
	}
}
