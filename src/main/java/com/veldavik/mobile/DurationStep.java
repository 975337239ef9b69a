package com.veldavik.mobile;

/**
 * Moves the duration picker's value by a number of minutes, kept within its range (no upper
 * bound when its maximum is 0), then shows it.
 */
abstract class DurationStep implements android.view.View.OnClickListener {

	final DurationPicker picker;

	DurationStep(DurationPicker picker) {
		this.picker = picker;
	}

	void step(int minutes) {
		int value = picker.value + minutes;
		if (picker.maxUnits > 0 && value > picker.maxUnits)
			value = picker.maxUnits;
		if (value < picker.minUnits)
			value = picker.minUnits;
		picker.value = value;
		picker.updateLabels();
	}

	/**
	 * One step of the minutes: the picker's increment (1 minute when it has none).
	 */
	int minuteStep() {
		return picker.increment > 0 ? picker.increment : DurationPicker.UNIT_STEP;
	}
}
