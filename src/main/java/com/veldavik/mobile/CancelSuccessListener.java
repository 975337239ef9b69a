package com.veldavik.mobile;

/**
 * The parking is cancelled: its countdown stops and the history is fetched again.
 */
class CancelSuccessListener implements Runnable {

	private final ParkerHistoryActivity activity;

	CancelSuccessListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.countDownTimer != null)
			activity.countDownTimer.cancel();
		if (activity.historyProgress != null)
			activity.historyProgress.show();
		new Thread(new FetchHistoryRunnable(activity)).start();
	}
}
