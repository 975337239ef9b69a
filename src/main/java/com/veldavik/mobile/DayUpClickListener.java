package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's day up button.
 */
class DayUpClickListener extends DurationStep {

	DayUpClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(DurationPicker.MINUTES_PER_DAY);
	}
}
