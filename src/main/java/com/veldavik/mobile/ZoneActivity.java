package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.RecentZone;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ZoneGroup;
import com.veldavik.mobile.util.ZoneLockout;
import com.veldavik.mobile.util.ZoneObject;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for entering a zone. handles the spinner stuff, the recent list, the text input, and the GPS service. invoking the info
 * button will display a message about the entered zone.
 *
 */
public class ZoneActivity extends BaseActivity implements LocationListener {

    /**
     * Field for entering the zone number
     */
    EditText zoneInput;

    /**
     * Message shown to the user while submitting the entered zone number
     */
    private ProgressDialog verifyDialog;

    /**
     * Layout containing a list of recently used zones
     */
    private LinearLayout recentZonesContainer;

    /**
     * Adapter for populating the available zones spinners
     */
    ZoneSpinnerAdapter spinnerAdapter;

    /**
     * Spinner for selecting a parent zone when the zone is of the parent-child category
     */
    Spinner parentSpinner;

    /**
     * Spinner for selecting a child zone when the zone is of the parent-child category
     */
    Spinner childSpinner;

    /**
     * flag set if the nav mode is next, true for next false for info
     */
    boolean isNextMode = false;

    /**
     * User interaction listener for the spinners
     */
    ZoneSelectionListener selectionListener;

    /**
     * Zone the user has selected to verify
     */
    ZoneObject selectedZone;

    /**
     * Int read from the app preferences
     */
    int configValue;

    /**
     * Type face for labels
     */
    Typeface labelTypeface;

    /**
     * Progress message when loading the spinners data
     */
    private ProgressDialog spinnerDialog;

    /**
     * app configuration
     */
    private AppConfig configPrefs;

    // ///////////////////////////// location code

    /**
     * manager for retrieving a location object
     */
    private LocationManager locationManager;

    /**
     * provided to the location manager when the best provider for finding a location is needed
     */
    private String bestProvider;

    // ///////////////////////////// end location code

    /**
     * Initialize the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The screen setup in initZoneScreen depends on the content view set just before it.
        super.onCreate(savedInstanceState);
        screenType = ScreenType.ZONE_ACTIVITY;
        setContentView(R.layout.activity_zone);
        setupUI(findViewById(R.id.parent));
        initZoneScreen();
    }

    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    /**
     * Called when the back button is pressed. For this activity it simply finishes
     */
    @Override
    public void onNavigateBack()
    {
        finish();
    }

    /**
     * Proceeds to the space entry screen.
     */
    @Override
    public void onNavigateNext()
    {
        startSpaceActivity();
    }

    /**
     * Handles a click on the next button
     * @param view the button, ignored
     */
    public void onNextButtonClick(View view)
    {
        // isNextMode picks the branch in handleVerifyResponse: true moves to the next screen,
        // false shows zone info. It must be set before submitZone, because the worker thread reads
        // it later.
        isNextMode = true;
        if(hasZoneInput())
        {
            submitZone();
        }
        else
        {
            focusZoneInput();
            DialogUtils.showAlert(this, Strings.get(R.string.zw_input_error_title), Strings.get(R.string.zw_input_error_message));
        }
    }

    /**
     * Handles a click on the info button
     * @param view the button, ignored
     */
    public void onInfoButtonClick(View view)
    {
        // Same verification as next, but a successful result only shows the zone description.
        isNextMode = false;
        if(hasZoneInput())
        {
            submitZone();
        }
        else
        {
            focusZoneInput();
            DialogUtils.showAlert(this, Strings.get(R.string.zw_input_error_title), Strings.get(R.string.zw_input_error_message));
        }
    }

    /**
     * Calls the service to verify the entered zone
     */
    final void submitZone()
    {
        // The text is sent exactly as typed, with no trimming.
        String zone = zoneInput.getText().toString();
        verifyZone(zone);
    }

    /**
     * Starts a thread to post the verify service and display the verify dialog
     * @param zone the zone number to verify
     */
    private void verifyZone(final String zone)
    {
        // The dialog is shown on the UI thread before the request starts. handleVerifyResponse
        // then runs on this worker thread, not the UI thread.
        verifyDialog.show();
        new Thread(new Runnable()
        {
            public void run()
            {
                ApiResponse r = ApiClient.verifyZone(zone);
                handleVerifyResponse(r);
            }
        }).start();
    }

    /**
     * Expects JSON with an integer "status". On 200 the zone is under "data". A null body or any
     * JSONException ends with a generic error and the dialog dismissed.
     */
    private void handleVerifyResponse(ApiResponse response)
    {
        JSONObject o = response.json;
        if(o != null)
        {
            try
            {
                int status = o.getInt("status");
                if(status == 200)
                {
                    // Dismissed before either branch, so navigation and messages never leave the
                    // spinner up.
                    dismissVerifyDialog();
                    ZoneObject zone = new ZoneObject(o.getJSONObject("data"));
                    SessionManager.setZone(zone);

                    // A newly verified zone always clears any secondary zone left from an earlier
                    // selection.
                    SessionManager.setParentZone((ZoneObject) null);
                    if (isNextMode) {
                    ZoneObject sessionZone = SessionManager.getZone();
                    Logger.log("ZoneActivity", sessionZone.getSummary());
                    Logger.log("ZoneActivity", "zone after setting the zone object: " + sessionZone.getEntries().size());
                    // Only the first lockout is shown, and get(0) assumes a locked-out zone has at
                    // least one. An empty title or description falls back to the default
                    // zw_lockout strings.
                    if (!zone.isLockedOut()) {
                        // Only the exact type "space base" goes to SpaceActivity. Every other
                        // type, including an empty one, goes to LpnActivity.
                        if (zone.getType().equals("space base")) {
                            startSpaceActivity();
                        } else {
                            startLpnActivity();
                        }
                    } else {
                        //show the lockout message
                        DialogUtils.showAlert(this, (zone.getLockouts().get(0).getTitle().equals("")) ? Strings.get(R.string.zw_lockout_title) : zone.getLockouts().get(0).getTitle(), (zone.getLockouts().get(0).getDescription().equals("")) ? Strings.get(R.string.zw_lockout_description) : zone.getLockouts().get(0).getDescription());
                    }
                    }
                    else
                    {
                        // Info mode shows nothing when getZone is null. An empty description
                        // is replaced by the no-information string.
                        if(zone.getZone() != null)
                        {
                            String zone_statement = (zone.getZone().getDescription().equals("")) ? Strings.get(R.string.no_zone_information_available) : zone.getZone().getDescription();
                            DialogUtils.showAlert(this, Strings.get(R.string.zi_title), zone_statement);
                        }
                    }
                }
                else
                {
                    // getString returns the numeric status in string form, e.g. 404 gives "404".
                    String statusResponse = o.getString("status");
                    showErrorForStatus(statusResponse);
                }
            }
            catch (JSONException e)
            {
                dismissVerifyDialog();
                DialogUtils.showErrorDialog(this);
            }
        }
        else
        {
            dismissVerifyDialog();
            DialogUtils.showErrorDialog(this);
        }
    }

    /**
     * Finishes the zone screen so back from the space screen skips it.
     */
    private void startSpaceActivity()
    {
        Intent i = new Intent(this, SpaceActivity.class);

        startActivity(i);
        finish();
    }

    /**
     * Finishes the zone screen so back from LpnActivity skips it.
     */
    private void startLpnActivity()
    {
        Intent i = new Intent(this, LpnActivity.class);

        startActivity(i);
        finish();
    }

    /**
     * Handles displaying of messages for error results from the verification call
     * @param status the status result
     */
    private void showErrorForStatus(final String status)
    {
        // The dismissal is posted to the UI thread. Only "404" gets a message; any other non-200
        // status just closes the dialog.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                dismissVerifyDialog();
            }
        });
        if(status.equals("404"))
        {
            DialogUtils.showAlert(this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        }
    }

    /**
     * Focuses and clears the input field and displays the keyboard
     */
    final void focusZoneInput()
    {
        // Used after an empty submit. It clears the text and raises the keyboard on the field.
        zoneInput.requestFocus();
        zoneInput.setText("");
        zoneInput.setSelection(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(zoneInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Initializes screen by getting views and setting up zone spinner selection listeners
     */
    private void initZoneScreen()
    {
        slidingEnabled = true;
        getSlidingMenu().setTouchModeAbove(1);
        zoneInput = (EditText) findViewById(R.id.zoneTextBox);
        recentZonesContainer = (LinearLayout) findViewById(R.id.recentZonesContainer);
        verifyDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zw_verifying_zone) + "...");

        configValue = AppPrefs.getZoneSetting(this);
        // Either branch assigns configPrefs, so it is non-null for everything below. Missing or
        // malformed config JSON falls back to a default AppConfig.
        try{
            JSONObject configJSON = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
            configPrefs = new AppConfig(configJSON);
        }catch(Exception e){
            e.printStackTrace();
            configPrefs = new AppConfig();
        }

        // Only "regular" and "dropdown_parent_child" change the layout. Any other mode keeps the
        // layout defaults and never starts location.
        if(configPrefs.getZoneInputMode().equals("regular"))
        {
            ((LinearLayout) findViewById(R.id.zoneSpinnersContainer)).setVisibility(View.GONE);
            // In regular mode location starts at once. In dropdown mode it waits for the zone list
            // (see handleSpinnerResponse).
            initLocation();
        }
        else if(configPrefs.getZoneInputMode().equals("dropdown_parent_child"))
        {
            spinnerDialog = DialogUtils.createProgressDialog(this, getString(R.string.zw_get_progress_message) + "...");
            ((LinearLayout) findViewById(R.id.zoneSpinnersContainer)).setVisibility(View.VISIBLE);
            parentSpinner = (Spinner) findViewById(R.id.parentZoneSpinner);
            childSpinner = (Spinner) findViewById(R.id.childZoneSpinner);
            ((LinearLayout) findViewById(R.id.zoneEntryContainer)).setVisibility(View.GONE);
            loadZoneSpinners();

        }

        loadRecentZones();
        // This is the same view as zoneInput, looked up again to set the localized hint.
        EditText inputField = (EditText)findViewById(R.id.zoneTextBox);
        inputField.setHint(Strings.get(R.string.zw_zone_hint_text));

    }

    /**
     * Returns true if the zone input field contains text
     * @return true if there is input
     */
    private boolean hasZoneInput()
    {
        return zoneInput.getText().length() > 0;
    }

    /**
     * Loads the recent zones list and sets a listener on each item to verify that zone
     */
    private void loadRecentZones()
    {
        try
        {
            // Any parse or read failure lands in the catch below, which hides the recent list and
            // shows the help image.
            JSONArray recentZonesArray = new JSONArray(AppPrefs.getRecentZonesJson(this));

            if(recentZonesArray != null)
            {
                if(recentZonesArray.length() > 0)
                {
                    Logger.log("recentZonesArray length = " + recentZonesArray.length());
                    for(int i = 0; i < recentZonesArray.length(); i++)
                    {
                        // At most the first three entries are examined. Skipped entries still
                        // count toward the three: if entry 1 fails the filter, only entries 0 and
                        // 2 are shown.
                        if(i == 3){
                            break;
                        }
                        JSONObject json = recentZonesArray.getJSONObject(i);
                        // getString renders a JSON null as the text "null", which is why that
                        // literal is rejected alongside the empty string.
                        if(!json.getString("zone_id").equals("") && !json.getString("zonenumber").equals("") && !json.getString("zonenumber").equals("null"))
                        {
                            RecentZone zone = new RecentZone(json.getString("zone_id"), json.getString("zonenumber"), json.getString("zonename"));

                            recentZonesContainer.addView(createRecentZoneRow(zone));

                        }
                    }
                    // Shown whenever the array is non-empty, even if every entry was filtered out
                    // and no row was added.
                    findViewById(R.id.recentZonesView).setVisibility(View.VISIBLE);
                    findViewById(R.id.zoneHelpImage).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.recentZonesView).setVisibility(View.GONE);
                    findViewById(R.id.zoneHelpImage).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            findViewById(R.id.recentZonesView).setVisibility(View.GONE);
            findViewById(R.id.zoneHelpImage).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates a row for the recent list of zones. Creates an onclick listener to verify the zone the user has
     * selected
     * @param zone the recent zone object to build a layout for
     * @return the layout
     */
    private View createRecentZoneRow(final RecentZone zone)
    {
        // Tapping a row fills the field and verifies in next mode, so it advances directly rather
        // than showing info.
        View row = getLayoutInflater().inflate(R.layout.recent_item_row, null);
        TextView label = (TextView) row.findViewById(R.id.recentItemLabel);

        row.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                zoneInput.setText(zone.getNumber());
                isNextMode = true;
                submitZone();
            }
        });

        if(configPrefs != null)
        {
            // The zone name is shown only when the label type is exactly "name". Otherwise the
            // number is shown.
            if(configPrefs.getZoneLabelType().equals("name"))
            {
                label.setText(zone.getName());
            }
            else
            {
                label.setText(zone.getNumber());
            }
        }
        else
        {
            label.setText(zone.getNumber());
        }

        return row;
    }

    public void onFindParkingButtonClick(View view)
    {
        startActivity(new Intent(this, FindParkingActivity.class));
    }

    /**
     * The request and handleSpinnerResponse both run on the worker thread. Only setAdapter is
     * posted to the UI thread.
     */
    private void loadZoneSpinners()
    {
        spinnerDialog.show();

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                ApiResponse r = ApiClient.getZones();
                handleSpinnerResponse(r);
            }
        }).start();
    }

    private void handleSpinnerResponse(ApiResponse response)
    {
        JSONObject o = response.json;
        if(o != null)
        {
            try
            {
                if(o.getInt("status") == 200)
                {
                    dismissSpinnerDialog();
                    JSONArray zoneArray = o.getJSONArray("data");
                    // Each element of "data" is parsed twice, once as a ZoneObject and once as a
                    // ZoneGroup.
                    ZoneObject[] zones = new ZoneObject[zoneArray.length()];
                    ZoneGroup[] groups = new ZoneGroup[zoneArray.length()];
                    for(int i = 0; i < zoneArray.length(); i++)
                    {
                        zones[i] = new ZoneObject((JSONObject) zoneArray.get(i));
                        groups[i] = new ZoneGroup((JSONObject) zoneArray.get(i));
                    }
                    spinnerAdapter = new ZoneSpinnerAdapter(ZoneActivity.this, ZoneActivity.this, R.layout.spinner_row, R.id.spinnerRow, groups);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            parentSpinner.setAdapter(spinnerAdapter);
                        }
                    });

                    // Choosing a parent sets selectedZone, and the hidden zone field that next and
                    // info submit, to that group's first child. A group with no zones leaves both
                    // unchanged.
                    parentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                        {
                            for(ZoneObject child : spinnerAdapter.getItem(pos).getZones())
                            {
                                selectedZone = child;
                                zoneInput.setText(child.getNumber());
                                break;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {

                        }
                    });

                    // Location starts only after spinnerAdapter exists, because selectParentChild
                    // iterates spinnerAdapter.groups.
                    initLocation();
                }
                else
                {
                    String statusResponse = o.getString("status");
                    showNotFound(statusResponse);
                }
            }
            catch (JSONException e)
            {
                dismissSpinnerDialog();
                DialogUtils.showErrorDialog(this);
            }
        }
        else
        {
            dismissSpinnerDialog();
            DialogUtils.showErrorDialog(this);
        }
    }

    private void showNotFound(final String status)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                dismissSpinnerDialog();
            }
        });
        // Only "404" shows a not-found message. Other statuses just dismiss the dialog.
        if(status.equals("404"))
        {
            DialogUtils.showAlert(this, Strings.get(R.string.zw_not_found_title), Strings.get(R.string.zw_not_found_message));
        }
    }

    /**
     * initializes the GPS service
     */
    private void initLocation()
    {
        // Only runs when location is enabled in the config. With enabledOnly false,
        // getBestProvider may return a disabled provider.
        if(configPrefs.isLocationEnabled())
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            bestProvider = locationManager.getBestProvider(criteria, false);

            if(bestProvider != null)
            {
                // Only the last known fix is used, once. A null fix means no nearest-zone lookup.
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if(location != null)
                {
                    onLocationChanged(location);
                }
            }
        }
    }

    // /////////////////////// GPS code

    @Override
    public void onLocationChanged(Location location)
    {

        // Coordinates are copied into finals so the worker thread can use them after this call
        // returns.
        final double lat = location.getLatitude();
        final double lon = location.getLongitude();

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                ApiResponse r = ApiClient.getNearestZone(lat, lon);
                handleLocationResponse(r);
            }
        }).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void handleLocationResponse(final ApiResponse res)
    {
        // All handling is posted to the UI thread. Non-200 statuses and JSON errors are ignored
        // without any message.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                JSONObject o = res.json;

                if(o != null)
                {
                    try
                    {
                        int status = o.getInt("status");
                        if(status == 200)
                        {
                            ZoneObject zone = new ZoneObject(o.getJSONObject("data"));

                            selectParentChild(zone);
                        }
                    }
                    catch (JSONException e)
                    {

                    }
                }
            }
        });
    }

    /**
     * Acts only in dropdown_parent_child mode with parent mode "no_parent". This also keeps it
     * from touching spinnerAdapter, which is null in regular mode.
     */
    private void selectParentChild(ZoneObject zone)
    {
        if(configPrefs.getZoneInputMode().equals("dropdown_parent_child") && configPrefs.getParentMode().equals("no_parent"))
        {
            for(final ZoneGroup group : spinnerAdapter.groups)
            {
                for(final ZoneObject child : group.getZones())
                {
                    if(child.getId() == zone.getId())
                    {
                        selectedZone = child;
                        zoneInput.setText(child.getNumber());
                        parentSpinner.setSelection(spinnerAdapter.getPosition(group));
                        // This break leaves only the inner loop. The outer loop keeps scanning, so
                        // a later group holding the same id overrides the selection.
                        break;
                    }
                }
            }
        }

    }

    // ////////////// end gps

    final void dismissVerifyDialog()
    {
        // The null check covers the time after clearDialogs. Any exception from dismiss is
        // swallowed.
        try
        {
            if(verifyDialog != null && verifyDialog.isShowing())
            {
                verifyDialog.dismiss();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same guard as dismissVerifyDialog, for the spinner loading dialog.
     */
    final void dismissSpinnerDialog()
    {
        try
        {
            if(spinnerDialog != null && spinnerDialog.isShowing())
            {
                spinnerDialog.dismiss();
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void clearDialogs()
    {
        // After this the dismiss helpers do nothing. verifyZone and loadZoneSpinners call show()
        // without a null check, so they must not run afterwards.
        verifyDialog = null;
        spinnerDialog = null;
    }

}
