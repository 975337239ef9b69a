package com.veldavik.mobile;

import android.view.View;

/**
 * The duration picker's minute down button.
 */
class MinuteDownClickListener extends DurationStep {

	MinuteDownClickListener(DurationPicker picker) {
		super(picker);
	}

	@Override
	public void onClick(View view) {
		step(-minuteStep());
	}
}
