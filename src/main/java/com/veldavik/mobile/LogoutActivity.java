/*
 * Signs the user out by clearing the auto-login flag, the stored PIN and the session token, and by
 * closing any active Facebook session and deleting its token. It then relaunches the app's
 * launcher activity with an "islogout" extra and finishes.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.veldavik.mobile.util.AppPrefs;

public class LogoutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset login app prefs.
		AppPrefs.setAutoLogin(this, false);
		AppPrefs.setPin(this, "");
		AppPrefs.setSessionToken(this, "");
		
		if(Session.getActiveSession() != null)
                {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
        
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
                // NEW_TASK together with CLEAR_TASK removes every existing activity in the task,
                // so the relaunch starts from an empty back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("islogout", true);
		startActivity(intent);
		this.finish();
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
	public void onNavigateBack(){
            this.finish();
	}
	
	@Override
	public void onNavigateNext(){
	}
	
	@Override
	public void clearDialogs() {
	}
}
