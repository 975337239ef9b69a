package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.util.ParkingDataSync;

/**
 * Starts the older app's services and the system screens they need.
 */
public class ServiceLauncher {

	/**
	 * Starts a service; keepRunning keeps it running after its first result (GPSService).
	 */
	public static void launch(Class<?> service, Context context, Activity activity, boolean keepRunning) {
		Intent intent = new Intent(context, service);
		intent.putExtra("keepRunning", keepRunning);
		activity.startService(intent);
	}

	/**
	 * Opens the system's location settings, where the user can turn location on.
	 */
	public static void enableGps(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Signs the user out on this device and starts the app again (LogoutActivity).
	 */
	public static void logout(Context context, Activity activity) {
		activity.startActivity(new Intent(context, LogoutActivity.class));
	}

	/**
	 * Starts GPSService for one location fix.
	 */
	public static void launch(Activity activity) {
		launch(GPSService.class, activity, activity, false);
	}

	/**
	 * Reloads the signed-in parker's account (ids and email address) in the background.
	 */
	public static void loadParkerData(final Context context, Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = ApiClient.getParkerStatus();
				if (response.json != null && response.json.optInt("status") == 200)
					ParkingDataSync.syncUser(context, response.json.optJSONObject("data"));
			}
		}).start();
	}
}
