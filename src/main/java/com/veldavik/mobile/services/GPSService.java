/*
 * Background service that keeps the best known coordinates in AppPrefs. On start it writes the
 * last known location at once, then listens to the GPS and network providers; each fix updates
 * that provider's fields and saveCoordinate picks which pair to persist. In one-shot mode the
 * service stops itself 2 seconds after a GPS fix or 50 seconds after starting, whichever comes
 * first. With keepRunning set, any pending stops are cleared and updates continue until the
 * service is stopped, when onDestroy unregisters both listeners.
 */
package com.veldavik.mobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.Logger;

import java.util.List;

/**
 * Service which obtains the device location from the GPS and network
 * providers and stores it in the preferences.
 */
public class GPSService extends Service {

	public static final String logTag = "GPS service";
	LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Only GPS fixes can end a one-shot run early; network fixes never schedule a stop.
	 */
	LocationListener gpsListener = new LocationListener() { 

		@Override
		public void onLocationChanged(Location location) {
			Logger.log(logTag, "received location from gps");

			gpsLongitude = location.getLongitude();
			gpsLatitude = location.getLatitude();
			gpsAccuracy =  location.getAccuracy();
			
			
			saveCoordinate();
			
			// keepRunning is read when the fix arrives, so a later start with keepRunning true
			// stops this delay from being scheduled.
			if (!keepRunning)
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						stopSelf();
					}
				}, 2*1000);
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};
	
	private LocationListener networkListener = new LocationListener() { 

		@Override
		public void onLocationChanged(Location location) {
			Logger.log(logTag, "received location from network");
				
			networkLongitude = location.getLongitude();
			networkLatitude = location.getLatitude();
			networkAccuracy =  location.getAccuracy();
			saveCoordinate();
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}; 

	
	/**
	 * Accuracy is a radius in metres where smaller is better; the large starting value loses to
	 * any real reading in saveCoordinate.
	 */
	float gpsAccuracy = 10000;
	float networkAccuracy = 10000;
	int retryCount = 0;
	/**
	 * Zero in a coordinate field is treated by saveCoordinate as no fix yet, so a real latitude or
	 * longitude of exactly 0 is ignored.
	 */
	double gpsLongitude = 0;
	double gpsLatitude = 0;
	double networkLongitude = 0;
	double networkLatitude = 0;
	boolean keepRunning;
	/**
	 * Created when the service object is built, so it posts to the thread that builds it, normally
	 * the main thread.
	 */
	Handler handler = new Handler();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log(logTag, "-->GPS Service started");
		
		// Reset on each start so a restart with a null intent or no extra falls back to one-shot
		// mode.
		keepRunning = false; 
		
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("keepRunning"))
					keepRunning = bundle.getBoolean("keepRunning");
			}
		}
		
		if (keepRunning)
			initService();
		else 
			initServiceOnce();
		
		// A sticky restart can deliver a null intent, which the null check above maps to one-shot
		// mode.
		return START_STICKY_COMPATIBILITY;
	}

	private void initServiceOnce() {
		Logger.log(logTag, "*initServiceOnce*");
		getLocation();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopSelf();
			}
		}, 50*1000);
		
		Logger.log(logTag, "*exit initServiceOnce");
	}

	private void initService() {
		Logger.log(logTag, "*initService*");
		// Clears stop runnables posted by earlier one-shot starts, which would otherwise end a
		// continuous run.
		handler.removeCallbacksAndMessages(null);
		getLocation();
		Logger.log(logTag, "* exit initService*");
	}

	@Override
	public void onDestroy() {
		Logger.log(logTag, "GPS Service stopped");
		// locationManager is set by getLocation, which every start path calls first.
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
		super.onDestroy();
	}

	final void saveCoordinate() {
		Logger.log(logTag, "**saveCoordinate()**");
		// Chooses which pair to persist: with both providers set the smaller accuracy radius wins,
		// e.g. GPS 12 m against network 40 m keeps the GPS pair; on a tie the network pair is
		// saved.
		if (gpsLongitude != 0 && gpsLatitude != 0
				&& networkLatitude != 0 && networkLongitude != 0) {
			if (gpsAccuracy < networkAccuracy) {
				AppPrefs.setLatitude(this.getApplicationContext(), 
						Double.toString(gpsLatitude));
				AppPrefs.setLongitude(this.getApplicationContext(),  
						Double.toString(gpsLongitude));
			} else {
				AppPrefs.setLatitude(this.getApplicationContext(),  
						Double.toString(networkLatitude));
				AppPrefs.setLongitude(this.getApplicationContext(), 
						Double.toString(networkLongitude));
			}
		} else if (gpsLongitude != 0 && gpsLatitude != 0) {
			AppPrefs.setLatitude(this.getApplicationContext(),  
					Double.toString(gpsLatitude));
			AppPrefs.setLongitude(this.getApplicationContext(),  
					Double.toString(gpsLongitude));

		} else if (networkLatitude != 0 && networkLongitude !=0) {	
			AppPrefs.setLatitude(this.getApplicationContext(),  
					Double.toString(networkLatitude));
			AppPrefs.setLongitude(this.getApplicationContext(),  
					Double.toString(networkLongitude));

		}
		Logger.log(logTag, "lat = " + AppPrefs.getLatitude(this
				.getApplicationContext()));
		Logger.log(logTag, "** exit saveCoordinate()**");
	}

	public void getLocation() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Logger.log(logTag, "**exit getLocation()**");

		// Each provider's enabled state is re-read only if the device lists it.
		List<String> providers = locationManager.getAllProviders();

		if (providers.contains(LocationManager.GPS_PROVIDER))
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (providers.contains(LocationManager.NETWORK_PROVIDER))
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// An empty Criteria places no requirements; the last known fix of the chosen provider is
		// loaded into the GPS fields whichever provider it came from.
		Criteria criteria = new Criteria();
		String bestProvider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(bestProvider);

		// With no last known fix the location is null, the exception is caught, and the fields and
		// preferences keep their values.
		try {
			gpsLatitude = location.getLatitude();
			gpsLongitude = location.getLongitude();

			// Save into prefs
			AppPrefs.setLatitude(this.getApplicationContext(),  
					Double.toString(gpsLatitude));
			AppPrefs.setLongitude(this.getApplicationContext(),  
					Double.toString(gpsLongitude));

		} catch (NullPointerException npe) {

		}

		// A 10 ms minimum interval and 0 m minimum distance ask for updates as often as each
		// provider delivers them.
		if (isGPSEnabled) {
			// gps enabled - use gps services
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 10, 0, gpsListener);
		}

		if (isNetworkEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10, 0, networkListener);
		}

	}

}
