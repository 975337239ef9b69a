/*
 * Settings screen for auto-login, reminders, reminder sound, email receipts and locale. onCreate
 * binds the views and reads locales and reminder visibility from the stored operator settings.
 * loadSettings then starts LoadSettingsTask on a background thread, and onSettingsFetched applies
 * the server values on the UI thread through ApplySettingsTask. Saving starts SaveSettingsTask;
 * onSettingsSaved stores the reminder choice and starts or stops ReminderScheduler only on
 * success. ensureEmailAddress saves at once when an email address is stored and otherwise prompts
 * for one, and onActivityResult handles the REQUEST_EMAIL_CODE result.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.services.ReminderScheduler;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherActivity extends BaseActivity {
	
	
	private ProgressDialog fetchDialog;
	private ProgressDialog saveDialog;
	
	private Spinner localeSpinner;
	ArrayAdapter<String> localeAdapter;

	CheckBox autoLoginCheckBox;
	CheckBox reminderCheckBox;
	CheckBox reminderSoundCheckBox;
	CheckBox emailReceiptCheckBox;
	
	/**
	 * Listener objects are built at construction time, each holding this activity.
	 */
	CompoundButton.OnCheckedChangeListener autoLoginListener = new AutoLoginCheckListener(this);
	CompoundButton.OnCheckedChangeListener reminderListener = new ReminderCheckListener(this);
	CompoundButton.OnCheckedChangeListener reminderSoundListener = new ReminderSoundCheckListener(this);
	CompoundButton.OnCheckedChangeListener emailReceiptListener = new EmailReceiptCheckListener(this);
	
	/**
	 * Passed to NoEmailListener and matched in onActivityResult.
	 */
	public static final int REQUEST_EMAIL_CODE = 456;

	/**
	 * Static, so a list read from config in initViews replaces it for every later instance in the
	 * process. It starts with one entry.
	 */
	public static String[] localeCodes = new String[] { "en_US" };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other);
		setupUI(findViewById(R.id.parent));
		initViews();
		slidingEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);
        // loadSettings uses fetchDialog and the checkboxes, so it must come after initViews.
        loadSettings();             
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onNavigateBack() {
		this.finish();
	}
	
	@Override
	public void onNavigateNext() {
		finish();
	}
	
	/**
	 * With a stored email address this saves settings immediately. Otherwise it shows a confirm
	 * dialog whose listener receives REQUEST_EMAIL_CODE, with its positive button relabelled.
	 */
	final void ensureEmailAddress() {
        // Check that we have an email address for the user
        Boolean hasEmailAddress = AppPrefs.hasEmailAddress(this);
        Logger.log("has emailaddress flag = " + hasEmailAddress.toString());
        if (hasEmailAddress) {
            // Has email address, update the preference
            saveSettings();
        } else {
            //  Doesn't have email address, prompt the user to update now
            ConfirmDialog confirmDialog = new ConfirmDialog(this,
                    android.R.drawable.ic_dialog_alert, Strings.get(R.string.ph_no_email_title),
                    Strings.get(R.string.ph_no_email_message), new NoEmailListener(this, REQUEST_EMAIL_CODE));
            confirmDialog.setPositiveText("update now");
            confirmDialog.setOnDismissListener(new EmailDialogDismissListener(this));
            Logger.log("i don't think oncreate is called here");
            confirmDialog.show();
            Logger.log("after show is called");
        }
    }
	
	private void initViews(){
		autoLoginCheckBox = (CheckBox) findViewById(R.id.loginAutomaticallyCheckBox);
		reminderCheckBox = (CheckBox) findViewById(R.id.enableReminderCheckBox);
		reminderSoundCheckBox = (CheckBox) findViewById(R.id.playremindersoundCheckbox);
		emailReceiptCheckBox = (CheckBox) findViewById(R.id.enableEmailReceiptCheckBox);
		localeSpinner = (Spinner) findViewById(R.id.LocaleSpinner);
		fetchDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.ow_fetching) + "...");
		saveDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.ow_saving) + "...");
		if (AppPrefs.getFacebookSession(this).length() > 0)
			autoLoginCheckBox.setVisibility(View.GONE);
		else
			autoLoginCheckBox.setVisibility(View.VISIBLE);
		

		// Hides the auto-login checkbox whichever branch ran above.
		autoLoginCheckBox.setVisibility(View.GONE);
		
		// Bind locale codes from config
		AppConfig config = null;
    	String settingsJson = null;
        try {
        	settingsJson = AppPrefs.getOperatorSettingsJson(com.veldavik.mobile.MobileApp.getAppContext());
			JSONObject json = new JSONObject(settingsJson);
			config = new AppConfig(json);
		} catch (Exception e) {
        	e.printStackTrace();
        	config = new AppConfig();
        }
		// A locales value such as "en_US,fr_CA" becomes a two-entry localeCodes. A null or empty
		// value keeps the current codes.
		if(config.getLocales()!=null && !"".equals(config.getLocales())) {
			String[] parts = config.getLocales().split(",");
			localeCodes = new String[parts.length];
			for(int i=0; i<parts.length; i++) {
				localeCodes[i] = parts[i];
			}
		}
		if(config.hideReminders()) {
			reminderCheckBox.setVisibility(View.GONE);
			reminderSoundCheckBox.setVisibility(View.GONE);
		}
		// If there is only one locale value, hide the locale spinner
		if(localeCodes.length==1) {
			localeSpinner.setVisibility(View.GONE);
		}
		// The spinner ends hidden for any locale count.
		localeSpinner.setVisibility(View.GONE);
		((CheckBox) findViewById(R.id.loginAutomaticallyCheckBox)).setText(Strings.get(R.string.ow_keep_signed_label));
		((CheckBox) findViewById(R.id.enableReminderCheckBox)).setText(Strings.get(R.string.ow_reminders_label));
		((CheckBox) findViewById(R.id.enableEmailReceiptCheckBox)).setText(Strings.get(R.string.ow_email_label));
	}
	
	private void loadSettings() {
		fetchDialog.show();
		// The checkbox shows the inverse of the stored disable flag.
		autoLoginCheckBox.setChecked(!AppPrefs.isAutoLoginDisabled(this));
		// The adapter and selection are set up before the fetch thread starts.
		setupLocaleSpinner();
	    Thread loadSettingsTask = new Thread(new LoadSettingsTask(this));
	    loadSettingsTask.start();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
    Intent data) {
    	Log.i("Other Activity", "result code = " + resultCode);
    	
    	// Only REQUEST_EMAIL_CODE is handled. With RESULT_OK and an address now stored, the
    	// receipt box is checked and settings are saved. With RESULT_OK but still no address,
    	// ensureEmailAddress prompts again. Any other result code shows an invalid-email toast.
    	switch(requestCode) {
    	case REQUEST_EMAIL_CODE:
    		if (resultCode == RESULT_OK) {
    			if (AppPrefs.hasEmailAddress(this)) {
    				emailReceiptCheckBox.setChecked(true);
    				this.saveSettings();
    			}
    			else {
    				this.ensureEmailAddress();
    			}
    		}
    		else {
        		// Problem saving email address
                DialogUtils.showToast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
            }
    		break;
    	}
    }
	
	/**
	 * On status 200, reads sendreminder and enablereceipt as ints from data and takes the
	 * reminder-sound flag from local preferences rather than the server. All three are applied on
	 * the UI thread; fetchDialog is not dismissed in this method on that path. A missing key
	 * throws JSONException and, like a null body or another status, dismisses fetchDialog and
	 * shows the generic error dialog.
	 */
	void onSettingsFetched(ApiResponse response) {
		JSONObject json = response.json;
		if (json != null) {
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    
                    // Load settings from server
                    JSONObject data = json.getJSONObject("data");
                    int sendReminder = data.getInt("sendreminder");
                    boolean sendreminderSound = AppPrefs.isReminderSoundEnabled(this);
                    int enablereceipt = data.getInt("enablereceipt");
                    this.runOnUiThread(new ApplySettingsTask(
                            this, sendReminder, sendreminderSound, enablereceipt));
                } else {
                	dismissFetchDialog();
                    DialogUtils.showErrorDialog(this);
                }
            } catch (JSONException e) {
                dismissFetchDialog();
                DialogUtils.showErrorDialog(this);
            }
        } else {
            dismissFetchDialog();
            DialogUtils.showErrorDialog(this);
        }
	}
	
	final void saveSettings() {
		saveDialog.show();
		// The auto-login choice is stored locally before the request starts, so it stays stored
		// whatever the server replies.
		AppPrefs.setAutoLogin(this, autoLoginCheckBox.isChecked());
		Thread saveSettingsTask = new Thread(new SaveSettingsTask(this));
		saveSettingsTask.start();
	}
	
	void onSettingsSaved(ApiResponse response) {
		JSONObject json = response.json;
        try {
            if (json != null) {
                int status = json.getInt("status");
                if (status == 200) {
                	// The reminder choice is stored only after the server accepts the save. The
                	// scheduler then follows the stored value.
                	AppPrefs.setSendReminder(this, reminderCheckBox.isChecked());
                	
                	if (AppPrefs.getSendReminder(this)) {
                        ReminderScheduler.start(this);
                    } else {
                        ReminderScheduler.stop(this);
                    }
                	
                    dismissSaveDialog();
                    DialogUtils.showToast(this, Strings.get(R.string.ow_save_success_message),
                    		Toast.LENGTH_SHORT);
                } else {
                	dismissSaveDialog();
                    DialogUtils.showErrorDialog(this);
                }
            } else {
                dismissSaveDialog();
                DialogUtils.showErrorDialog(this);
            }
        } catch (JSONException e) {
        	dismissSaveDialog();
            DialogUtils.showErrorDialog(this);
        }
	}
	
	/**
	 * Tolerates a null dialog, since clearDialogs may have dropped it; exceptions from dismiss are
	 * ignored.
	 */
	private void dismissSaveDialog() {
		try {
    		if (saveDialog != null && saveDialog.isShowing())
    			saveDialog.dismiss();
    	} catch (Exception e) {
    		
    	}
	}
	
	/**
	 * Tolerates a null dialog, since clearDialogs clears these fields.
	 */
	final void dismissFetchDialog() {
		try {
    		if (fetchDialog != null && fetchDialog.isShowing())
    			fetchDialog.dismiss();
    	} catch (Exception e) {
    		
    	}
	}
	
	private void setupLocaleSpinner() {
		localeAdapter = new LocaleAdapter(this, this, R.layout.spinner_row, localeCodes);
        localeSpinner.setAdapter(localeAdapter);	  
        localeSpinner.setOnItemSelectedListener(new LocaleSelectionListener(this));
        // Selects the position the adapter reports for the stored language tag within localeCodes.
        localeSpinner.setSelection(localeAdapter.getPosition(AppPrefs.getLanguageTag(getBaseContext())));
	}
	
	@Override
	public void clearDialogs() {
		fetchDialog = null;
		saveDialog = null;
	}

}
