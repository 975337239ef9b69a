package com.veldavik.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help activity for the application that launches a variety of actions for the user.  Provides
 * a FAQ button, a bug report button and a call button that directly calls.
 * Uses a stored configuration JSON object that gives the support number (for calling)
 * and whether the user can Fix their session or contest a ticket from the app (from the help activity).
 */
public class HelpActivity extends BaseActivity {

	private LinearLayout disputeTicketView;
    private LinearLayout fixSessionView;
    private TextView versionLabel;
    private FrameLayout swipeOverlay;
    private AppConfig serverConfig;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
        setupUI(findViewById(R.id.parent));

		setupViews();
	}

    @Override
    public void onNavigateNext() {

    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/* (non-Javadoc)
	 * @see com.veldavik.mobile.BaseActivity#onNavigateBack()
	 */
	@Override
	public void onNavigateBack() {
		this.finish();
	}

	/**
	 * Gets data from widgets and sets up the data for display to the user before its presented.
	 */
	
	public void setupViews(){
		//For the slide menu
		slidingEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);
        swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);

		versionLabel = (TextView) findViewById(R.id.app_version_label);
        fixSessionView = (LinearLayout) findViewById(R.id.fixSessionView);
        disputeTicketView = (LinearLayout) findViewById(R.id.disputeTicketView);


        //Pull out our JSON Object that holds the configuration
        JSONObject configJson;
        // A parse failure leaves serverConfig null, which showOptionalSections and
        // onCallButtonClick both tolerate.
        try {
            configJson = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
            serverConfig = new AppConfig(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
            serverConfig = null;
        }

        //Pull out current version of app
        String appVersion = "";
        PackageManager manager = this.getPackageManager();
        PackageInfo packageInfo = null;
		// If the lookup fails, appVersion stays empty and the label gains only a trailing space.
		try {
			packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Environment 1 shows the plain version, 2 adds "(Staging)" and 3 adds "(Development)".
		// Any other value leaves the label text unchanged.
		if(AppPrefs.getEnvironment(this) == 1) {
			versionLabel.setText(versionLabel.getText() + " " + appVersion);
		} else if(AppPrefs.getEnvironment(this) == 2) {
			versionLabel.setText(versionLabel.getText() + " " + appVersion + " (Staging)");
		} else if (AppPrefs.getEnvironment(this) == 3){
			versionLabel.setText(versionLabel.getText() + " " + appVersion + " (Development)");
		}


        Typeface typeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
        TextView overlayHeader = (TextView) findViewById(R.id.overlay_header);
        overlayHeader.setTypeface(typeface);
        TextView overlayDescription =  (TextView) findViewById(R.id.overlay_description);
        overlayDescription.setTypeface(typeface);

        // Both sections start hidden, so they appear only when the server config turns them on.
        fixSessionView.setVisibility(View.GONE);
        disputeTicketView.setVisibility(View.GONE);

        showOptionalSections();

        Button callAttendantBtn = ((Button) findViewById(R.id.call_attendant_btn));
        callAttendantBtn.setText(Strings.get(R.string.ha_call_us));
        Button faqBtn = (Button) findViewById(R.id.faq_btn);
        faqBtn.setText(Strings.get(R.string.ha_faq));
        Button bugBtn = (Button) findViewById(R.id.bug_button);
        bugBtn.setText(Strings.get(R.string.ha_bug_report));
        Button fixSessionBtn = (Button) findViewById(R.id.fix_Session_btn);
        fixSessionBtn.setText(Strings.get(R.string.ha_fix_session_button));
        Button disputeBtn = (Button) findViewById(R.id.dispute_ticket_btn);
        disputeBtn.setText(Strings.get(R.string.ha_disputes_button));
    }

    private void showOptionalSections() {
        // Catching NullPointerException covers a null serverConfig, which leaves both sections
        // hidden.
        try{
            if(serverConfig.hasFixSession()){
                fixSessionView.setVisibility(View.VISIBLE);
            }
            if(serverConfig.hasDispute()){
                disputeTicketView.setVisibility(View.VISIBLE);
            }

        }catch(NullPointerException e){
            //In case server configuration can't be pulled, no optional sections shown
        }

    }

    /**
     * onClick methods
     */

    public void onFixSessionButtonClick(View v){

        DialogUtils.showIconDialog(this,
                android.R.drawable.ic_menu_help,
                Strings.get(R.string.ha_fix_session_process_title),
                Strings.get(R.string.ha_fix_session_process_message),
                true, new FixSessionConfirmListener(this));
    }

    public void onDisputeTicketButtonClick(View v){

        DialogUtils.showIconDialog(this,
                android.R.drawable.ic_menu_help,
                Strings.get(R.string.ha_dispute_process_title),
                Strings.get(R.string.ha_dispute_process_message),
                true, new DisputeConfirmListener(this));
    }

    /**
	 * Calls the number for customer service
	 * @param v
	 */
	public void onCallButtonClick(View v) {
		// A call is placed only with a config and a non-empty number. ACTION_CALL dials without a
		// confirmation screen and needs the CALL_PHONE permission.
		if(serverConfig != null && !"".equals(serverConfig.getPhoneNumber())) {
            String uri = "tel:" + serverConfig.getPhoneNumber();
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
		}
	}

    public void onFAQButtonClick(View v) {
        Intent i = new Intent(this, FAQActivity.class);
        startActivity(i);
    }

    /**
	 * Starts the bug report activity.
	 * @param v
	 */
	public void onBugClick(View v) {
		Intent i = new Intent(this, SendLogReportActivity.class);
		startActivity(i);
	}

	public void onHelpClick(View v) {
		// bringToFront puts the overlay above its siblings, and it stays visible until
		// onOverlayClicked hides it.
		swipeOverlay.setVisibility(View.VISIBLE);
		swipeOverlay.bringToFront();
	}

	public void onOverlayClicked(View v) {
		swipeOverlay.setVisibility(View.GONE);
	}

	@Override
	public void clearDialogs() {

	}
}
