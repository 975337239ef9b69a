package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's minute up button.
 */
class MinuteUpClickListener extends DurationStep {

	MinuteUpClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(minuteStep());
	}
}
