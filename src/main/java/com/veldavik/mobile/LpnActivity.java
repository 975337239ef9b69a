/*
 * Collects an LPN, and a state code when the operator settings require one, for the zone already
 * held in ParkerSession. populateForm builds the screen from the stored operator settings and the
 * session, fills the state spinner from a built-in list or a server fetch, and lists up to three
 * recent plates. On continue, the LPN and state go into SessionManager and LpnCheckTask runs on a
 * background thread. onLpnCheckResult then either offers the duplicate-session dialog or opens
 * DurationShortcutActivity. clearDialogs may null the progress dialog fields, so each dismissal
 * checks for null first.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.RecentPlate;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LpnActivity extends BaseActivity {

	/**
	 * Taken from SessionManager in populateForm. It supplies the zone name, number and description
	 * and the saved state.
	 */
	ParkerSession session;
	/**
	 * Parsed from the stored operator settings. When they cannot be read or parsed, a default
	 * AppConfig is used instead.
	 */
	AppConfig config;
	private ProgressDialog loadingDialog;
	EditText lpnEditText;
	Spinner stateSpinner;
	private LinearLayout recentLpnContainer;
	private TextView footerText;
	private ProgressDialog fetchStatesDialog;
	ArrayAdapter<String> stateAdapter;
	/**
	 * Codes backing the spinner. It stays null while a server fetch of states is pending, which
	 * makes indexOfState return 0.
	 */
	private List<String> stateCodes;
	
	private TextView zoneInfoTitle;
	private TextView zoneInfoDescription;
	
	Typeface typeface;
	
	 private TextView promptLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		
		screenType = ScreenType.LPN_ACTIVITY;
    	setContentView(R.layout.activity_lpn);    	
    	setupUI(findViewById(R.id.parent));
        // populateForm looks up views from the layout set above, so it must run after
        // setContentView.
        populateForm();
    }

    public void onStart() {
    	super.onStart();    	
    }

    public void onStop() {
    	super.onStop();
    }

    private void populateForm() {
    	String settingsJson = null;
        try {
        	// Any exception from reading or parsing the settings lands in the catch, which keeps
        	// the screen working on default settings.
        	settingsJson = AppPrefs.getOperatorSettingsJson(this);
			JSONObject json = new JSONObject(settingsJson);
			config = new AppConfig(json);
					
        } catch (Exception e) {
        	e.printStackTrace();
        	config = new AppConfig();
        }
    	
    	// Both dialogs are created before setupStateSpinner, which may show fetchStatesDialog at
    	// once.
    	fetchStatesDialog = DialogUtils.createProgressDialog(this, Strings.get("lpnw_fetching_states") + "..."); 
    	loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading) + "...");
        session=SessionManager.getParkerSession();
        
        String labeltext = "";
        
        // With display mode "name" the label shows only the zone name. Otherwise it shows the
        // number with the name in parentheses; for example, number 12 and name Harbour give "12
        // (Harbour)" inside the label format.
        if(config.getZoneDisplayMode().equals("name")){
        	
        	labeltext = String.format(Strings.get(R.string.lpnw_lpn_label_2), session.getName());
    	}
    	else{
    		labeltext = String.format(Strings.get(R.string.lpnw_lpn_label_2), session.getNumber()+" ("+session.getName()+")");
    	}
        
         promptLabel = (TextView) findViewById(R.id.lpnPromptLabel);
         
         promptLabel.setText(labeltext);
        
        ((Button) findViewById(R.id.continueClick)).setText(Strings.get(R.string.continueword));
        
        stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
        // This adapter stays on the spinner only when setupStateSpinner takes the server-fetch
        // path; both built-in lists replace it at once.
        StateSpinnerAdapter stateadapter = new StateSpinnerAdapter(this, this,R.layout.spinner_row);
        stateadapter.setDropDownViewResource(R.layout.spinner_row);
        stateSpinner.setAdapter(stateadapter );
        setupStateSpinner();

        lpnEditText = (EditText) findViewById(R.id.lpnTextBox);
        lpnEditText.requestFocus();
        
        // In the fetch path stateCodes is still null here, so the selection falls back to position
        // 0.
        int stateIndex = indexOfState(SessionManager.getParkerSession().getState());
        
        stateSpinner.setSelection(stateIndex);
        
        
        recentLpnContainer = (LinearLayout) findViewById(R.id.recentLpnContainer);
        
        // Hidden by default; loadRecentLpns shows it again when stored plates exist.
        this.findViewById(R.id.recentLpnLabel).setVisibility(View.GONE);
        
        
        footerText = (TextView) findViewById(R.id.footertext);

        loadRecentLpns();
        
        
        // When no state is required, the spinner is hidden and both isFormValid and
        // onNextButtonClick skip it.
        if (!config.isStateRequired()) 
        	stateSpinner.setVisibility(View.GONE);
        
        
        ((EditText) findViewById(R.id.lpnTextBox)).setHint(Strings.get(R.string.lpnw_lpn_hint_text));
        
        
        
		zoneInfoDescription = (TextView) findViewById(R.id.zoneInfoDescription);
		
		zoneInfoTitle = (TextView) findViewById(R.id.zoneInfoTitle);
	
		zoneInfoDescription.setVisibility(View.GONE);
		zoneInfoTitle.setVisibility(View.GONE);
		
		if(session.getZone() != null)
		{
			// A description counts as present only if it is non-null, not the literal text "null"
			// and not empty. The title and description are shown together or not at all.
			if(session.getZone().getDescription() != null && !session.getZone().getDescription().equals("null") && !session.getZone().getDescription().equals(""))
			{
				zoneInfoDescription.setVisibility(View.VISIBLE);
				zoneInfoTitle.setVisibility(View.VISIBLE);
			}
			
			// The text is set even when both views stay hidden.
			zoneInfoDescription.setText(session.getZone().getDescription());
		}
    }
    
    /**
     * Linear search that returns the first position whose code equals the argument; with codes AK,
     * AL, AR, the code "AL" gives 1. A missing code, a null argument or a null list all give 0, so
     * the first entry ends up selected.
     */
    private int indexOfState(String stateabbreviation){
    	
    	if(stateCodes != null){
    		int i = 0;
    		for(String item : stateCodes){
    			
    			if(item.equals(stateabbreviation)){
    				return i;
    			}
    		i++;
			
		}
    		
    	}
    	
    	return 0;
    }
    

    /**
     * Stores the choices and starts the server check only when isFormValid passes.
     */
    public void onNextButtonClick(View v) {
        // Validate input
        if (isFormValid()) {
            // Store LPN and state in session manager
            String state = null;
            if (config.isStateRequired()) {
                state = stateSpinner.getSelectedItem().toString();
                
                SessionManager.setState(state);
            }
            String lpn = lpnEditText.getText().toString().trim();
            SessionManager.setLpn(lpn);
            // Clears any rate and duration left in SessionManager from an earlier pass before the
            // new check starts.
            SessionManager.setSelectedRate(null);
            SessionManager.setDuration(0);

            submitLpn(lpn, state);

        } else {
        	// The alert covers only an empty LPN. When an LPN is present but no state is selected,
        	// the input is just cleared and refocused.
        	if(lpnEditText.getText().length()==0)
        		DialogUtils.showAlert(this, Strings.get(R.string.lpnw_error_title), Strings.get(R.string.lpnw_error_message));
            this.refocusLpnInput();
        }
    }

    private void submitLpn(String lpn, String state) {
    	// The dialog stays up until onLpnCheckResult dismisses it; the check itself runs off the
    	// UI thread in LpnCheckTask.
    	loadingDialog.show();
        Thread lpnCheckTask = new Thread(new LpnCheckTask(this, lpn, state));
        lpnCheckTask.start();
    }
    
    /**
     * Treats the response as a duplicate only when status is 200 and data.duplicatesession is "1";
     * the user then decides through the option dialog. A null body, another status or a missing
     * key all fall through to openDurationShortcut.
     */
    void onLpnCheckResult(ApiResponse response) {
		JSONObject json = response.json;
		boolean sessionExists = false;
		// Exceptions from dismiss are swallowed, so a dialog that cannot be dismissed does not
		// stop the result handling.
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
		}

		if (json != null) {
			try {
				int status = json.getInt("status");
				if (status == 200) {
					JSONObject data = json.getJSONObject("data");
					String duplicateSession = data.getString("duplicatesession");
					if (duplicateSession.equals("1")) {
						sessionExists = true;
						DialogUtils.showOptionDialog(
								this,
								Strings.get(R.string.spw_duplicate_session),
								Strings.get(R.string.spw_duplicate_session_lpn_message),
								true,
								duplicateContinueAction,
								duplicateCancelAction);
					}
				}
			} catch (JSONException e) {
			}
		}

		if (!sessionExists)
			openDurationShortcut();
	}

    void openDurationShortcut() {
    	Intent screenIntent = new Intent(this, DurationShortcutActivity.class);
    	this.startActivity(screenIntent);
    	// Finishing removes this screen from the back stack, so going back from the duration
    	// screen does not return here.
    	this.finish();
    }
    
    // Duplicate session alert actions
 	private Runnable duplicateContinueAction = new ContinueSessionAction(this);
 	/**
 	 * Both actions are built when the activity is constructed, each holding this activity, and are
 	 * passed to the duplicate-session dialog in onLpnCheckResult.
 	 */
 	private Runnable duplicateCancelAction = new CancelSessionAction(this);

    /**
     * Clears the field, puts focus and the cursor at its start, and makes an implicit request for
     * the soft keyboard.
     */
    final void refocusLpnInput() {
        lpnEditText.requestFocus();
        lpnEditText.setText("");
        lpnEditText.setSelection(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(LpnActivity.this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(lpnEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Chooses the codes by configured country. "CA" uses one built-in list. "US", or any country
     * with no state requirement, uses a second built-in list. Any other country, including a null
     * one, fetches codes from the server when a state is required. The two built-in lists hold the
     * same codes in two groups, in swapped order.
     */
    private void setupStateSpinner() {
    	String country = config.getCountry();
        if ("CA".equals(country)) {
        	String caStateCodes = "AB,BC,MB,NB,NL,NS,NT,NU,ON,PE,QC,SK,AK,AL,AR,AZ,CA,CO,CT,DC,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY";
        	stateCodes =  Arrays.asList(caStateCodes.split(","));
        	stateAdapter = new ArrayAdapter<String>(LpnActivity.this, R.layout.spinner_row, R.id.spinnerRow, stateCodes);
        	stateSpinner.setAdapter(stateAdapter);
        } else {
        	if (!"US".equals(country)) {
                if (config.isStateRequired()) {
                	fetchStatesDialog.show();
                	Thread statesFetchTask = new Thread(new FetchStatesTask(this, country));
                	statesFetchTask.start();
                	// Returns before any adapter is set; stateCodes stays null until
                	// onStatesLoaded fills it.
                	return;
                }
            }
        	String usStateCodes= "AK,AL,AR,AZ,CA,CO,CT,DC,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY,AB,BC,MB,NB,NL,NS,NT,NU,ON,PE,QC,SK";
        	stateCodes =  Arrays.asList(usStateCodes.split(","));
        	stateAdapter = new ArrayAdapter<String>(LpnActivity.this, R.layout.spinner_row, R.id.spinnerRow, stateCodes);
        	stateSpinner.setAdapter(stateAdapter);
        }
	}
    
    /**
     * On status 200, rebuilds stateCodes from data.stateabbreviation in server order and builds a
     * new adapter; the spinner itself is updated through SpinnerRefreshTask. Another status shows
     * the states error alert, while a null body or malformed JSON shows the generic error dialog.
     * Each path dismisses fetchStatesDialog.
     */
    void onStatesLoaded(ApiResponse response) {
    	JSONObject json = response.json;
		if (json != null) {
			try {
				int status = json.getInt("status");
				if (status == 200) {
					
					dismissFetchStatesDialog();
					
					// get states list
					JSONObject data = json.getJSONObject("data");
					JSONArray stateArray =  data.optJSONArray("stateabbreviation");
					
					stateCodes = new ArrayList<String>();
					
					for (int i = 0; i < stateArray.length(); i++) {
						stateCodes.add(stateArray.getString(i));
		        	}
					
					stateAdapter = new ArrayAdapter<String>(LpnActivity.this, R.layout.spinner_row, R.id.spinnerRow, stateCodes);
					// Update spinner in UI thread
					this.runOnUiThread(new SpinnerRefreshTask(this));
				} else {
					dismissFetchStatesDialog();
					DialogUtils.showAlert(this, Strings.get("lpnw_states_error_title"),
							Strings.get("lpnw_states_error_message"));
				}
			} catch (JSONException e) {
				dismissFetchStatesDialog();
				DialogUtils.showErrorDialog(this);
			}
		} else {
			dismissFetchStatesDialog();
			DialogUtils.showErrorDialog(this);
		}
    }
    
    private void dismissFetchStatesDialog() {
    	try {
			if (fetchStatesDialog != null && fetchStatesDialog.isShowing())
				fetchStatesDialog.dismiss();
		} catch (Exception e) {
			
		}
    }
    
    /**
     * Valid when the LPN text is non-empty and, if a state is required, the spinner has a selected
     * item. The length is checked before any trimming.
     */
    private boolean isFormValid() {
        boolean valid = ((lpnEditText.getText().length() > 0)
                && (!config.isStateRequired() || (stateSpinner.getSelectedItem() != null)));
        return valid;
    }
    
    @Override
    public void onNavigateBack() {    	
    	// Back returns to ZoneActivity and finishes this screen.
    	Intent screenIntent = new Intent(this, ZoneActivity.class);
    	startActivity(screenIntent);
    	this.finish();
    }
    
    /**
     * Does nothing; moving forward happens through onNextButtonClick.
     */
    @Override
    public void onNavigateNext() {
    	
    }
    
    public void onBackButtonClick(View view) {
    	onNavigateBack();
    }
    
    /**
     * Reads the stored recent plates as a JSON array and adds a row for each of the first three at
     * most. A non-empty array shows the label and container and hides the footer; an empty one
     * does the reverse. Any exception, such as malformed JSON, only forces the footer visible.
     * Rows are appended without clearing the container first.
     */
    private void loadRecentLpns()
    {
    	try
    	{
    		String str=AppPrefs.getRecentLpns(this);
    		
    		
    		 JSONArray ar = new JSONArray(str);
   		 
   		 if(ar!=null){
   			 
   			 if(ar.length()>0){
   				 
   				
   				this.findViewById(R.id.recentLpnLabel).setVisibility(View.VISIBLE);
				
   				 for (int i = 0; i < ar.length(); i++) {
   					
   					 // Stops after indexes 0, 1 and 2.
   					 if(i==3){
   						 
   						 break;
   					 }
   					 
   					 JSONObject json_data = ar.getJSONObject(i);
				     
					  final RecentPlate recentPlate = new RecentPlate(json_data); ;
					  
					  
					  recentLpnContainer.addView(buildRecentRow(recentPlate));

			     }
   				recentLpnContainer.setVisibility(View.VISIBLE);
   				 footerText.setVisibility(View.GONE);

   			 }
   			 else{

				this.findViewById(R.id.recentLpnLabel).setVisibility(View.GONE);

   				 recentLpnContainer.setVisibility(View.GONE);
   				 footerText.setVisibility(View.VISIBLE);
   			 }
   		 
   	    }
    		
    		
    	}
    	catch(Exception ex)
    	{
    		footerText.setVisibility(View.VISIBLE);
    		ex.printStackTrace();
    		Logger.log("exception in list recentplatelpns");
    	}

    }
    
    /**
     * Inflates one recent_item_row with no parent, shows the plate's LPN in its label, and makes
     * the whole row clickable through RecentItemClickListener.
     */
    private View buildRecentRow(final RecentPlate recentPlate)
    {
    	
    	   LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	   
    	   View vv=mInflater.inflate(R.layout.recent_item_row, null);
    	   
    	   final TextView recentItem=(TextView) vv.findViewById(R.id.recentItemLabel);
    	   vv.setOnClickListener(new RecentItemClickListener(this, recentPlate));
    	  
    	   recentItem.setText(recentPlate.getLpn());
    	   
    	 
    	return vv;
    	

    }
    
    
    /**
     * Drops the references without dismissing the dialogs, which is why the dismiss paths check
     * for null.
     */
    @Override
    public void clearDialogs() {
    	fetchStatesDialog = null;
		loadingDialog = null;
	}

}
