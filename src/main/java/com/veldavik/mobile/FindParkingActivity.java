/*
 * Shows a map of nearby parking spaces centred on the stored coordinates, and starts the GPS
 * service first when no coordinates are stored. onCreate reads the coordinates and
 * checkLocationAndInit builds serverConfig from the stored operator settings, then sets up the
 * map. A valid config gets a camera listener and a zone fetch; any other config gets clustering
 * plus a loading dialog and a zone-loading thread. Worker threads return responses through
 * handleResult, which moves them onto the UI thread. Zone JSON is drawn either as labelled space
 * markers (addSpaceMarkers) or as three heat overlays (addHeatMaps), and both clear the map first.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.maps.PMapFragment;
import com.veldavik.mobile.maps.PMapListener;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.ParkingSpace;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity used for displaying the Google Map Fragment with nearby parking zones and spaces,
 * either as labelled space markers or as heat maps of free, expiring and occupied spaces.
 */

public class FindParkingActivity extends BaseActivity implements GoogleMap.OnMyLocationChangeListener {

	private static final int FREE_COLOR = Color.GREEN;
	private static final int OCCUPIED_COLOR = Color.RED;
	/**
	 * Packed ARGB colour whose alpha byte is 0xFF, so it is opaque. It is split into components
	 * for EXPIRING_RGBA and is the only colour of the expiring heat gradient.
	 */
	private static final int EXPIRING_COLOR = 0xFFFFDF00;
	private static final int MIN_ZOOM = 18;
	/**
	 * Seconds-style cut-off on time remaining for non-free spaces. For example, 1200 is above 900
	 * and is drawn as occupied, 600 is drawn as expiring, and 0 falls through to the status check.
	 */
	private static final int OCCUPIED_THRESHOLD = 900; 
	
	/**
	 * Camera zoom for the initial view, and also the radius passed to each heatmap provider.
	 */
	private static final int MAP_ZOOM = 15;

    private static final int TEXT_COLOR = Color.BLACK;
	
	/**
	 * Used as the single start point of each heat gradient, not as a stroke width.
	 */
	private static final float LINE_WIDTH = .1f;
	private static final double HEAT_OPACITY = .9;
	/**
	 * Component order is alpha, red, green, blue, matching the argument order of Canvas.drawARGB
	 * in createLabelMarker.
	 */
	private static final int[]
	 FREE_RGBA = new int[]{0x00FF,0x0066,0x00E1,0x0000};
	
	private static final int[]
	 EXPIRING_RGBA = new int[]{Color.alpha(EXPIRING_COLOR),Color.red(EXPIRING_COLOR),Color.green(EXPIRING_COLOR),Color.blue(EXPIRING_COLOR)};
	
	private static final int[]
	OCCUPIED_RGBA = new int[]{0x00FF,0x00FF,0x0000,0x0000};
	
	/**
	 * Background for a non-free space that has no time left and whose status is not 1.
	 */
	private static final int[]
	UNKNOWN_RGBA = new int[]{0x00FF,0x0064,0x0064,0x0064};
	
	/**
	 * Checked by fetchZones to avoid starting a second fetch thread. It is not set anywhere in
	 * this class.
	 */
	boolean requestInFlight;

    HashMap<String, ZoneMarker> spacesByKey = new HashMap<String, ZoneMarker>();
    HashMap<Integer, ZoneMarker> markersById;

    Handler handler = new Handler();
    private String latitude;
    private String longitude;

    float currentZoom;
    float previousZoom;
    LatLng lastCameraTarget;

    AppConfig serverConfig;
	
	ProgressDialog loadingDialog;
	GoogleMap map;

    /**
     * The same listener instance is handed to clusterManager in setupMap.
     */
    ClusterManager.OnClusterItemClickListener<ZoneMarker> markerListener = new MarkerClickListener(this);
 	ClusterManager<ZoneMarker> clusterManager;
    private com.google.android.gms.maps.model.TileOverlay freeHeatOverlay;
    private com.google.android.gms.maps.model.TileOverlay expiringHeatOverlay;
    private com.google.android.gms.maps.model.TileOverlay occupiedHeatOverlay;
    /**
     * Installed on the map only when serverConfig is valid; otherwise clusterManager takes the
     * camera events.
     */
    private GoogleMap.OnCameraChangeListener cameraListener = new CameraChangeListener(this);

    Runnable refreshTask = new RefreshTask(this);

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_parking);
        latitude = AppPrefs.getLatitude(this);
        longitude = AppPrefs.getLongitude(this);

		// A single missing coordinate is enough to set the location-requested flag and launch the
		// GPS service.
		if(latitude == null || longitude == null){
            AppPrefs.setLocationRequested(this, true);
			ServiceLauncher.launch(GPSService.class, this, this, true);
		}
		// Runs right away with the coordinates read above; it does not wait for the GPS service to
		// report.
		checkLocationAndInit();

    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.log("findparking activity destroyed");
		
	}
	
	@Override
	public void onNavigateBack() {
		this.finish();
	}

	@Override
	public void onNavigateNext() {
		
	}


    private void checkLocationAndInit() {
        // The no-location dialog appears only when both coordinates are null.
        if(latitude == null && longitude == null){
            //empty preferences, have user set location
            DialogUtils.showDialog(this,
                    Strings.get(R.string.no_gps_title),
                    Strings.get(R.string.no_location_error_message),
                    false,
                    new NoGpsListener(this));
        }else{
            // Must run before the isValid check below, because it is the step that assigns
            // serverConfig.
            initServerConfigAndMap();
            getSlidingMenu().setTouchModeAbove(0);

            // The stored latitude and longitude are passed as fetchZones' two string arguments.
            if(serverConfig.isValid()){
                fetchZones(latitude, longitude);
            }else{
                showLoadingAndFetch();
            }

        }
    }

    private void initServerConfigAndMap() {
        //Pull out our JSON Object that holds the configuration
        try {
            // Any failure, including a parse error in the stored settings, falls through to a
            // default AppConfig, so serverConfig is non-null after this method.
            JSONObject configJson = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
            serverConfig = new AppConfig(configJson);
        } catch (Exception e) {
            e.printStackTrace();
            serverConfig = new AppConfig();
        }

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Without Play Services the map view is hidden and an error dialog is shown. In that case
        // map is never assigned and loadingDialog stays unset.
        if(status != ConnectionResult.SUCCESS){
            findViewById(R.id.mapView).setVisibility(View.GONE);
            GooglePlayServicesUtil.getErrorDialog(status,this,0, new PlayServicesDialogListener(this)).show();
        }else{
            findViewById(R.id.mapView).setVisibility(View.VISIBLE);

            map = ((PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();

            setupMap();

            // The dialog is created and shown here; showLoadingAndFetch shows it again and
            // dismissLoadingDialog closes it.
            loadingDialog = DialogUtils.showProgressDialog(this, Strings.get(R.string.fp_loading_zones));

        }
    }
    /**
     * Any exception from isShowing or dismiss is caught and ignored, so callers may invoke this
     * whatever state the dialog is in.
     */
    final void dismissLoadingDialog(){
		try{
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		}catch(Exception e){
			
		}
	}
    /**
	 * Centers the map on the stored location and sets up the map listeners,
	 * either the camera listener or the clustering of parking spaces.
	 */
	private void setupMap() {
		Logger.log("init map called");
		// Both stored strings must parse as decimals here, or Double.parseDouble throws
		// NumberFormatException.
		double lat = Double.parseDouble(latitude);
		double longt = Double.parseDouble(longitude);
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,longt), MAP_ZOOM);
		map.moveCamera(cu);
		map.setOnMyLocationChangeListener(new PMapListener(this));
		map.setMyLocationEnabled(true);
		// Exactly one of two camera-listener setups is installed, chosen by the config's validity.
		if(serverConfig.isValid()){	
        	map.setOnCameraChangeListener(cameraListener);
		}else{
            //Need to initialize clustering library map only if we are to utilize it for
            //displaying parking spaces to the user.
            clusterManager = new ClusterRenderer(this, this, map);
            clusterManager.setOnClusterClickListener(new ClusterClickListener(this, this, map, clusterManager));
            clusterManager.setOnClusterItemClickListener(markerListener);
            // The casts choose which listener the same clusterManager instance is set as.
            map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) clusterManager);
            map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
            map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterManager);
        }
	}

	@Override
	public void clearDialogs(){
		// Only drops the reference and does not dismiss the dialog. Later calls then find it null
		// and skip it.
		loadingDialog = null;
	}


	@Override
	public void onMyLocationChange(Location location) {
		
	}

	/**
	 * Shows the loading dialog and loads the zones on a new thread.
	 */
	final void showLoadingAndFetch(){
		// loadingDialog is set by initServerConfigAndMap only when Play Services is available, so it
		// may be null here.
		if(loadingDialog != null){
			loadingDialog.show();
		}
		// Starts a new thread on every call with no in-flight guard, unlike fetchZones.
		Thread call = new Thread(new LoadZonesRunnable(this));
		call.start();
	}

	/**
	 * Fetches the zones on a new thread if a request is not already in flight.
	 */
	private void fetchZones(String zoneId, String spaceNumber) {
		// When a request is already flagged in flight, the call does nothing and no queued retry
		// is made.
		if(!requestInFlight) {
			Thread call = new Thread(new FetchZonesRunnable(this, zoneId, spaceNumber));
			call.start();
			
		}

	}
	
	/**
	 * The return method in the list of resulting activities following from a call to an API
	 * Launches a UI thread event that is going to handle the Final task for the response.
	 * @param resp
	 */
	protected void handleResult(ApiResponse resp){
		final ApiResponse r = resp;
		// runOnUiThread runs the runnable at once if called on the UI thread, and otherwise posts
		// it there, so map and dialog updates happen on the UI thread.
		runOnUiThread(new ApiResultRunnable(this, r));    
	}
	
	/**
	 * Adds Markers for each parking space.
	 * @param zonesArr
	 */
	void addSpaceMarkers(JSONArray zonesArr){
        // Removes every marker and overlay first, so repeated calls replace the drawing instead of
        // stacking it.
        map.clear();
		for(int i = 0; i < zonesArr.length(); i++){
			try{
				JSONObject zoneObj = zonesArr.getJSONObject(i);
				ParkerSession zoneData = new ParkerSession(zoneObj); 
				Logger.log("adding zone id = " + zoneData.getId());
				
				JSONArray spaces = zoneData.getSpaces();
				if(spaces != null){
					for(int j=0;j<spaces.length();j++){
						ParkingSpace space = new ParkingSpace(spaces.optJSONObject(j));
						// Spaces missing either coordinate are skipped without a marker.
						if(space != null && space.getLatitude() != null && space.getLongitude() != null){
							int[] rgba;
							//status 0 is a free space, 1 an occupied one
							if(space.getStatus() == 0){
								rgba = FREE_RGBA;
								
							} else {
								// Time remaining is checked before the status. For example, a
								// space with status 1 and 0 left is drawn occupied, while status 2
								// and 0 left is drawn unknown.
								if(space.getTimeRemaining() > OCCUPIED_THRESHOLD){
									rgba = OCCUPIED_RGBA;
								}else if (space.getTimeRemaining() > 0){
									rgba = EXPIRING_RGBA;
								}else if(space.getStatus() == 1){
									rgba = OCCUPIED_RGBA;
								}else{
									rgba = UNKNOWN_RGBA;
								}
									
							}
							
							// The marker is labelled with the space number on a background
							// coloured by the classification above.
							map.addMarker(new MarkerOptions()
							.position(new LatLng(space.getLatitude(), space.getLongitude()))
							.icon(createLabelMarker(Integer.toString(space.getNumber()), rgba)));
							Logger.log("space number added to list, zone " + zoneData.getName() + " space number " + space.getNumber());
							
						}
						
					}
				}
			}catch(JSONException e){
				// A JSON error skips only the rest of that zone; the outer loop carries on with
				// the next zone.
				dismissLoadingDialog();
				e.printStackTrace();
				Logger.log("exception = ");
			}
		}
		
		
	}

	
	/**
	 * Makes a map marker from a Label and a background color.
	 * @param label
	 * @param rgba background as alpha, red, green, blue
	 * @return (a marker for a map)
	 */
	public BitmapDescriptor createLabelMarker(String label, int[] rgba){
		Paint textPaint = new Paint();
		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(TEXT_COLOR);
		textPaint.setStyle(Paint.Style.FILL);

		// The cast applies before the multiplication. For example, a measured width of 30.7
		// becomes 30 and then 60 pixels, and a text size of 20 gives a height of 40.
		int width = (int) textPaint.measureText(label) * 2;
		int height = (int) textPaint.getTextSize() * 2;
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// Fills the whole bitmap, using the rgba array in alpha, red, green, blue order.
		canvas.drawARGB(rgba[0], rgba[1], rgba[2], rgba[3]);
		// With CENTER alignment the x value is the horizontal middle of the text. The y value is
		// the baseline, so the glyphs sit above the vertical centre.
		canvas.drawText(label, width/2, height/2, textPaint);
		return BitmapDescriptorFactory.fromBitmap(image);
	}

	
	/**
	 * Sorts valid space coordinates into free, expiring and occupied lists using the same rules as
	 * addSpaceMarkers, then adds one heat overlay for each non-empty list.
	 */
	void addHeatMaps(JSONArray zonesArr){
        map.clear();

        int[] heatColors = {Color.GREEN};
        int[] expiringColors = {EXPIRING_COLOR};
        int[] occupiedColors = {Color.RED};

        // Each gradient has one colour starting at 0.1 of the intensity range.
        float[] startPoints = {LINE_WIDTH};

		Gradient freeGradient = new Gradient(heatColors, startPoints);
        Gradient expiringGradient = new Gradient(expiringColors, startPoints);
        Gradient occupiedGradient = new Gradient(occupiedColors, startPoints);

		
		ArrayList<LatLng> freeCoordinates = new ArrayList<LatLng>();
		ArrayList<LatLng> expiringCoordinates = new ArrayList<LatLng>();
		ArrayList<LatLng> occupiedCoordinates = new ArrayList<LatLng>();

		
		for(int i = 0; i < zonesArr.length(); i++){
			try{
				JSONObject zoneObj = zonesArr.getJSONObject(i);
				ParkerSession zoneData = new ParkerSession(zoneObj); 
				Logger.log("adding zone id = " + zoneData.getId());
				
				JSONArray spaces = zoneData.getSpaces();
				if(spaces != null){
					for(int j=0;j<spaces.length();j++){
						ParkingSpace space = new ParkingSpace(spaces.optJSONObject(j));
						// Unlike addSpaceMarkers, this also rejects NaN coordinates before
						// building a LatLng.
						if(space != null && space.getLatitude() != null && !Double.isNaN(space.getLatitude()) &&
                                space.getLongitude() != null && !Double.isNaN(space.getLongitude())){

							//status 0 is a free space, 1 an occupied one
							if(space.getStatus() == 0){
								freeCoordinates.add(new LatLng(space.getLatitude(), space.getLongitude()));

						} 
							else {
							if(space.getTimeRemaining() > OCCUPIED_THRESHOLD){
								occupiedCoordinates.add(new LatLng(space.getLatitude(), space.getLongitude()));
							}else if (space.getTimeRemaining() > 0){
								expiringCoordinates.add(new LatLng(space.getLatitude(), space.getLongitude()));
							}else if(space.getStatus() == 1){
								occupiedCoordinates.add(new LatLng(space.getLatitude(), space.getLongitude()));
							}
						}
						
					}
				}
				}
			}catch(JSONException e){
				dismissLoadingDialog();
				e.printStackTrace();
				Logger.log("exception = ");
			}
		}
		//Get heat layer provider
		if(occupiedCoordinates.size() > 0){
			addHeatLayer(occupiedCoordinates, occupiedGradient, occupiedHeatOverlay);
		}else{
			Logger.log("No points for the Occupied Heat Map!");
		}
		if(expiringCoordinates.size() > 0){
			addHeatLayer(expiringCoordinates, expiringGradient, expiringHeatOverlay);
		}else{
			Logger.log("No points for the Expiring Heat Map!");
		}
		if(freeCoordinates.size() > 0){
			addHeatLayer(freeCoordinates, freeGradient, freeHeatOverlay);
		}else{
			Logger.log("No points for the Free Heat Map!");
		}
	}
	/**
	 * Builds a heatmap provider with a radius of MAP_ZOOM and an opacity of HEAT_OPACITY, then
	 * adds it to the map as a new tile overlay. The overlay parameter is not read or assigned.
	 */
	private void addHeatLayer(ArrayList<LatLng> coordinates, Gradient gradient,
			com.google.android.gms.maps.model.TileOverlay overlay){
		HeatmapTileProvider provider = new HeatmapTileProvider.Builder()
        .data(coordinates)
		.gradient(gradient)
        .opacity(HEAT_OPACITY)
        .radius(MAP_ZOOM)
        .build();
		map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
	}
}
