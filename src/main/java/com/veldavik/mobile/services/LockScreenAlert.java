/*
 * Shows a full-screen, untitled activity holding a single non-cancelable reminder dialog, which
 * also wakes the screen and appears over the lock screen. The dialog text comes from Strings, and
 * pressing OK finishes the activity.
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.Strings;

public class LockScreenAlert extends Activity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Strings must be initialised with a context before any lookup.
		Strings.init(this);
		// Just create a dialog
		new AlertDialog.Builder(this)
				.setTitle(Strings.get(R.string.reminder_title))
				.setMessage(Strings.get(R.string.notification_expires))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher).show();
	
	}

	@Override
	public void onAttachedToWindow() {
		// Set once the window exists so the activity turns the screen on and shows above the
		// keyguard.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
}
