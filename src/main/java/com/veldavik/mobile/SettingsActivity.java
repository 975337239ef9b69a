/*
 * Settings menu that opens the payment card, profile, FAQ and other screens from its buttons; it
 * keeps no state and has no dialogs. Each handler starts its target without finishing this
 * activity, so this screen stays on the back stack beneath the target.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SettingsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupUI(findViewById(R.id.parent));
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
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {

	}

	public void onPaymentButtonClick(View view) {
		Intent cardScreenIntent = new Intent(this, CardPreviewActivity.class);
		startActivity(cardScreenIntent);
	}

	public void onProfileButtonClick(View view) {
		Intent profileScreenIntent = new Intent(this, ProfileActivity.class);
		startActivity(profileScreenIntent);
	}

	public void onFaqButtonClick(View view) {
		Intent faqScreenIntent = new Intent(this, FAQActivity.class);
		startActivity(faqScreenIntent);
	}
	
	public void onOtherButtonClick(View view) {
		Intent otherScreenIntent = new Intent(this, OtherActivity.class);
		startActivity(otherScreenIntent);
	}

	@Override
	public void clearDialogs() {

	}
	
}
