/*
 * Each tap on its down button calls stepDown on the NumberPicker once; how far the value moves,
 * and within what limits, is left to stepDown.
 */
package com.veldavik.mobile;

import android.view.View;

/**
 * A NumberPicker's down button.
 */
class DownClickListener implements View.OnClickListener {

	private final NumberPicker picker;

	DownClickListener(NumberPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(View view) {
		picker.stepDown();
	}
}
