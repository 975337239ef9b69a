/*
 * Lets the user pick a parking duration, either for a new session or, when the intent carries
 * extendParking, to extend an existing parker entry. setupScreen reads the bounds in seconds from
 * the intent extras, sets up the DurationPicker in minutes and registers pickerListener, built
 * around this activity, on it. onDurationChanged shows min/max toasts and tracks selectedSeconds.
 * The next button checks that value, clamps it to the maximum and stores it in SessionManager,
 * then either submits an async extend request or opens payment.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;

public class DurationActivity extends BaseActivity {
	
	/**
	 * Upper bound in seconds. A value of 0 means no maximum, since every check below excuses
	 * maximumSeconds == 0.
	 */
	private int maximumSeconds = 0;
	/**
	 * Selected duration in seconds. It stays 0 until the minimum_seconds extra or a picker change
	 * sets it, and 0 makes the next button show the no-duration toast.
	 */
	private int selectedSeconds;
	private ParkerSession site;
	private boolean extending = false;
	private ParkerEntry parkerEntry;
	private DurationPicker picker;

	private int minimumSeconds;

	private TextView durationText;
	private TextView convFeeWaiverText;

	DurationListener pickerListener = new PickerChangeListener(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration);
		setupUI(findViewById(R.id.parent));
		setupScreen();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onNavigateNext() {

	}
	
	private void setupScreen() {
		
		// Check to see if we are extending time
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("extendParking")) {
			ArrayList<ParkerEntry> entries = SessionManager.getParkerEntries();
			this.extending = true;
			for (ParkerEntry entry : entries) {
				// Entries are matched by id. If none matches, parkerEntry stays null while
				// extending is true.
				if (entry.getId() == bundle.getInt("parkerentryid")) {
					this.parkerEntry = entry;
					break;
				}
			}
		}
		
		// Header
		TextView headerView = (TextView) findViewById(R.id.viewHeader);
		TextView descriptionView = (TextView) findViewById(R.id.durationDescriptionTextView);
		if (this.extending) {
			headerView.setText(Strings.get(R.string.dpa_extend_title));
			descriptionView.setText(Strings.get(R.string.dpa_extend_info));
		} else {
			headerView.setText(Strings.get(R.string.dpa_duration_title));
			descriptionView.setText(Strings.get(R.string.dw_duration_label));
		}
		
		// Initialize values
		this.durationText = (TextView) findViewById(R.id.durationText);
		this.convFeeWaiverText = (TextView) findViewById(R.id.convFeeWaiverText);
		picker = (DurationPicker) findViewById(R.id.duration_picker);
		// Picker step in minutes, 5 when no incremental_minutes extra is given.
		int incremental = 5;
		this.minimumSeconds = 0;
		// Set Time Sections
		if (bundle.containsKey("maximum_seconds")) {
			maximumSeconds = bundle.getInt("maximum_seconds");
		}
		if (bundle.containsKey("incremental_minutes")) {
			incremental = bundle.getInt("incremental_minutes");
		}
		if (bundle.containsKey("minimum_seconds")) {
			this.minimumSeconds = bundle.getInt("minimum_seconds");
			selectedSeconds = minimumSeconds;
		}
		// setRange notifies listeners, but pickerListener is added after it, so the initial text
		// is set explicitly below rather than through onDurationChanged.
		picker.setRange(minimumSeconds, maximumSeconds, incremental);
		picker.addListener(pickerListener);
		
		// Rounds up to whole minutes as the picker does: a 90 s minimum shows as 2 minutes.
		String durationstr = DialogUtils.formatDuration(this, (int) Math.ceil(minimumSeconds / 60.0));
		durationText.setText(durationstr);
		
		boolean fee = false;
		
		if (SessionManager.getParkerSession() != null) {
			site = SessionManager.getParkerSession();
			// The waiver note shows only when the session has positive waiver minutes and the
			// maximum in whole minutes reaches them. A maximum of 7200 s is 120 min, so a 60 min
			// waiver shows; a maximum of 0 never shows it.
			if (site.getConvFeeWaiverMinutes() > 0
					&& maximumSeconds / 60 >= site.getConvFeeWaiverMinutes()) {
				fee = true;
			}
		}
		
		if (fee) {
			
			convFeeWaiverText.setText(Strings.format(R.string.dpa_conv_fee_waive, DialogUtils
					.formatDuration(this, site.getConvFeeWaiverMinutes())));
			convFeeWaiverText.setVisibility(View.VISIBLE);
		} else {
			convFeeWaiverText.setVisibility(View.GONE);
		}
		Button nextbutton = (Button) findViewById(R.id.duration_next_btn);
		nextbutton.setText(Strings.get(R.string.dpa_duration_button));
	}
	
	public void onNextButtonClick(View v) {
		
		// The upper check allows one extra minute when the maximum has leftover seconds, because
		// the picker rounds the maximum up. A maximum of 150 s gives a 3 min picker limit of 180
		// s, which is within 150 + 60 = 210, and it is then clamped to 150 below.
		if (selectedSeconds > 0 && selectedSeconds >= minimumSeconds
				&& ( (selectedSeconds <= maximumSeconds + (maximumSeconds % 60 != 0? 60:0))
				|| maximumSeconds == 0)) {
			if (selectedSeconds >= maximumSeconds && maximumSeconds != 0) {
				selectedSeconds = maximumSeconds;
			}
			SessionManager.setDuration(selectedSeconds);
			SessionManager.setEndTime(null);
			if (this.extending) {
				// When extending, the duration is submitted asynchronously for the matched parker
				// entry instead of opening payment.
				DurationRequest duration = new DurationRequest(this, this);
				duration.setAsync(true);
				duration.submit(selectedSeconds, parkerEntry);
				
			} else {
				
				this.goToPayment();
			}
		} else {
			
			if (selectedSeconds == 0) {
				DialogUtils.showToast(this, Strings.get(R.string.dpa_no_duration_set),
						Toast.LENGTH_SHORT);
				
			} else {
				
				DialogUtils.showToast(this, Strings.get(R.string.dpa_duration_error),
						Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void goToPayment() {
		startActivity(new Intent(this, PaymentMethodActivity.class));
		this.finish();
	}
	
	private int getPickerValue() {
		return picker.getValue();
	}
	
	protected void onDurationChanged(int currentDuration) {
		Logger.log("durationchanged: " + currentDuration);
		String zoneName;
		
		if (this.extending) {
			Logger.log("extend parking");
			zoneName = parkerEntry.getLabel();
		} else {
			Logger.log("start parking");
			zoneName = SessionManager.getParkerSession().getDisplayName() + "";
		}
		
		int currentMinutes = this.getPickerValue();
		
		// Integer division floors the minimum here. With 90 s the limit is 1 minute while the
		// picker starts at 2, so this branch and its toast fire only when the picker is at or
		// below the floored minutes.
		if (currentMinutes <= minimumSeconds / 60) {
			Logger.log("currentDuration <= minTime / 60 : " + currentMinutes);
			selectedSeconds = minimumSeconds;
			
			if (minimumSeconds != 0) {
				showToast(String.format(Strings.get(R.string.dpa_min_time_error), zoneName,
						DialogUtils.formatDuration(this, (int) Math.ceil(minimumSeconds / 60.0))));
			}
		} else if (currentMinutes >= maximumSeconds / 60 && maximumSeconds != 0) {
			Logger.log("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentMinutes);
			
			// For a maximum with leftover seconds, the toast shows one minute more. For 150 s, 150
			// / 60 = 2 by integer division (so Math.ceil changes nothing), plus 1 gives 3 minutes,
			// the picker's rounded-up limit.
			if (maximumSeconds % 60 != 0 && currentMinutes <= maximumSeconds / 60 + 1) {
				Logger.log("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : "
						+ currentMinutes + " Maxtime" + maximumSeconds);
				selectedSeconds = maximumSeconds;
				showToast(String.format(Strings.get(R.string.dpa_max_time_error), zoneName,
						DialogUtils.formatDuration(this, (int) Math.ceil(maximumSeconds / 60) + 1)));
			} else {
				Logger.log("else : " + currentMinutes);
				selectedSeconds = maximumSeconds;
				showToast(String
						.format(Strings.get(R.string.dpa_max_time_error), zoneName,
								DialogUtils.formatDuration(this, (int) Math.ceil(maximumSeconds / 60))));
			}
		} else {
			selectedSeconds = currentMinutes * 60;
			
		}
		// Whatever the branches assigned, selectedSeconds ends as picker minutes times 60, so the
		// clamp to maximumSeconds happens only in onNextButtonClick; the branches otherwise just
		// decide which toast appears.
		selectedSeconds = currentMinutes * 60;
		
		// The text uses the duration passed in by the picker, which is the same minute value as
		// getPickerValue.
		String str = DialogUtils.formatDuration(this, currentDuration);
		durationText.setText(str);
	}
	
	private void showToast(CharSequence message) {
		DialogUtils.showToast(this, message.toString(), Toast.LENGTH_LONG);
	}
	
	@Override
	public void clearDialogs() {
		
	}
	
	public void onBackButtonClick(View v) {
		onNavigateBack();
	}
	
	@Override
	public void onNavigateBack() {
		Logger.log("in navigate back");
		// Used if the user is extending time.
		if (this.extending) {
			Logger.log("in extend");
			Intent i = new Intent(this, DurationShortcutActivity.class);
			i.putExtra("extendParking", true);
			i.putExtra("parkerentryid", parkerEntry.getId());
			this.startActivity(i);
			this.finish();
		}
		// Used if the current session has a space base flow
		else if (SessionManager.getParkerSession().getType().equals("space base")) {
			
			this.startActivity(new Intent(this, DurationShortcutActivity.class));
			this.finish();
		} else {
			
			this.startActivity(new Intent(this, DurationShortcutActivity.class));
			this.finish();
		}
	}
	
	public void goToSpace() {
		Intent i = new Intent(this, SpaceActivity.class);
		this.startActivity(i);
		this.finish();
	}
	
	public void goToLpn() {
		Intent i = new Intent(this, LpnActivity.class);
		this.startActivity(i);
		this.finish();
	}
}
