/*
 * Sends a log report to the app's API endpoint, made of an optional user comment plus device
 * details. sendDialog is shown while LogReportSender works, and reportListener is passed to its
 * send call. A help overlay is shown by onHelpClick and hidden again by tapping it.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import logreport.LogReportSender;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

public class SendLogReportActivity extends BaseActivity {

	TextView commentsView;

	ProgressDialog sendDialog;

	/**
	 * One listener instance is created with the activity and reused for every send.
	 */
	LogReportSender.Listener reportListener = new ReportSendListener(this);

	private FrameLayout overlayLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log_report);
		setupUI(findViewById(R.id.parent));
		initUIComponents();
	}

	private void initUIComponents() {
		slidingEnabled = true;

		// 1: the sliding menu can be opened by swiping anywhere on the screen
		getSlidingMenu().setTouchModeAbove(1);

		commentsView = (TextView) findViewById(R.id.commentsText);

		sendDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.sm_bug_report_sending));
		
		overlayLayout = (FrameLayout) findViewById(R.id.swipe_overlay);
		Typeface myTypeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		((TextView)findViewById(R.id.overlay_header)).setTypeface(myTypeface);
        Button button = (Button)findViewById(R.id.send_report_btn);
        button.setText(Strings.get(R.string.sm_bug_report_submit));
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

	public void onSendReportButtonClick(View view) {
		sendDialog.show();
		// If the package lookup fails, appVersion stays "" and the report is still sent.
		String appVersion = "";
		Context context = MobileApp.getAppContext();
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(MobileApp.getAppContext().getPackageName(), 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The report carries the stored user name, a fixed client name, the user id as a string
		// and the version name, and it targets the same endpoint ApiClient uses.
		LogReportSender report = new LogReportSender(this, AppPrefs.getUserName(this), "mobilepayandroid", String.valueOf(AppPrefs.getUserId(MobileApp.getAppContext())), appVersion);
		report.setServerUrl(ApiClient.getEndpoint());
		
		String info;
		// A non-empty comment comes first: "crash on pay" becomes "crash on pay\n\n Phone Details:
		// \n\n" followed by the device details, while an empty box sends only the device section.
		if(commentsView.length() > 0){
			info = commentsView.getText().toString() + "\n\n Phone Details: \n\n" + DialogUtils.getDeviceDetails();
		}else {
			info = "Phone Details: \n\n" + DialogUtils.getDeviceDetails();
		}
		report.send(reportListener, info);
	}

	public void onHelpClick(View view) {
		overlayLayout.setVisibility(View.VISIBLE);
	}
	
    public void onOverlayClicked(View view)
    {
        // The view passed in is the one tapped, so the overlay hides itself.
        view.setVisibility(View.GONE);

    }

	@Override
	public void clearDialogs() {
		// sendDialog is only dropped here, not dismissed.
		sendDialog = null;
	}

}
