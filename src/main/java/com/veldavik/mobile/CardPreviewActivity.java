package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show either an paypal account or credit card info
 */
public class CardPreviewActivity extends BaseActivity
{
	/** Id to identify the result of the paypal login activity */
	private static final int REQUEST_PAYPAL_LOGIN = 1;
	/** Error code used to identify ongoing pay pal session error */
	private static final int ERROR_ONGOING_PAYPAL_SESSION = 853;
	/** response error type NOT_FOUND*/
	private static final int RESPONSE_NOT_FOUND_ERROR_TYPE  = 2;
    /** Handler to post runnables on the main thread */
	private static final Handler handler = new Handler();
	
    /** Progress dialog to show when loading card */
    ProgressDialog progressDialog;
    /** Image View to show the logo of the credit card */
    ImageView cardTypeImageView;
    /** text view to show the number and type of the credit card. */
    TextView cardDescriptionView;
    /** text view show the paypal description */
    private TextView paypalDescriptionView;
    /** Personalised application configuration */
	private AppConfig paymentCardInfo;
	/** Button to initiate paypal login activity flow */
	private Button addPaypalButton;
	/** Flag set when the paypal login was started from the intent extra */
	boolean paypalExtraReceived = false;
	/** card id used to identify credit card in case of update */
	String cardId = null;	
	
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
        // The layout must be set before setupToolbar, setupUI and initViews look up their views.
        setContentView(R.layout.activity_payment_preview);
        
        // initialize the toolbar component
        setupToolbar();
        
		// user touches outside of soft keyboard
        setupUI(findViewById(R.id.parent));
        
        // define all views and objects
        initViews();
        
        // start the paypal login at once when the caller asks for it
        checkPaypalExtra();
        
        // show the progress and load user credit card
        showProgressAndLoadCard();
        
        // set slide menu enabled
        slidingEnabled = true;
    	getSlidingMenu().setTouchModeAbove(1);        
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
    
    @Override
    public void onDestroy()
    {
    	// Logged before super.onDestroy runs.
    	Log.i("cardpreview","card previews destroyed");
    	super.onDestroy();
    }
    
    /**
     * Dismiss progress dialog 
     */
    private void dismissProgress()
    {
    	// Dismissing can throw when the activity window is no longer attached, so the failure is
    	// swallowed and any path can call this. The null check covers clearDialogs having run.
    	try
    	{
    		if (progressDialog != null && progressDialog.isShowing())
    		{
    			progressDialog.dismiss();
    		}
    	}
    	catch (Exception e)
    	{
    		// do nothing
    	}
    }
	
	/**
	 * Define all views and components
	 */
    private void initViews()
    {
		// Any failure reading or parsing the stored config leaves a default AppConfig, so
		// paymentCardInfo is never null after this block.
		try
		{
			// read personalise application configuration from local storage
			JSONObject jsonObject = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			paymentCardInfo = new AppConfig(jsonObject);
		} 
		catch (Exception e)
		{
			e.printStackTrace();	
			paymentCardInfo = new AppConfig();
		}		

	    cardTypeImageView = (ImageView)findViewById(R.id.cardTypeImageView);
        cardDescriptionView = (TextView)findViewById(R.id.cardDescriptionTextView);
        paypalDescriptionView = (TextView)findViewById(R.id.paypalDescriptionTextView);
        // setup the progress dialog that will be shown when loading the card
        progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading) + "...");
        ((Button)this.findViewById(R.id.update_btn)).setText(Strings.get(R.string.update));
        // setup add paypal button
        addPaypalButton = (Button)findViewById(R.id.addPaypalButton);
        // Must run after paymentCardInfo and both paypal views are assigned, since it reads all
        // three.
        updatePaypalButton();
    }    
    
    /**
     * Show progress and read the user credit card from cloud.
     */
    private void showProgressAndLoadCard()
    {
		// show progress dialog
    	progressDialog.show();
		
		// start new thread to load card
		new Thread(new Runnable()
		{
			// Runs on a worker thread, so handleCardResponse and everything it calls also start
			// off the UI thread, and view changes there go through runOnUiThread. A null response
			// skips handling entirely.
			@Override
			public void run()
			{
				// send the request to the server to load card
				ApiResponse response = ApiClient.getPaymentCards();
				// handle the server's response
				if (response != null)
				{
					handleCardResponse(response);
				}
			}
		}).start();
    }    
    
    /**
     * handles the field formatting on the screen for credit card
     * @param response response of update or card fetch queries at server end
     */
    private void handleCardResponse(ApiResponse response)
    {
		// read data object from server's response
    	JSONObject jsonResponse = response.json;

    	if (jsonResponse != null)
    	{
			try
			{
				// read status code from server's response
				int status = jsonResponse.getInt("status");
				
				// check whether is it a success response
				if (status == 200)
				{ 
					// read data from server's response
					JSONArray dataArray = jsonResponse.getJSONArray("data");
					
					// cycle through the data in json array
					for (int i = 0; i < dataArray.length(); i++)
					{
						// read json object
						JSONObject dataObject = dataArray.getJSONObject(i);
						
						// read card id from the server's response
						cardId = dataObject.isNull("cardid") ? null : dataObject.getString("cardid");
						
						// read card details from the server's response
						final String cardTail = dataObject.optString("cardtail");
						// Missing fields fall back to "" for the tail and type and to 0 for the
						// month and year rather than throwing.
						final String cardType = dataObject.optString("cardtype");
						final Integer expMonth = dataObject.optInt("expmonth");
						final Integer expYear = dataObject.optInt("expyear");
						
						// show card details on the screen
						runOnUiThread(new Runnable()
						{
							// Each card posts its own update to the same two views, so the last
							// card in the array is the one left on screen. The month is
							// zero-padded to two digits, so 7 prints as "07"; the year is printed
							// as received.
							@Override
							public void run()
							{
								// update card type image
								cardTypeImageView
								.setImageDrawable(CardPreviewActivity.this.getResources().getDrawable(
										DialogUtils.getCardIcon(cardType)));
								// update card details
								cardDescriptionView.setText(Strings.get(R.string.cpa_card_ending) + " " + cardTail + " ("
															+ String.format("%02d", expMonth) + "/" 
															+ expYear + ")");
							}
						});
					}
					// dismiss progress
					dismissProgress();
				}
				// check for error 404 (records not found)
				else if (status == 404)
				{
					// remove credit card
					runOnUiThread(new Runnable(){
						// Runs later on the UI thread; the card id is reset to null and the other
						// card fields to empty values before the config is stored.
						@Override
						public void run()
						{
							// remove all credit card references
							paymentCardInfo.setCardId(null);
							paymentCardInfo.setCardTail("");
							paymentCardInfo.setCardType("");
							paymentCardInfo.setExpMonth(0);
							paymentCardInfo.setExpYear(0);
							AppPrefs.saveAppConfig(getApplicationContext(), paymentCardInfo);
						}
					});
					// dismiss progress
					dismissProgress();
					// check whether paypal supported in respective zone
					if (paymentCardInfo.getPaypalSupport() == 1)
					{
						// show the payment options
						showPaymentOptions();
					}
					else
					{
						// paypal not supported, show payment page
						onNavigateNext();
					}
				}
				else
				{
					dismissProgress();
					DialogUtils.showErrorDialog(CardPreviewActivity.this);
				}
			} 
			catch (JSONException e)
			{
				dismissProgress();
				DialogUtils.showErrorDialog(CardPreviewActivity.this);
			}
    	}
    	else
    	{
    		dismissProgress();
    		DialogUtils.showErrorDialog(CardPreviewActivity.this);
    	}
		// Posted on every outcome, including the error paths. It posts dismissDialogRunnable in
		// turn, so the dialog gets a second dismiss after the ones above; dismissProgress
		// tolerates a dialog that is already gone or null.
		handler.post(updateCardRunnable);
    }
    
	/**
	 * handles the text view of credit card on separate thread. 
	 */
    Runnable updateCardRunnable = new Runnable()
    {
    	public void run()
    	{
			handler.post(dismissDialogRunnable);
    	}
    };
    
	/**
	 * handles the dismissing of dialog on separate thread. 
	 */
    Runnable dismissDialogRunnable = new Runnable()
    {
    	public void run()
    	{
    		dismissProgress();
    	}
    };
    
    /**
     * Called when the user click the privacy button.
     * @param view privacy button view
     */
    public void onPrivacyClick(View view)
    {
    	// start privacy page.
    	startActivity(new Intent(this, PrivacyActivity.class)); 
    }	
    
    /**
     * Overrides onNavigateBack method of BaseActivity class.
     */
    @Override
    public void onNavigateBack()
    {
    	// finish current activity
    	finish();
    }    
    
    /**
     * Overrides onNavigateNext method of BaseActivity class.
     * Opens the payment screen with the current card id.
     */
    @Override
    public void onNavigateNext()
    {
    	// start payment screen
    	Intent intent = new Intent(this, PaymentActivity.class);
		// cardId is null here when no card was loaded or the server reported none.
		Logger.log("cardId passed to payment activity");
    	// pass the card id to the payment activity
    	intent.putExtra("cardId", cardId);
    	startActivity(intent);
    	// Finishing keeps this screen out of the back stack once the payment screen opens.
    	finish();
    }
    
    /**
     * Called when the user click the update button.
     * @param view update button view
     */
    public void onUpdateButtonClick(View view)
    {
    	// start payment screen.
    	Logger.log("onUpdateButtonClick");
    	onNavigateNext();
    }
    
	/**
	 * Starts the paypal login automatically when the calling intent
	 * carries the paypal extra.
	 */
	final void checkPaypalExtra()
	{
		// read intent from the caller activity
		Intent intent = getIntent();
		Logger.log("paypal", "oncreate");
		// check if the intent has paypal as extra param
		if(intent.hasExtra("paypal"))
		{
			Logger.log("paypal", "starting paypal activity");
			// The canceled result is set first, so the caller sees a cancel unless a later
			// setResult replaces it.
			setResult(RESULT_CANCELED);
			// start paypal login activity
			onAddPaypalButtonClick(null);
			paypalExtraReceived = true;
	    }		
	}

	/**
	 * Check if paypal authentication is supported
	 *
	 * @return 		always true
	 */
	public boolean isPaypalSupported()
	{
	    // Returns true for every zone; whether the button shows is decided by getPaypalSupport in
	    // updatePaypalButton.
	    return true;
	}
    
    /**
     * Paypal login may be started asynchronously and may complete
     * when this activity has been destroyed. To prevent a leaked window error
     * we set the progress dialog to null.
     */
    @Override
    public void clearDialogs()
    {
    	// dismissProgress checks for null, so it keeps working after this runs.
    	progressDialog = null;
    }

    /**
     * Called when the paypal button is clicked.
     * @param view paypal button view
     */
    public void onAddPaypalButtonClick(View view)
    {
		// paypal is not registered yet
		if (!AppPrefs.isPaypalApproved(this))
		{
			// show paypal login
			startPaypalAdd();
		}
		else
		{
			// show paypal removal
			startPaypalRemove();
		}
    }    
    
    /**
     * Handles the feedback from the paypal screen. The paypal intent will send a status code if the user 
     * has successfully registered or is trying to reset password etc. If a message is returned, it is shown
     * to the user else the visibility of the paypal button is toggled based on the status of user
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// this is the return code from the paypal login activity
		if (requestCode == REQUEST_PAYPAL_LOGIN)
		{
			// user has successfully registered the paypal id
			if (resultCode == RESULT_OK)
			{
				// The approval flag must be saved before updatePaypalButton, which reads it to
				// choose the label. Closing the message runs dismissDialogRunnable, which
				// dismisses the progress dialog.
				DialogUtils.showActionDialog(this, Strings.get(R.string.vw_success_title), 
						Strings.get(R.string.paypal_add_success), false, dismissDialogRunnable);
				// set paypal preference as true
				setPaypalApproved();
				// update the ui to show paypal button
				updatePaypalButton();
			}
			// user has clicked a options other than add paypal
			else if (resultCode == RESULT_CANCELED)
			{
				// any error that has to be displayed.
				String message = data == null || data.getStringExtra("error")==null ? Strings.get(R.string.paypal_add_access_denied):data.getStringExtra("error");
				DialogUtils.showActionDialog(this, Strings.get(R.string.vw_success_title), 
						message, false, dismissDialogRunnable);
			}
		}
    }
    
    /**
     * Paypal preference is used to determine whether to show add or delete paypal option
     */
    final void updatePaypalButton()
    {
		boolean paypalApproved = AppPrefs.isPaypalApproved(this.getApplicationContext());
		int paypalSupport = paymentCardInfo.getPaypalSupport();
		// check whether paypal is supported in the zone
		if (paypalSupport == -1 || paypalSupport == 0)
		{
			addPaypalButton.setVisibility(View.GONE);
			paypalDescriptionView.setVisibility(View.GONE);
		}
		else
		{
			// show remove option
			if (paypalApproved)
			{
				addPaypalButton.setText(Strings.get(R.string.cpa_remove_paypal));
			}
			// show add option
			else
			{
				addPaypalButton.setText(Strings.get(R.string.cpa_add_paypal));
			}
		}
    }   
    
    
    /*
     * Update shared preferences of the application to identity that payment method add.
     */
    public void setPaypalApproved()
    {
    	AppPrefs.savePaypalApproved(this, true);
    }

	/**
	 * Starts off paypal login flow
	 * <ul>
	 * <li>Get auth token from server</li>
	 * <li>Start paypal login activity</li>
	 * <li>Android native activity shall handle login credentials on paypal server</li>
	 * </ul>
	 */
    private void startPaypalAdd()
	{
		// get api id from shared preference that is stored during registration
		final String apiid = AppPrefs.getApiId(this);
		// get user id from shared preference that is stored during registration
		final String parkerId = AppPrefs.getUserId(this);
		// show progress dialog
		progressDialog.show();
		// start new thread to get auth token
		new Thread(new Runnable()
		{
			// Worker thread; only a non-null response is handled.
			@Override
			public void run()
			{
				// send the request to the server to get the auth token
				ApiResponse response = ApiClient.getPaypalToken(apiid, parkerId);
				// handle the server's response
				if (response != null)
				{
					handlePaypalLoginResponse(response);
				}
			}
		}).start();
	}
    
	/**
	 * Call api to remove user paypal authentication
	 */
	private void startPaypalRemove()
	{
		// get api id from shared preference
		final String apiId = AppPrefs.getApiId(this);
		// get api type from shared preference
		final int apiType = AppPrefs.getApiType(this);
		// get user id from shared preference
		final String parkerId = AppPrefs.getUserId(this);
		// show progress dialog
		progressDialog.show();
		
		// start new thread to send the request to the server to remove paypal authentication
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// send the request to the server to remove paypal authentication
				ApiResponse response = ApiClient.removePaypal(apiId, apiType, parkerId);
				// handle the server's response
				if (response != null)
				{
					handlePaypalRemoveResponse(response);
				}
			}
		}).start();
	}    
    
	/**
	 * Handles the removal procedure of paypal profile for user
	 * <ul>
	 * <li>Shows the removal success message/error</li>
	 * <li>Uses the paypal preference to work out the state/label of the add button</li>
	 * <li>Works according to the current status code</li>
	 * </ul>
	 * 
	 * @param response 		The response from calling the paypal removal api
	 *
	 */
	private void handlePaypalRemoveResponse(ApiResponse response)
	{  
		// read data object from server's response
		JSONObject jsonResponse = response.json;
		
		if (jsonResponse != null)
		{
			// Runs on the worker thread started in startPaypalRemove, so the label change goes
			// through showRemoveSuccess, which posts to the UI thread.
			try
			{
				// read status code from server's response
				int status = jsonResponse.getInt("status");
				
				// check whether is it a success response
				if (status == 200)
				{
					
					// read data from server's response
					JSONArray dataArray = jsonResponse.getJSONArray("data");
					// update paypal button field
					AppPrefs.savePaypalApproved(this, false);
					
					// The flag is cleared before the label changes, so a later updatePaypalButton
					// agrees with the label.
					showRemoveSuccess();
					
					// dismiss progress
					dismissProgress();
					
					// show paypal removed message
					DialogUtils.showAlert(CardPreviewActivity.this, Strings.get(R.string.vw_success_title),
							Strings.get(R.string.paypal_remove_success));
				}
				// check for error 404 (records not found)
				else if (status == 404)
				{
					// dismiss progress
					dismissProgress();
					// check if it is because paypal login session is not complete
					if (jsonResponse.has("errorcode") && jsonResponse.getInt("errorcode") == ERROR_ONGOING_PAYPAL_SESSION)
					{
						DialogUtils.showAlert(CardPreviewActivity.this, Strings.get(R.string.error),
								Strings.get(R.string.paypal_ongoing_session_error));
					}
				}
				else
				{
					dismissProgress();
					DialogUtils.showErrorDialog(CardPreviewActivity.this);
				}
			} 
			catch (JSONException e)
			{
				dismissProgress();
				DialogUtils.showErrorDialog(CardPreviewActivity.this);
			}
		}
		else
		{
			dismissProgress();
    		DialogUtils.showErrorDialog(CardPreviewActivity.this);
		}
	}
    
	/**
	 * Takes the login authentication token and launches an intent that loads PayPal login
	 * page
	 * 
	 * @param response 		The response from calling the get auth token api
	 *
	 */
    final void handlePaypalLoginResponse(ApiResponse response)
    {
		// read data object from server's response
    	JSONObject jsonResponse = response.json;

    	if (jsonResponse != null)
    	{
			// On 200 the token must be present under data, or getString throws and the error
			// dialog is shown instead. The request code sent with the login intent routes its
			// result to the REQUEST_PAYPAL_LOGIN branch of onActivityResult.
			try
			{
				// read status code from server's response
				int status = jsonResponse.getInt("status");
				
				// check whether is it a success response
				if (status == 200)
				{
					// dismiss progress
					dismissProgress();
					
					// read data from server's response
					JSONObject dataObject = jsonResponse.getJSONObject("data");
					
					// get the auth token from the response
					String token = dataObject.getString("token");
					
					// create an intent to begin the paypal login process
					Intent intent = new Intent(this, PaypalLoginActivity.class);
					
					// pass the token to the intent
					intent.putExtra("token", token);
					
					// start another activity to get paypal session code
					startActivityForResult(intent, REQUEST_PAYPAL_LOGIN);
				}
				// check for error 404 (records not found)
				else if (status == 404)
				{
					DialogUtils.showErrorDialog(this);
					// dismiss progress
					dismissProgress();
				}
				else
				{
					dismissProgress();
					DialogUtils.showErrorDialog(this);
				}
			} 
			catch (JSONException e)
			{
				dismissProgress();
				DialogUtils.showErrorDialog(this);
			}
    	}
    	else
    	{
    		dismissProgress();
    		DialogUtils.showErrorDialog(this);
    	}
    }   
    
	/**
	 * Handles the removal feedback 
	 */
	private void showRemoveSuccess()
	{
		// update the ui in UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// showRemoveSuccess is called from a worker thread, hence the post to the UI
				// thread.
				addPaypalButton.setText(Strings.get(R.string.cpa_add_paypal));
			}		
		});
	}    
}
