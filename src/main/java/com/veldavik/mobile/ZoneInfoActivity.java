/*
 * Shows details of the zone currently selected in SessionManager, then sends the user to space
 * entry or plate entry depending on the zone's type. initViews reads the zone once into zoneInfo,
 * which populateViews and onNextButtonClick both use, so it must be loaded first. Both the back
 * action and the back button return to the find-parking screen and finish this one.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;

public class ZoneInfoActivity extends BaseActivity {
	
	private TextView zoneNameView;
	private TextView zoneAddressView;
	private TextView zoneOperatorView;
	private TextView zoneContactView;
	private TextView zoneNumberView;
	private ParkerSession zoneInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_zone_info);
	    setupUI(findViewById(R.id.parent));
	    initViews();
	}
	
	@Override
    public void onStart(){
        super.onStart();
    }
	
	@Override
    public void onStop(){
        super.onStop();
    }
	
	@Override
	public void onNavigateBack() {
		openFindParking();
	}

	@Override
	public void onNavigateNext() {
		
	}
	
	public void onBackButtonClick(View view) {
		openFindParking();
	}
	
	public void openFindParking() {
		final Intent intent = new Intent(this, FindParkingActivity.class);
    	startActivity(intent);
    	finish();
	}

	private void initViews() {
		
		// SessionManager must already hold a selected zone; populateViews calls methods on it
		// straight away and a null zone throws NullPointerException.
		zoneInfo = SessionManager.getSelectedZone();
		
    	zoneNameView = (TextView)findViewById(R.id.zone_name);
    	zoneAddressView = (TextView)findViewById(R.id.zone_address);
    	zoneOperatorView = (TextView)findViewById(R.id.zone_operator);
    	zoneContactView = (TextView)findViewById(R.id.zone_contact);
    	zoneNumberView = (TextView)findViewById(R.id.zone_number);
    	
    	populateViews();
    	
    	Button next = (Button)findViewById(R.id.btnNext);
    	next.setText(Strings.get(R.string.zi_select_zone));
	}
	
	private void populateViews() {
		// Populate data to views
    	zoneNameView.setText(zoneInfo.getName());
    	// Address and city are combined into one label string.
    	zoneAddressView.setText(Strings.format(R.string.zi_address_label, zoneInfo.getAddress(), zoneInfo.getCity()));
    	zoneOperatorView.setText(Strings.format(R.string.zi_operator_label, zoneInfo.getOperator()));
    	// The raw phone number is run through DialogUtils formatting before display.
    	zoneContactView.setText(Strings.format(R.string.zi_phone_number_label, DialogUtils.formatPhoneNumber(zoneInfo.getPhoneNumber())));
    	zoneNumberView.setText(Strings.format(R.string.zi_zone_number_label, zoneInfo.getNumber()));
	}
	
	public void onNextButtonClick(View view) {
		// Space-based zones go to space entry, others to plate entry
    	if (zoneInfo.getType().equals("space base")) {
    		openSpace();
    	} else {
    		openLpn();
    	}
	}
	
	private void openSpace() {
		// Go to space Activity
        final Intent intent = new Intent(this, SpaceActivity.class);
        startActivity(intent);
		// Space entry finishes this screen, while plate entry below leaves it on the back stack.
		finish();
	}
	
	private void openLpn() {
		// Go to LPN screen
        final Intent intent = new Intent(this, LpnActivity.class);
        startActivity(intent);
	}
	
	@Override
	public void clearDialogs() {}
}
