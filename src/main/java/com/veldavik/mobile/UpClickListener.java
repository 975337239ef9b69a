/*
 * Click handler that moves its NumberPicker up one step on each tap of the up button.
 */
package com.veldavik.mobile;

import android.view.View;

/**
 * A NumberPicker's up button.
 */
class UpClickListener implements View.OnClickListener {

	private final NumberPicker picker;

	UpClickListener(NumberPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(View view) {
		picker.stepUp();
	}
}
