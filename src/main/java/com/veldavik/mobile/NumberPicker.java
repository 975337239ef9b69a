/*
 * Compound widget with up and down buttons around an integer kept between minValue and maxValue
 * and moved by step. Pickers can be chained through parentPicker, so running past either end
 * carries into, or borrows from, the parent like the digits of a counter. Each setValue call
 * notifies the registered ValueChangeListeners. fromUser marks changes started from stepUp or
 * stepDown.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NumberPicker extends LinearLayout {
	// Text region
	TextView labelText;
	TextView valueText;
	// Buttons
	Button upButton;
	Button downButton;
	
	int minValue = 0;
	int maxValue = 10;
	
	/**
	 * Starts at 0, with range 0 to 10 and step 1, until the setters change them.
	 */
	int value = 0;
	
	int step = 1;
	
	/**
	 * When false, a value outside the range is ignored and the old value kept, though listeners
	 * are still notified.
	 */
	boolean allowValueFlip = true;
	NumberPicker parentPicker = null;
	boolean fromUser = false;
	
	String pickerName = "Number Picker";
	
	List<ValueChangeListener> valueListeners;
	
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
		// Inflates picker_layout into this view. bindViews must follow, so the buttons, text views
		// and listener list exist before click listeners are attached.
		li.inflate(R.layout.picker_layout, this, true);
		setOrientation(LinearLayout.VERTICAL);
		bindViews();
		attachClickListeners();
	}

	public void setParentPicker(NumberPicker parentPicker) {
		this.parentPicker = parentPicker;
	}
	
	public NumberPicker getParentPicker() {
		return this.parentPicker;
	}
	
	public void setAllowValueFlip(boolean allowValueFlip) {
		this.allowValueFlip = allowValueFlip;
	}
	
	public boolean getAllowValueFlip() {
		return this.allowValueFlip;
	}
	
	public void setMinValue(int value) {
		this.minValue = value;
	}
	
	public void setMaxValue(int value) {
		this.maxValue = value;
	}
	
	public void setStep(int value) {
		this.step = value;
	}

	/**
	 * Values inside the range are stored and displayed. Above maxValue with flipping on, the
	 * parent is incremented and this picker wraps to minValue; with range 0 to 59 and step 1, 59
	 * plus one gives 60, the parent goes up one and this shows 0. Below minValue, it borrows by
	 * decrementing the parent when the parent, or else the grandparent, is above 0; for example, 0
	 * minus one with a parent at 2 leaves the parent at 1 and this at 59.
	 */
	public void setValue(int value) {
		int oldValue = this.value;
		if ((value >= this.minValue) && (value <= this.maxValue)) {
			this.value = value;
			valueText.setText(Integer.toString(value));
		}
		else if (value >= this.maxValue) {
			// Need to increment the parent picker
			if (this.allowValueFlip) {
				if (parentPicker != null) {
					parentPicker.increment();
				}
				this.setValue(minValue);
			}
		}
		else {
			boolean flag = true;
			if (this.allowValueFlip) {
				if (parentPicker != null) {
					if (parentPicker.getValue() > 0) {
						parentPicker.decrement();
						flag = false;
					}
					else if (parentPicker.getParentPicker() != null) {
						if (parentPicker.getParentPicker().getValue() > 0) {
							parentPicker.decrement();
							flag = false;	
						}
					}
				}
				
				// The wrap to the top sets maxValue+1 directly and steps down, so the result goes
				// through the range check and display update. When no borrow happened, or the
				// negated request reaches maxValue, the picker goes to minValue and then one step
				// up.
				if (!flag) {
					if (value * -1 >= maxValue){
						this.setValue(minValue);
						this.increment();
					}
					else {
						this.value = this.maxValue + 1;
						this.decrement();
					}
				}
				else {
					this.setValue(minValue);
					this.increment();	
				}
			}
		}
		// Runs after any nested setValue calls, which notify on their own. newValue here is the
		// requested argument, not necessarily this.value. fromUser is cleared after each
		// notification, so only the first one after stepUp or stepDown carries true.
		notifyValueChanged(oldValue, value);
		fromUser = false;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public void setLabel(String label) {
		labelText.setText(label);
	}
	
	public void stepUp() {
		fromUser = true;
		this.increment();
	}
	
	public void stepDown() {
		fromUser = true;
		this.decrement();
	}
	
	public void addValueListener(ValueChangeListener listener) {
		this.valueListeners.add(listener);
	}
	
	public void removeValueListener(ValueChangeListener listener) {
		this.valueListeners.remove(listener);
	}
	
	@SuppressLint("WrongViewCast")
	private void bindViews() {
		upButton = (Button) findViewById(R.id.spinner_up_button);
		valueText = (TextView) findViewById(R.id.spinner_text);
		downButton = (Button) findViewById(R.id.spinner_down_button);
		labelText = (TextView) findViewById(R.id.spinner_label);
		valueListeners = new ArrayList<ValueChangeListener>();
	}
	
	private void attachClickListeners() {
		
		upButton.setOnClickListener(new UpClickListener(this));
		
		downButton.setOnClickListener(new DownClickListener(this));
		
	}
	
	private void notifyValueChanged(int oldValue, int newValue) {
		for(ValueChangeListener vcl : this.valueListeners) {
			vcl.onValueChanged(oldValue, newValue, this.fromUser);
		}
	}
	
	public void increment() {
		this.setValue(this.value + this.step);
	}
	
	public void decrement() {
		this.setValue(this.value - this.step);
	}
}
