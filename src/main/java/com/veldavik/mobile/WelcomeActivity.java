package com.veldavik.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.Strings;

/**
 * Activity for the main menu. gives the user the option only to sign up or log in. This activity
 * takes long click for the development engineering list otherwise normal users will never see
 * this
 */
public class WelcomeActivity extends BaseActivity {
	
	/**
	 * Title of the screen
	 */
	PPTextView titleText;

    private View rootView;

    Dialog engineeringMenu;
	
	/**
	 * layout containing the buttons for each engineering zone
	 */
	private LinearLayout menuContainer;

	int engineeringCounter = 0;
	
	/**
	 * Initialize the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	       setupUI(findViewById(R.id.parent));
	        initViews();
	}

	/**
	 * The engineering menu is built once here and reused on every long press.
	 */
	private void initViews() {
		titleText = (PPTextView) findViewById(R.id.welcomeTitle);
		titleText.setText(Strings.get("ws_welcome_message2"));

		engineeringMenu = new Dialog(this);
		engineeringMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		engineeringMenu.setContentView(R.layout.popup_engineering_menu);
		// Not cancelable, so back and outside taps leave it open. A zone button's onClick is the
		// only place it is dismissed.
		engineeringMenu.setCancelable(false);
		
		menuContainer = (LinearLayout) engineeringMenu.findViewById(R.id.engineeringMenuContainer);
		
		// Rows are added in this order with zone ids 1, 2 and 3.
		menuContainer.addView(createZoneButton(getString(R.string.production), 1));
		menuContainer.addView(createZoneButton(getString(R.string.staging), 2));
		menuContainer.addView(createZoneButton(getString(R.string.development), 3));
		rootView = findViewById(R.id.parent);
		// Returning true consumes the long press, so no ordinary click follows it on the root
		// view.
		rootView.setLongClickable(true);
		rootView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showEngineeringMenu();
				return true;
			}
		});

	}

    final void showEngineeringMenu() {

            engineeringMenu.show();
    }

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Called when the back button is pressed. For this activity, it finishes the activity.
	 */
	@Override
	public void onNavigateBack() {
        finish();
	}
	
	@Override
	public void onNavigateNext() {
	}
	
	@Override
	public void clearDialogs() {
		
	}

    /**
     * called when the sign up button is clicked
     * @param v the button clicked
     */
    public void onSignUpButtonClick(View v)
    {
        // Both sign up and log in are gated on terms acceptance. The dialog carries which screen
        // to open afterwards.
        if(!AppPrefs.hasAcceptedTerms(this))
        {
            showTermsDialog(true);
        }
        else
        {
            openLogin(true);
        }
    }
	
	/**
	 * called when the log in button is clicked
	 * @param v the button clicked
	 */
	public void onLogInButtonClick(View v)
	{
        if(!AppPrefs.hasAcceptedTerms(this))
        {
            showTermsDialog(false);
        }
        else
        {
            openLogin(false);
        }
	}

    /**
     * shows the terms of service and privacy policy dialog. the user can optionally decline here to prevent actually going into the
     * log in or sign up screens
     * @param isSignUp true to open sign up after accepting, false to open log in
     */
    private void showTermsDialog(boolean isSignUp)
    {
        // The decline message is a format string filled with the company_name string. The accept
        // listener remembers isSignUp.
        ConfirmDialog dialog = new ConfirmDialog(this, 0, Strings.get(R.string.ws_terms), String.format(Strings.get(R.string.ta_decline_alert), Strings.get(R.string.company_name)), new termsAcceptListener(isSignUp), new termsDeclineListener());
        dialog.setPositiveText(Strings.get(R.string.tw_accept_title));
        dialog.setNegativeText(Strings.get(R.string.tw_decline_title));
        dialog.show();
    }

    /**
     * handles a click on the terms of service button
     * @param v the button clicked
     */
    public void onTermsButtonClick(View v)
    {
        // If no installed app handles ACTION_VIEW for this URI, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms")));
    }

    /**
     * handles a click on the privacy policy button
     * @param v the button clicked
     */
    public void onPrivacyButtonClick(View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")));
    }
	
	/**
	 * Creates an engineering zone button
	 * @param title the button label
	 * @param zoneId the engineering zone number
	 * @return the row containing the button
	 */
	private View createZoneButton(String title, int zoneId)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the row root's layout params are ignored until addView gives it the
		// container's defaults.
		View zoneButtonRow = inflater.inflate(R.layout.recent_zone_item, null);

		Button zoneButton = (Button) zoneButtonRow.findViewById(R.id.recentZoneItemButton);
		zoneButton.setOnClickListener(new ZoneButtonListener(zoneId, title));
		zoneButton.setText(title);
		
		return zoneButtonRow;
	}

    /**
     * listener for the terms dialog accept button
     */
    private class termsAcceptListener implements ConfirmAcceptListener
    {
        boolean isSignUp;
        public termsAcceptListener(boolean isSignUp)
        {
            super();
            this.isSignUp = isSignUp;
        }

        @Override
        public void onAccept()
        {
            openLogin(isSignUp);
        }
    }

    /**
     * listener for the terms dialog decline button
     */
    private class termsDeclineListener implements ConfirmDeclineListener
    {
        @Override
        public void onDecline()
        {

        }
    }


    /**
     * Finishes this activity, so back from the login screen does not return here.
     */
    final void openLogin(boolean isSignUp)
    {
        Intent i = new Intent(this, LoginMethodActivity.class);
        Bundle b = new Bundle();
        // The choice travels as the boolean extra "isSignUp".
        b.putBoolean("isSignUp", isSignUp);
        i.putExtras(b);
        startActivity(i);
        finish();
    }
	
	/**
	 * Onclick listener for an engineering zone button
	 */
	private class ZoneButtonListener implements View.OnClickListener
	{
		int zoneId;
		String title;

		public ZoneButtonListener(int zoneId, String title)
		{
			this.zoneId = zoneId;
			this.title = title;
		}

		@Override
		public void onClick(View v)
		{
			engineeringMenu.dismiss();
		}
	}

}
