/*
 * A compound view with day, hour and minute spinners for one duration held in whole minutes.
 * setRange turns second bounds into minute units, rounding up, starts the value at the minimum and
 * hides spinners that the increment or maximum make pointless. Each refresh through updateLabels
 * splits the value into days, hours and minutes, then notifies every registered DurationListener
 * with it.
 */
package com.veldavik.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.Logger;

import java.util.ArrayList;

public class DurationPicker extends LinearLayout {
	
	
	
	/**
	 * Current duration in minutes. getValue returns it, and updateLabels splits it for display.
	 */
	int value = 0;
	/**
	 * Maximum in minutes, rounded up from seconds; 0 when no maximum was given.
	 */
	int maxUnits = 0;
	int minUnits = 0;
	private int maxSecondsRemainder = 0;
	int increment = 0;
	public static final int UNIT_STEP = 1;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int MINUTES_PER_DAY = MINUTES_PER_HOUR * 24;
	
	private View dayPicker;
	private TextView dayText;
	private ImageButton dayUpButton;
	private ImageButton dayDownButton;

	private View hourPicker;
	private TextView hourText;
	private ImageButton hourUpButton;
	private ImageButton hourDownButton;

	private View minutePicker;
	private TextView minuteText;
	private ImageButton minuteUpButton;
	private ImageButton minuteDownButton;

	public static final String TAG = "Duration Picker";
	
	// listeners
	private View.OnClickListener minuteUpListener = new MinuteUpClickListener(this);
	private View.OnClickListener minuteDownListener = new MinuteDownClickListener(this);
	private View.OnClickListener hourUpListener = new HourUpClickListener(this);
	private View.OnClickListener hourDownListener = new HourDownClickListener(this);
	private View.OnClickListener dayUpListener = new DayUpClickListener(this);
	private View.OnClickListener dayDownListener = new DayDownClickListener(this);
	
	// listener array to generate events
	private ArrayList<DurationListener> listeners = new ArrayList<DurationListener>();
	
	public DurationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// important, this determines how the child will be located in activity
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		// The layout must be inflated into this first, since the setup methods find the spinner
		// views among these children.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// apply layout to the linear layout
		inflater.inflate(R.layout.duration_picker, this);
		this.setupPickers(context);
		// Shows zeros at start. No listeners are registered yet, so this notification reaches
		// nobody.
		this.updateLabels();
	}
	
	private void setupPickers(Context context) {
		
		// setup all of the pickers
		this.setupDayPicker(context);
		this.setupHourPicker(context);
		this.setupMinutePicker(context);
	}
	
	private void setupMinutePicker(Context context) {
		// get minute picker
		this.minutePicker = this.findViewById(R.id.minutePicker);
		
		// setup minute textview label and get reference to the text
		this.minuteText = (TextView) this.minutePicker.findViewById(R.id.spinner_text);
		// minute textview label
		TextView minuteLabel = (TextView) this.minutePicker.findViewById(R.id.spinner_label);
		// set label to minutes
		minuteLabel.setText(Strings.get(R.string.minutes));
		
		// assign buttons
		this.minuteUpButton = (ImageButton) this.minutePicker.findViewById(R.id.spinner_up_button);
		this.minuteDownButton = (ImageButton) this.minutePicker
				.findViewById(R.id.spinner_down_button);
		// set listeners
		this.minuteDownButton.setOnClickListener(this.minuteDownListener);
		this.minuteUpButton.setOnClickListener(this.minuteUpListener);
	}
	
	private void setupHourPicker(Context context) {
		
		// get hour picker
		this.hourPicker = this.findViewById(R.id.hourPicker);
		
		// setup hour text view and label
		this.hourText = (TextView) this.hourPicker.findViewById(R.id.spinner_text);
		
		// set label to hour
		TextView hourLabel = (TextView) this.hourPicker.findViewById(R.id.spinner_label);
		hourLabel.setText(Strings.get(R.string.duration_hour));
		
		// assign buttons
		this.hourUpButton = (ImageButton) this.hourPicker.findViewById(R.id.spinner_up_button);
		this.hourDownButton = (ImageButton) this.hourPicker.findViewById(R.id.spinner_down_button);
		// set listeners
		this.hourDownButton.setOnClickListener(this.hourDownListener);
		this.hourUpButton.setOnClickListener(this.hourUpListener);
	}
	
	private void setupDayPicker(Context context) {
		// get day picker
		this.dayPicker = this.findViewById(R.id.dayPicker);
		
		// setup day textview label and get reference to the text
		this.dayText = (TextView) this.dayPicker.findViewById(R.id.spinner_text);
		// day textview label
		TextView dayLabel = (TextView) this.dayPicker.findViewById(R.id.spinner_label);
		// set label to day
		dayLabel.setText(Strings.get(R.string.days));
		
		// assign buttons
		this.dayUpButton = (ImageButton) this.dayPicker.findViewById(R.id.spinner_up_button);
		this.dayDownButton = (ImageButton) this.dayPicker.findViewById(R.id.spinner_down_button);
		// set listeners
		this.dayDownButton.setOnClickListener(this.dayDownListener);
		this.dayUpButton.setOnClickListener(this.dayUpListener);
	}
	
	final void updateLabels() {
		int day = this.value / DurationPicker.MINUTES_PER_DAY;
		this.dayText.setText(day + "");
		int hrs = (this.value % DurationPicker.MINUTES_PER_DAY) / DurationPicker.MINUTES_PER_HOUR;
		this.hourText.setText(hrs + "");
		// For example, value 1570 gives 1 day; 1570 % 1440 = 130 gives 2 hours; 130 − 120 = 10
		// minutes.
		int minute = this.value % DurationPicker.MINUTES_PER_DAY - hrs
				* DurationPicker.MINUTES_PER_HOUR;
		this.minuteText.setText(minute + "");
		Logger.log("Calling duration changed - currentDuration = " + value);
		// Every label refresh fires the listeners, so setRange and setDuration each produce one
		// event.
		this.notifyListeners(this.value);
	}
	
	public void setRange(int min, int max, int incremental) {
		// Seconds round up to minutes: setRange(90, 150, 5) gives minUnits 2 and maxUnits 3, and
		// the value starts at 2.
		this.maxSecondsRemainder = max % 60;
		if (max%60!= 0) {
			this.maxUnits = max / 60 +1;
		} else {
			this.maxUnits = max / 60;
		}
		
		if(min%60!=0){
			minUnits = min /60+1;
		} else{
			minUnits = min/60;
		}
		
		value = minUnits;
		
		// if the increment is divisible by the amount of minutes in a day the
		// hour input won't be shown.
		this.increment = incremental;
		
		// The hour spinner hides when the step is a whole number of days. An increment of 0 also
		// counts as a multiple, which hides both the hour and minute spinners.
		if ((this.increment % DurationPicker.MINUTES_PER_DAY) == 0) {
			this.hourPicker.setVisibility(View.GONE);
		} else {
			this.hourPicker.setVisibility(View.VISIBLE);
		}
		// The day spinner hides only when a maximum exists and is under one day (1440 minutes).
		// With no maximum (0), or one of a day or more, it stays visible.
		if ((this.maxUnits > 0 && this.maxUnits < MINUTES_PER_DAY)) {
			this.dayPicker.setVisibility(View.GONE);
		} else {
			this.dayPicker.setVisibility(View.VISIBLE);
		}
		
		if ((this.increment % DurationPicker.MINUTES_PER_HOUR) == 0) {
			this.minutePicker.setVisibility(View.GONE);
		} else {
			this.minutePicker.setVisibility(View.VISIBLE);
		}
		
		// Keeps minUnits no higher than maxUnits; for example, a maximum of 0 with a 120 s minimum
		// leaves minUnits at 0.
		if (maxUnits < minUnits) {
			minUnits = maxUnits;
		}
		this.updateLabels();
	}
	
	public void addListener(DurationListener listener) {
		// A listener added twice is stored and notified twice; removeListener drops one occurrence
		// per call.
		this.listeners.add(listener);
	}
	
	public void removeListener(DurationListener listener) {
		this.listeners.remove(listener);
	}
	
	private void notifyListeners(int currentDuration) {
		for (DurationListener listener : this.listeners) {
			listener.onDurationChanged(currentDuration);
		}
	}
	
	public int getValue() {
		return value;
	}
	
	public void setDuration(int duration) {
		// The minute value is taken as given, with no bounds from setRange, and listeners are
		// notified through updateLabels.
		this.value = duration;
		this.updateLabels();
	}
}
