package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's hour up button.
 */
class HourUpClickListener extends DurationStep {

	HourUpClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(DurationPicker.MINUTES_PER_HOUR);
	}
}
