package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show verification code. Phone/email verification code is sent to user's 
 * phone or email during registration. User has to enter the same code on this screen 
 * for successful verification.
 *
 */
public class CodeVerificationActivity extends BaseActivity
{
	/** Progress dialog to show while user code is verified */
	ProgressDialog verifyProgressDialog;
	/** Progress dialog to show while user info is reloaded */
	private ProgressDialog reloadProgressDialog;
	/** Text view to show the verification code label */
	private TextView descriptionLabel;
	/** Edit text for entering user's phone/email verification code */
	EditText codeTextBox;
	/** Input manager to show keypad */
	private InputMethodManager inputMethodManager;
	/** Personalised application configuration */
	AppConfig accountInfo;
	/** Boolean value to identify whether EMAIL verification or PHONE verification is launched */
	Boolean isEmailVerification = false;
	
	/**
	 * Called when the activity is first created. This is where you
	 * should do all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's previous state, if that
	 * state was captured. At the end of this method, the activity enters the Started state, then
	 * immediately the system invokes onStart().
	 *
	 * @param state 		If the activity is being re-initialized after previously being shut down then
	 * 					this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 * 					Otherwise it is null
	 *
	 */
	@Override
    public void onCreate(Bundle state)
    {
        // Create activity
        super.onCreate(state);
        // check if the user has logged in the application
        checkAlreadyLoggedIn();
        // checkAlreadyLoggedIn has already run, before the layout and initViews, so a goNext taken
        // from there runs while codeTextBox and accountInfo are still unset.
        setContentView(R.layout.activity_code_verification);

		// user touches outside of soft keyboard
        setupUI(findViewById(R.id.parent));
        
        // With no extras or no "isEmail" key the flag stays false, which sends closeActivity to
        // the mobile verification screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	if (extras.containsKey("isEmail"))
        	{
        		// get flag to check whether verification is email verification
        		isEmailVerification = extras.getBoolean("isEmail");      
        	}

        }
        // initialises all the views on the screen and personal app configuration
        initViews();
    }
    
    /**
	 * Called when the activity is becoming visible to the user. Followed
	 * by onResume() if the activity invoked by this method is subsequently
	 * brought to the foreground
	 **/
	@Override
	public void onStart()
	{
	    super.onStart();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 **/
	@Override
	public void onStop()
	{
	    super.onStop();
	}	    

    /**
     * Overrides closeActivity of base activity.
     * Returns to the email or mobile verification screen.
     */
    @Override
    public void closeActivity()
    {
    	// clear the verification contact from shared prefs
    	AppPrefs.setVerificationContact(this, null);
    	// The stored contact is cleared first; isEmailVerification only picks which verification
    	// screen to return to.
    	if (isEmailVerification)
    	{
    		// start email verification activity
    		startActivity(new Intent(this, EmailVerificationActivity.class));
    	}
    	else
    	{
    		// start mobile verification activity
    		startActivity(new Intent(this, MobileVerificationActivity.class));
    	}
    	// Finished so the back key does not return to the code screen.
    	finish();
    }
    
    @Override
    public void goNext()
    {
    	// check whether a parker ID is stored in preferences
    	if (AppPrefs.isReturningUser(this))
    	{
    		// A fresh dialog is built because clearDialogs may have nulled the one made in
    		// initViews.
    		createReloadDialog();
    		// get parker status
    		loadParkerStatus();
    	}
    	else
    	{
    		// go to create pin
    		goToCreatePin();
    	}    	
    }    
    
    /**
	 * Go to CreatePinActivity activity
	 */
	private void goToCreatePin()
	{
		// Finished so the back key does not return to the code screen.
		startActivity(new Intent(this, CreatePinActivity.class));
		finish();
	}
	
	/**
	 * Go to LoginActivity activity
	 */
	private void goToLogin()
	{
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}	      

    /**
     * Called when the verify again button is clicked.
     * Go back to the verification method screen.
     * 
     * @param v verification again button view
     */
    public void onTryAgainButtonClick(View v)
    {
    	// go to verification method
    	closeActivity();
    }  

    /**
     * Called when the verify button is clicked. This method will check if the user has
     * entered the code and whether that matches that of the one sent by zend.
     * 
     * @param v button verify view
     */
    public void onVerifyButtonClick(View v)
    {
    	// validate and submit the code for verification
    	submitCode();
    }

    /**
     * Initialize the required views and objects
     */
    private void initViews()
    {
    	// initialise description label that shows the verification code label
        descriptionLabel = (TextView)findViewById(R.id.descriptionLabel);
        // the input manager is necessary to show the keyboard when the user needs to enter his verification code
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Stays empty when no verification method is set or it matches no case, leaving the label
        // blank.
        String description = "";

        // set label text based on verification method
        if (SessionManager.getContactMethod() != null)
        {
        	switch (SessionManager.getContactMethod())
        	{
			case SMS:
		        description = Strings.format(R.string.cvw_text_info, new Object[]{DialogUtils.formatDisplayText(SessionManager.getPhoneNumber())});
				break;
				
			case CALL:
		        description = Strings.format(R.string.cvw_call_info, new Object[]{DialogUtils.formatDisplayText(SessionManager.getPhoneNumber())});
				break;
				
			case EMAIL:
				// The email text replaces a literal EMAIL placeholder directly, unlike the SMS and
				// call texts, which go through Strings.format.
				description = getString(R.string.cvw_email_whats_happening).replace("EMAIL", DialogUtils.formatDisplayText(SessionManager.getEmailAddress()));
				break;
				
			default:
				break;
			}
        }        
        
        // set text to the label
        descriptionLabel.setText(description);
        
		// check on code input EditText when text is changed
		codeTextBox = (EditText)findViewById(R.id.codeTextBox);
		// The watcher fires on every edit, including the setText("") calls made elsewhere in this
		// class.
		codeTextBox.addTextChangedListener(codeWatcher);
		
        // setup the progress dialog that will be shown while verifying the code
		verifyProgressDialog = new ProgressDialog(this);
		verifyProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		verifyProgressDialog.setMessage(Strings.get(R.string.cvw_progress_message) + "...");
		verifyProgressDialog.setCancelable(false);
		
        // setup the progress dialog that will be shown while reloading the parker info
		reloadProgressDialog = new ProgressDialog(this);
		reloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		reloadProgressDialog.setMessage(Strings.get(R.string.cvw_reload) + "...");
		reloadProgressDialog.setCancelable(false);
		
		((Button)this.findViewById(R.id.tryAgainButton)).setText(Strings.get(R.string.cvw_try_again));
		((Button)this.findViewById(R.id.verifyButton)).setText(Strings.get(R.string.cvw_verify));
		
		((EditText)this.findViewById(R.id.codeTextBox)).setHint(Strings.get(R.string.cvw_hint_text));		
		// Any failure reading or parsing the stored config leaves a default AppConfig, so
		// accountInfo is non-null once initViews returns.
		try
		{
			// read personalise application configuration from local storage
			JSONObject jsonObject = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			accountInfo = new AppConfig(jsonObject);
		} 
		catch (Exception e)
		{
			e.printStackTrace();	
			accountInfo = new AppConfig();
		}
    }

     /**
     *  Creates the progress dialog to be shown while reloading the parker info
     */
    private void createReloadDialog()
    {
		reloadProgressDialog = new ProgressDialog(this);
		reloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		reloadProgressDialog.setMessage(Strings.get(R.string.cvw_reload) + "...");
		reloadProgressDialog.setCancelable(false);
    }


    /**
     * Called when the user has entered his 3 digit code and touches verify 
     * Starts a thread to send the http request to the server and wait for response
     */
    private void submitCode()
    {
    	// check if user has entered code
    	if (isCodeComplete())
    	{
    		// set the flag that firstload flow has completed successfully as user has entered and submitted code
    		AppPrefs.setFirstLoadComplete(this, true);
    		// start new thread to attempt verification
    		new Thread(new Runnable()
    		{
				// The first-load flag is saved before the server replies, so it stays set even
				// when the code is rejected.
				@Override
				public void run()
				{
					// send the request to the server to verify the code
					ApiResponse response = ApiClient.verifyCode(getCodeDigits().toString());
					// dismiss the progress dialog once the server has replied
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (verifyProgressDialog != null && verifyProgressDialog.isShowing())
							{
								verifyProgressDialog.dismiss();
							}
						}
					});
					// handle the server's response
					if (response != null)
					{
						// Only digits are sent, so "1 2-3" goes as "123".
						handleVerifyResponse(response);
					}
				}}).start();
			// show progress dialog
			verifyProgressDialog.show();
    	}
    	else
    	{
    		// failure handling
    		showVerifyFailure();
    	}
    }
    
    /**
     * Validate the code entered by user, it has to be at least 3 digits
     * 
     * @return true if the code is at least 3 digits
     */
    private boolean isCodeComplete()
    {
    	// Only digits count, so "12-3" becomes "123" and passes while "12a" becomes "12" and
    	// fails. Four or more digits also pass.
    	return getCodeDigits().toString().length() >= 3;
    }

    /**
     * Gets the user entered code and strips out the non digits that the device passes from the keypad
     */
    private CharSequence getCodeDigits()
    {
    	// read user entered code from textbox
    	String input = codeTextBox.getText().toString();
    	// remove all non-digit chars
    	input = input.replaceAll("[^0-9]", "");
    	return input;
    }
    
    /**
     * Only afterTextChanged does work; the other two callbacks are required by the interface.
     */
    TextWatcher codeWatcher = new TextWatcher()
    {
		@Override
		public void afterTextChanged(Editable edit)
		{
			// after text change make sure the input meets the desired format (e.g. 3 digits)
			checkCodeLength();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){}
    };

    /**
     * Focus the code input edit text and have keyboard popup
     */
    final void focusCodeInput()
    {
    	// start focusing the code text box
    	codeTextBox.requestFocus();
    	// Clearing the text fires codeWatcher with no digits, which does nothing.
    	codeTextBox.setText("");
    	codeTextBox.setSelection(0);
    	inputMethodManager.showSoftInput(codeTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Validates the length of user entered code, if valid drops the keyboard.
     */
    final void checkCodeLength()
    {
    	String codeDigits = getCodeDigits().toString();
    	Logger.log("length of input = " + codeDigits.length());
    	// Exactly 3, so the keyboard hides as the third digit lands but not again for a fourth.
    	if (codeDigits.length() == 3)
    	{
    		// hide the keypad if user entered code has 3 digits
    		DialogUtils.hideSoftKeyboard(this);
    	}
    }
    
    /**
     * Handles the verification response from zend.
     * <ul>
     * <li>If verified successful, stores the returned parker details in shared preference</li>
     * <li>If user is not verified, make sure he enters the correct code</li>
     * </ul>
     * 
     * @param response  post code verification server side
     */
    private void handleVerifyResponse(ApiResponse response)
    {
    	// Runs on the worker thread started in submitCode.
    	JSONObject jsonResponse = response.json;
    	
    	if (jsonResponse != null)
		{
			// Keys missing from a 200 response throw JSONException and show the error dialog, but
			// preferences written before the failing read stay written.
			try
			{
				// read status code from server's response
				int status = jsonResponse.getInt("status");
				
				// check whether is it a success response
				if (status == 200)
				{
					// read data object from server's response
	    			JSONObject dataJSONObject = (JSONObject) jsonResponse.opt("data");
	    			// set flag that verification flow has completed successfully
	    			AppPrefs.setFirstLoadComplete(this, true);
	    			
	    			// The verified-parker value is stored whether or not haspin is true.
	    			AppPrefs.setVerifiedParker(this, dataJSONObject.getString("ppverifiedparker"));
					
					// read verified flag from server's response
	    			boolean hasPin = dataJSONObject.getBoolean("haspin");
					// phoneid, parkerid and emailaddress are read only when haspin is true, and
					// all three must be present or the whole response falls to the error dialog.
					if (hasPin)
					{
						// read phone id and email id (if provided) from server's response
						String phoneid = dataJSONObject.getString("phoneid");
						String parkerid = dataJSONObject.getString("parkerid");
						String email = dataJSONObject.getString("emailaddress");
						
						// An empty phone id or email is not stored, leaving any earlier value in
						// place; parkerid is stored even when empty.
						if (phoneid.length() > 0)
							AppPrefs.setPhoneId(this, phoneid);
						
						// set parker id received from server
						AppPrefs.setParkerId(this, parkerid);
						// set flag that verification flow has complete successfully
						AppPrefs.setVerified(this, true);
						
						if (email.length() > 0)
						{
							// set flag that email address set by user
							AppPrefs.setHasEmailAddress(this, true);
							// store email id in preferences
							AppPrefs.setEmailAddress(this, email);
						}
					}
					
	    			// showVerifySuccess builds a dialog, so it is posted to the UI thread from the
	    			// worker thread.
	    			runOnUiThread(new Runnable()
	    			{
						@Override
						public void run()
						{
			    			showVerifySuccess();
						}
	    			});
				}
				else
				{
					// get error code received from server's response
					int errorcode = Integer.parseInt(jsonResponse.get("errorcode").toString());
					
					switch (errorcode)
					{
						// A non-200 status that carries errorcode 200 is still treated as success.
						case 200:
							// handle successful verification
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
			    					// display success screen
			    					showVerifySuccess();
								}
							});						
							break;

						// 404 means a wrong code; the dialog's action returns the caret to the
						// start and reopens the keyboard without clearing the text.
						case 404:
				        	DialogUtils.showMessageDialog(this, 
		        			Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), true, new Runnable()
		        				{
	        						public void run()
	        						{
	        							// Delayed 100 ms so the caret moves after the dialog has
	        							// closed.
	        							codeTextBox.postDelayed(new Runnable()
	        			        		{
	        			        			@Override
											public void run()
											{
	        									codeTextBox.setSelection(0);
	        								}
	        							}, 100);
	        							try
	        							{
	        								inputMethodManager.showSoftInput(codeTextBox, InputMethodManager.SHOW_IMPLICIT);
	        							}
	        							catch (Exception e)
	        							{
	        							}
	        						}
	        					});							
							break;
							
						// Any other code closes this screen back to the verification method.
						default:
				        	// technical difficulties, show 'try again' button
				        	DialogUtils.showMessageDialog(this, 
						        	Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, new Runnable()
				        		{
									public void run()
									{
										closeActivity();
									}
				        		});
							break;
					}
				}
			} 
			catch (JSONException e)
    		{
    			DialogUtils.showErrorDialog(this);
    		}
		}
		else
		{
			// A null body leaves this screen after a toast.
			DialogUtils.showToast(CodeVerificationActivity.this, Strings.get(R.string.cvw_error), Toast.LENGTH_LONG);
			closeActivity();
		}
    }
    
    /**
     * If invalid verification code is entered by user, the message is displayed and 
     * focus is again reverted to codeTextBox so that user can try again
     */
    private void showVerifyFailure()
    {
    	// show failure
        ConfirmDialog dialogInvalidPass = new ConfirmDialog(this,android.R.drawable.ic_dialog_alert, 
							                					Strings.get(R.string.cvw_verify_failure_title), 
							                					Strings.get(R.string.cvw_invalid_code_message), new Runnable()
        {
        	public void run()
        	{
        		// make sure the input meets the desired format
            	checkCodeLength();
            	try
            	{
            		// set focus to codeTextBox
            		codeTextBox.requestFocus();
                	codeTextBox.setText("");
                	codeTextBox.setSelection(0);
                	// The box is cleared first and the keyboard reopened 200 ms later so it shows
                	// after the dialog is gone.
                	codeTextBox.postDelayed(new Runnable()
        			{
        				@Override
						public void run()
						{
        					codeTextBox.setSelection(0);
        		    		inputMethodManager.showSoftInput(codeTextBox, InputMethodManager.SHOW_IMPLICIT);
        				}				
        			}, 200);
                }
                catch (Exception e)
                {
                }
            }
        });
        dialogInvalidPass.show();
    }

    /**
     * Once user has entered the verification key, a success dialog is shown and the application 
     * goes on: to login for a known parker, else to PIN creation (goNext)
     */
    final void showVerifySuccess()
    {
    	ConfirmDialog verificationMatchDialog = new ConfirmDialog(CodeVerificationActivity.this, android.R.drawable.star_big_on, Strings.get(R.string.cvw_verify_success_title), Strings.get(R.string.cvw_verify_success), new Runnable()
        {
	        public void run()
	        {
	            // Delayed 200 ms so the next screen opens after the dialog has closed.
	            codeTextBox.postDelayed(new Runnable()
	            {
	            	@Override
					public void run()
					{
	            		// go to the next screen
	            		goNext();
	            	}
	            }, 200);
	        }
        });
        
        // show dialog
        verificationMatchDialog.show();
    }  

    /**
     * Called from onCreate before the layout is set.
     */
    private void checkAlreadyLoggedIn()
    {
    	// check if the user has already logged in the application
    	if (AppPrefs.isLoggedIn(CodeVerificationActivity.this))
		{
    		// continue to the next screen
    		goNext();
    	}
    }      
    
    /**
     * Calls api to request the parker status on a background thread.
     */
	private void loadParkerStatus()
	{
		Logger.log("parker status called");
		// Set the api credentials
		ApiClient.setCredentials(AppPrefs.getCredentials(this));
		// set the app version that is received from strings.xml
		SessionManager.setAppVersion(getString(R.string.app_version));
		// mark zones as not loaded
		SessionManager.setZonesLoaded(false);

		// Without a login token no request is made and no dialog shown, so goNext ends with the
		// screen unchanged.
		if (AppPrefs.getCredentials(this) != null)
		{
			// start new thread to request Zend for parker status
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// send the request to the server to get the parker status
					ApiResponse response = ApiClient.getParkerStatus();
					// handle the server's response
					if (response != null)
					{
						handleParkerStatusResponse(response);
					}
				}
			}).start();
			
			// show progress dialog
			try
			{
				// Shown after the request thread starts; errors from showing are swallowed, and
				// the dialog may be null after clearDialogs.
				if (reloadProgressDialog != null && !reloadProgressDialog.isShowing())
				{
					reloadProgressDialog.show();
				}
			}
			catch (Exception e)
			{}
		}
	      	
	}        

    /**
     * Processes the response from parker status api, stores the parker details locally
     * and navigates to the login screen.
     * 
     * @param response response from server
     */	
	private void handleParkerStatusResponse(ApiResponse response)
	{
		// The reload dialog is dismissed before any outcome is handled, including the error paths
		// below.
		try
		{
    		// if user is reloading, dismiss current dialog
    		if (reloadProgressDialog != null && reloadProgressDialog.isShowing())
			{
    			reloadProgressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			
		}
		// read data object from server's response
		JSONObject jsonResponse = response.json;
		
		if (jsonResponse == null)
		{
        	// The retry action returns to the verification method screen rather than repeating the
        	// request.
        	DialogUtils.showRetryDialog(CodeVerificationActivity.this, new Runnable(){
				@Override
				public void run()
				{
					// go back to verification type screen
	            	closeActivity();
				}        		
        	});
			return;
		}
		
		try
		{
			// read status code from server's response
			int status = jsonResponse.getInt("status");			

			// check whether is it a success response
			if (status == 200)
			{
				// apply default app settings from server's response
				ParkingDataSync.applyDefaultSettings(jsonResponse, accountInfo.getPrimarySetting(), accountInfo.getSecondarySetting());
			}

			if (jsonResponse.has("data"))
			{
				// read data object from server's response
				JSONObject dataJSONObject = jsonResponse.getJSONObject("data");
				
				// check if payment card is registered for user
				if (!jsonResponse.getJSONObject("data").isNull("paymentcard"))
				{
					// set payment card registration flag to true
					SessionManager.setHasPaymentCard(true);
					// read the payment card details from server's response
					JSONObject paymentJSON = dataJSONObject.getJSONObject("paymentcard");
				}
				else
				{
					// set payment card registration flag to false
					SessionManager.setHasPaymentCard(false);
				}
				
				// check if user has registered email id
				if (!dataJSONObject.isNull("hasemailaddress"))
				{
					// set flag that user has registered EMAIL id
					AppPrefs.setHasEmailAddress(this, dataJSONObject.getBoolean("hasemailaddress"));
				}
				else
				{
					// set flag that user has not registered EMAIL id
					AppPrefs.setHasEmailAddress(this, false);
				}
				
				// check if user has any promotional offers
				if (!dataJSONObject.isNull("hasoffers"))
				{
					// set flag that user has any promotional offers
					SessionManager.setHasOffers(dataJSONObject.getBoolean("hasoffers"));
				}
				
				// check if user has enabled email reminders
				if (!dataJSONObject.isNull("sendreminder"))
				{
					// set flag that user has enabled email reminders
					AppPrefs.setSendReminder(this, dataJSONObject.getBoolean("sendreminder"));
				}
				else
				{
					// set flag that user has disabled email reminders
					AppPrefs.setSendReminder(this, false);
				}
				
				// read help number from server's response
				if (!dataJSONObject.isNull("helpnumber"))
				{
					// set value of help number
					AppPrefs.setHelpNumber(this, dataJSONObject.getString("helpnumber"));
				}
				else
				{
					// set value of help number
					AppPrefs.setHelpNumber(this, "");
				}
				
				// store parker data locally
				ParkingDataSync.syncUser(this, dataJSONObject);
				// add recent parking zones to local storage for faster UI response
				ParkingDataSync.storeRecentZones(this, dataJSONObject);
			}
			
			// A missing or null paypalapproved counts as not approved.
			if (jsonResponse.has("data"))
			{
				// check if paypal is registered for user
				if (!jsonResponse.getJSONObject("data").isNull("paypalapproved"))
				{
					// set value of paypal approved flag
					AppPrefs.savePaypalApproved(this, jsonResponse.getJSONObject("data").getBoolean("paypalapproved"));
				}
				else
				{
					// set value of paypal approved flag as false
					AppPrefs.savePaypalApproved(this, false);
				}
			}
			
			// Parker data and recent zones are stored a second time here. getJSONObject throws
			// when data is absent, so a response without data ends at the retry dialog and never
			// reaches goToLogin.
			Logger.log("setting recent zones");
			// store parker data locally
			ParkingDataSync.syncUser(this, jsonResponse.getJSONObject("data"));
			// set recent zones
			ParkingDataSync.storeRecentZones(this, jsonResponse.getJSONObject("data"));

			// go to login screen
			goToLogin();
		} 
		catch (JSONException e)
		{
        	DialogUtils.showRetryDialog(CodeVerificationActivity.this, new Runnable(){

				@Override
				public void run()
				{
					// go back to verification type screen
	            	closeActivity();
				}        		
        	});
		}
	}
    
 
    /**
     * loadParkerStatus and handleParkerStatusResponse check for null, so they tolerate this.
     */
    @Override
    public void clearDialogs()
    {
    	verifyProgressDialog = null;
    	reloadProgressDialog = null;
    }
}
