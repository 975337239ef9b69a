package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's day down button.
 */
class DayDownClickListener extends DurationStep {

	DayDownClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(-DurationPicker.MINUTES_PER_DAY);
	}
}
