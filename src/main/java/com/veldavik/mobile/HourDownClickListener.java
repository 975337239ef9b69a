package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's hour down button.
 */
class HourDownClickListener extends DurationStep {

	HourDownClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(-DurationPicker.MINUTES_PER_HOUR);
	}
}
