package com.veldavik.mobile;

import android.widget.Toast;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;

import logreport.LogReportSender;

/**
 * The report's answer, on the UI thread: sent, the screen thanks the user and closes; not sent,
 * the generic error shows and the comments stay for another try.
 */
class ReportSendListener implements LogReportSender.Listener {

	private final SendLogReportActivity activity;

	ReportSendListener(SendLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReportSent() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissSendDialog();
				DialogUtils.showToast(activity, Strings.get(R.string.sm_bug_report_sent), Toast.LENGTH_SHORT);
				activity.finish();
			}
		});
	}

	@Override
	public void onReportFailed() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissSendDialog();
				DialogUtils.showErrorDialog(activity);
			}
		});
	}

	private void dismissSendDialog() {
		if (activity.sendDialog != null && activity.sendDialog.isShowing())
			activity.sendDialog.dismiss();
	}
}
