/*
 * Collects a new credit card with its expiry and billing address, validates it, and saves it
 * through ApiClient, showing progress dialogs along the way. onCreate reads intent extras into the
 * whitelabel, cardId and missingCardOnFile fields before initViews, because initViews picks texts
 * and dialogs from them. For logged-in users a card lookup runs first on a background thread, and
 * handleCardLookup decides whether the form stays open. On save, submitCard hands the card number
 * to a tokenize task on a new thread, and handleCardResponse, sendPaymentRequest and
 * handlePaymentResponse chain the token into a card save, then an optional purchase and the next
 * screen.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
    // Range of years available in the year spinner from current year
    private static final int YEARS_AHEAD = 10;
    /**
     * The month spinner holds 1 through MAX_MONTH, inclusive.
     */
    private static final int MAX_MONTH = 12;

    // Card lookup references
    String cardId = null;
    /**
     * Filled by handleCardLookup from "newCardOk"; when true the form is left open for a new card,
     * otherwise the existing card's tail is shown.
     */
    boolean newCardOk = false;
    /**
     * Captured once in onCreate; it chooses the back target, whether the card lookup runs, the
     * screen after a save, and it is sent to saveCard.
     */
    boolean loggedIn = false;
    /**
     * When true, both back navigation and a successful save lead to the payment methods screen; a
     * successful save clears it first.
     */
    boolean missingCardOnFile = false;

    // Whitelabel signup flow
    private boolean isWhiteLabelSignup = false;
    /**
     * The offer, buy and recharge fields are set only when the whitelabel extra is present,
     * otherwise they stay 0; they feed the confirm message and purchaseZoneCash.
     */
    private int offerId;
    private int buyAmountCents;
    private int rechargeAmountCents;

    // Utility references
    boolean active = true;
    private   ArrayAdapter<Integer> monthAdapter;
    private   ArrayAdapter<Integer> yearAdapter;
    private   ArrayAdapter<String>  stateAdapter;
	/**
	 * Both dialogs are created in initViews; clearDialogs nulls them, and only the dismiss helpers
	 * check for null.
	 */
	private ProgressDialog loadingDialog;
    private ProgressDialog savingDialog;
    /**
     * Built from the operator settings JSON, or a default AppConfig if that fails; it decides the
     * billing address fields, card icons, new or fallback screens and the privacy link.
     */
    private   AppConfig userSettings;

    // UI elements
	private LinearLayout ccIcons;
    private TextView ccTextMessage;
	Button saveCreditCardButton;

    // Views
    private   Spinner   monthSpinner;
    private   Spinner   yearSpinner;
    private   EditText  zipCodeTextBox;
    private   EditText  cityTextBox;
    private   TextView  nameOnCardTextView;
    private   TextView  addressLine1TextView;
    private   TextView  cityTextView;
    private   TextView  zipCodeTextView;
    private   TextView  cardNumberTextView;
    TextView  pinResetText;
    private   EditText  nameOnCardTextBox;
    private   EditText  addressLine1TextBox;
    private   EditText  addressLine2TextBox;
    EditText  cardNumberTextBox;
    private   Spinner   stateSpinner;
    private   TextView  viewHeader;
    private   List<String> states;
    private   LinearLayout fullBillingAddressLayout;

    // Listeners
	TextWatcher cardNumberWatcher = new CardNumberFormatWatcher(this);
	TextWatcher zipCodeWatcher = new ZipCodeWatcher(this);
    TextWatcher formWatcher = new FormFieldWatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // setupUI receives the root layout view.
        setupUI(findViewById(R.id.parent));
        loggedIn = SessionManager.isLoggedIn();

		// Extras must be read before initViews, which reads isWhiteLabelSignup to set the header,
		// button text and saving dialog text.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			// Only the presence of this key turns on the whitelabel flow; its value is not read.
			if (extras.containsKey("whitelabelsignupzonecash")) {
				isWhiteLabelSignup = true;
				
				if (extras.containsKey("offerid")) {
                    offerId = extras.getInt("offerid");
				}
				
				if (extras.containsKey("buyamountincents")) {
	                buyAmountCents = extras.getInt("buyamountincents");
				}

                if (extras.containsKey("rechargeamountincents")) {
                    rechargeAmountCents = extras.getInt("rechargeamountincents");
                }
			}
			
			// A cardId from extras can later be replaced by the one returned from the card lookup.
			if (extras.containsKey("cardId")) {
	            cardId = extras.getString("cardId");
			}

            if (extras.containsKey("missingCardOnFile")) {
                missingCardOnFile = extras.getBoolean("missingCardOnFile");
            }
		}
		
    	initViews();
    	
    	// Only logged-in users get the loading dialog, which also starts the card lookup thread.
    	if (loggedIn) {
    		showLoadingDialog();
    	}

        // The result stays RESULT_CANCELED unless a card save reports status 200.
        setResult(RESULT_CANCELED);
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
    	// Targets are checked in priority order. For example, a logged-in user with
    	// missingCardOnFile true goes to payment methods, not to LoginActivity.
    	if (missingCardOnFile){
    		goToPaymentMethods();
    	} else if (loggedIn) {
    		Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			finish();
    	} else if (isWhiteLabelSignup) {
            // The whitelabel extra is passed on to the purchase screen with the value 1.
            Bundle extras = new Bundle();
            extras.putInt("whitelabelsignupzonecash", 1);
            Intent zoneCash = new Intent(this, ZoneCashPurchaseActivity.class);
            zoneCash.putExtras(extras);
    		startActivity(zoneCash);
    		finish();
    	} else {
    		// The card preview opens only when a card id is known; otherwise the activity just
    		// finishes.
    		if (cardId != null) {
	    		Intent cardPreviewIntent = new Intent(this, CardPreviewActivity.class);
	    		startActivity(cardPreviewIntent);
    		}

            finish();
    	}
    }

    @Override
    public void clearDialogs() {
    	// After this, submitCard and showLoadingDialog would call show() on null, so neither may
    	// run once the dialogs are cleared.
    	loadingDialog = null;
    	savingDialog = null;
    }

	@Override
	public void onNavigateNext() {
	}

    public void onSecurityGuaranteeClick(View view){
    	Intent intent = new Intent(this, SecurityActivity.class);
    	startActivity(intent);
    }

    /**
     * Save button was clicked
     * @param view
     */
    public void onSaveButtonClick(View view){
    	// The button is disabled first to block a second tap; this method re-enables it only when
    	// validation fails.
    	saveCreditCardButton.setEnabled(false);
        if (validateForm()) {
            if(isWhiteLabelSignup) {
                // In the whitelabel flow the card is not submitted here; the confirm dialog's
                // listeners handle the user's choice instead.
                String confirmMessage = Strings.format(R.string.zcp_zone_cash_confirmation_message,
                        DialogUtils.formatCents(buyAmountCents),
                        DialogUtils.formatCents(buyAmountCents));
                ConfirmDialog dialog = new ConfirmDialog(this, 0,
                        Strings.get(R.string.zcp_zone_cash_confirmation_title),
                        confirmMessage,
                        new ConfirmPurchaseListener(this),
                        new CancelPurchaseListener(this)
                );
                dialog.setPositiveText(Strings.get(R.string.yes));
                dialog.setNegativeText(Strings.get(R.string.no));
                dialog.show();
            } else {
                submitCard();
            }
        } else {
            saveCreditCardButton.setEnabled(true);
        }
    }

    /**
     * Card number text box was clicked, clears its text
     * @param view
     */
    public void onCardNumberTextBoxClick(View view) {
        // A click on the card number box empties it, so the number has to be typed again.
        cardNumberTextBox.setText("");
    }

    private void initViews() {
    	// Get a reference to our user settings
		try {
			// Any failure, such as malformed or missing settings JSON, falls back to a default
			// AppConfig, so userSettings is never left null.
			JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			userSettings = new AppConfig(json);
		} catch (Exception e) {
			e.printStackTrace();
			userSettings = new AppConfig();
		}
		
        pinResetText = (TextView) findViewById(R.id.pinResetText);
        pinResetText.setVisibility(View.GONE);
    	
    	// Setup loading dialog
		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading) + "...");
        ImageView back = (ImageView) findViewById(R.id.backImageView);

        // The back arrow is hidden for logged-in users. The whitelabel branch below also hides it.
        if (SessionManager.isLoggedIn()) {
            back.setVisibility(ImageView.GONE);
        } else {
            back.setVisibility(ImageView.VISIBLE);
        }

        fullBillingAddressLayout = (LinearLayout)findViewById(R.id.fullBillingAddressLayout);

        ccIcons = (LinearLayout)findViewById(R.id.ccIcons);
		ccTextMessage = (TextView) findViewById(R.id.ccTextMessage);
		cardNumberTextBox = (EditText) findViewById(R.id.cardNumberTextBox);
		monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
		yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
		nameOnCardTextBox = (EditText) findViewById(R.id.nameOnCardTextBox);
		addressLine1TextBox = (EditText) findViewById(R.id.addressLine1TextBox);
		addressLine2TextBox = (EditText) findViewById(R.id.addressLine2TextBox);
		cityTextBox = (EditText) findViewById(R.id.cityTextBox);
		stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
		zipCodeTextBox = (EditText) findViewById(R.id.zipCodeTextBox);
		zipCodeTextBox.setHint(Strings.get(R.string.cau_zip_hint_text));

		// Get a reference to our labels
		nameOnCardTextView = (TextView) findViewById(R.id.nameOnCardTextView);
		addressLine1TextView = (TextView) findViewById(R.id.addressLine1TextView);
		cityTextView = (TextView) findViewById(R.id.cityTextView);
		zipCodeTextView = (TextView) findViewById(R.id.zipCodeTextView);
		cardNumberTextView = (TextView) findViewById(R.id.cardNumberTextView);

		// Set listeners that update our labels
        nameOnCardTextBox.addTextChangedListener(formWatcher);
		addressLine1TextBox.addTextChangedListener(formWatcher);
		cityTextBox.addTextChangedListener(formWatcher);
		zipCodeTextBox.addTextChangedListener(formWatcher);
		cardNumberTextBox.addTextChangedListener(formWatcher);
		zipCodeTextBox.addTextChangedListener(zipCodeWatcher);

		viewHeader = (TextView) findViewById(R.id.viewHeader);
		
		// Add card formatting watcher
		cardNumberTextBox.addTextChangedListener(cardNumberWatcher);
		
		// Setup spinners
        setupMonthSpinner();
        setupYearSpinner();
        setupStateSpinner();

		loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading) + "...");
		// Default saving dialog; in the whitelabel flow it is replaced by one showing the charging
		// text.
		savingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.saving) + "...");
		saveCreditCardButton = (Button) findViewById(R.id.saveCreditCardButton);
		saveCreditCardButton.setEnabled(true);

        viewHeader.setText(Strings.get(R.string.cau_window_title));

		// The whitelabel flow hides back navigation and changes the header and the button label.
		if (isWhiteLabelSignup) {
			savingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.cau_charging_card));
            back.setVisibility(ImageView.GONE);
            viewHeader.setText(Strings.get(R.string.cau_add_window_title));
            saveCreditCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        } else {
            viewHeader.setText(Strings.get(R.string.cau_window_title));
        }

		// With the full address hidden, the name, address and city checks in validateForm are
		// skipped, but the hidden fields are still sent to saveCard.
		if(userSettings.requiresFullBillingAddress()){
	    	fullBillingAddressLayout.setVisibility(View.VISIBLE);
		} else {
			fullBillingAddressLayout.setVisibility(View.GONE);
		}
	        
		// With no accepted card types configured, a text message replaces the icon row.
		if (userSettings.getAcceptedCardTypes() != null) {
			
			ccIcons.setVisibility(View.VISIBLE);
			ccTextMessage.setVisibility(View.GONE);
			// Old icons are removed so that running this again does not duplicate them.
			ccIcons.removeAllViews();

			for (String item : userSettings.getAcceptedCardTypes()) {
				
				ImageView cc = new ImageView(getApplicationContext());

				// Each icon is a square one seventh of the screen width; a 1080 px wide screen
				// gives 1080 / 7 = 154 px.
				int imageSize = (int)(getApplicationContext().getResources().getDisplayMetrics().widthPixels / 7);
				cc.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));

				// Names are matched ignoring case; an unmatched name still adds an ImageView with
				// no image.
				if (item.equalsIgnoreCase("visa")) {
					cc.setImageResource(R.drawable.card_visa);
				} else if (item.equalsIgnoreCase("discover")) {
					cc.setImageResource(R.drawable.card_discover);
				} else if (item.equalsIgnoreCase("mastercard")) {
					cc.setImageResource(R.drawable.card_mastercard);
				} else if (item.equalsIgnoreCase("AmericanExpress")) {
					cc.setImageResource(R.drawable.card_amex);
				}
				
				ccIcons.addView(cc);
			}
		} else {

			ccIcons.setVisibility(View.GONE);
			ccTextMessage.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Credit card month spinner
     */
    private void setupMonthSpinner() {
        List<Integer> months = buildRange(1, MAX_MONTH);
        monthAdapter = new ArrayAdapter<Integer>(this, R.layout.spinner_row, R.id.spinnerRow, months);
        monthSpinner.setAdapter(monthAdapter);
    }

    /**
     * Credit card year spinner
     */
    private void setupYearSpinner() {
    	// Date.getYear counts years from 1900, so adding 1900 gives the calendar year.
    	int currentYear = new Date().getYear() + 1900;
    	// Because the range starts at the current year, no past year can be chosen.
    	List<Integer> years = buildRange(currentYear, currentYear + YEARS_AHEAD);
        yearAdapter = new ArrayAdapter<Integer>(this, R.layout.spinner_row, R.id.spinnerRow, years);
        yearSpinner.setAdapter(yearAdapter);
    }

    /**
     * State spinner
     */
    private void setupStateSpinner() {
    	// Fifty two-letter codes in alphabetical order; with no user choice the spinner selects
    	// the first one, "AK".
    	states = Arrays.asList("AK,AL,AR,AZ,CA,CO,CT,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY".split(","));
        stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, R.id.spinnerRow, states);
        stateSpinner.setAdapter(stateAdapter);
    }
    
    /**
     * Both ends are inclusive, so buildRange(1, 12) gives twelve values; a start greater than the
     * end gives an empty list.
     */
    private List<Integer> buildRange(int start, int end) {
    	List<Integer> range = new ArrayList<Integer>();
    	for(int i = start; i <= end; i++){
    		range.add(i);
    	}
    	
    	return range;
    }

    /**
     * Checks all input fields to verify form is filled out correctly
     * @return boolean ok to submit form
     */
    private boolean validateForm(){
        // Collects several required-field failures, so all of those labels turn red before a
        // single toast is shown.
        boolean showError = false;
    	String cardNumber = cardNumberTextBox.getText().toString();
    	String expireMonth = monthSpinner.getSelectedItem().toString();
    	String expireYear = yearSpinner.getSelectedItem().toString();
    	String nameOnCard = nameOnCardTextBox.getText().toString();
    	String addy1 = addressLine1TextBox.getText().toString();
    	String city = cityTextBox.getText().toString();
    	String zip = zipCodeTextBox.getText().toString();
    	Calendar cal = Calendar.getInstance();
    	
    	// Make sure card number is valid
		if (!DialogUtils.isValidCardNumber(cardNumber)) {
            DialogUtils.showAlert(
		              this, 
		              Strings.get(R.string.pa_invalid_card_title), 
		              Strings.get(R.string.pa_invalid_card_error));
            return false;
		}
    	
		// Make sure expiration date is in future
		// Calendar's month starts at 0
		if (Integer.parseInt(expireYear) <= cal.get(Calendar.YEAR) && Integer.parseInt(expireMonth) < (cal.get(Calendar.MONTH) + 1)) {
	        DialogUtils.showToast(this, Strings.get(R.string.pa_expiration_off), Toast.LENGTH_SHORT);
			return false;
		}
		
		// Make sure zip code is at least 5 digits
		if (zip.length() < 5) {
	        DialogUtils.showAlert(
	        		this, 
	        		Strings.get(R.string.pa_invalid_zip_title), 
	        		Strings.get(R.string.pa_zip_required));
			return false;
		}
		
        // Make sure name on card is not empty
        if (nameOnCard.length() < 1 && userSettings.requiresFullBillingAddress()) {
            nameOnCardTextView.setTextColor(getResources().getColor(R.color.label_color_error));
            showError = true;
        }
        
        // Make sure line 1 address is not empty
        if(userSettings.requiresFullBillingAddress()){
            if (addy1.length() < 1) {
                addressLine1TextView.setTextColor(getResources().getColor(R.color.label_color_error));
                showError = true;
            }
        }
        
        // Make sure city is not empty
        if(userSettings.requiresFullBillingAddress()){
            if (city.length() < 1) {
                cityTextView.setTextColor(getResources().getColor(R.color.label_color_error));
                showError = true;
            }
        }
        
        // Make sure zip is not empty
        if(userSettings.requiresFullBillingAddress()){
            if (zip.length() < 1) {
                zipCodeTextView.setTextColor(getResources().getColor(R.color.label_color_error));
                showError = true;
            }
        }
        
        // If validation failed, show error
        if (showError) {
            DialogUtils.showToast(
                this, 
                Strings.get(R.string.activity_payment_required_fields), 
                Toast.LENGTH_SHORT);
            return false;
        }
        
    	return true;
    }

    /**
     * Tokenizes the card number on a background thread
     */
    final void submitCard(){
		// The card number is read here, before the thread starts; the saving dialog stays up until
		// a response handler dismisses it.
		final String cardNumber = cardNumberTextBox.getText().toString();
		savingDialog.show();
		
		new Thread(new TokenizeCardTask(this, cardNumber)).start();
    }
    
    /**
     * Handles the card tokenize response, saving the card or showing an error
     * @param response
     */
    void handleCardResponse(ApiResponse response){
   		// A non-null body with status 200 carries a token under "data"; any other body shows an
   		// alert and posts a failure task to the UI thread.
   		JSONObject myJson = response.json;
		
        try{
	        if (myJson != null) {
                if ((myJson.getInt("status") == 200)){
	        		// Here "data" is read as a string and then parsed as JSON, unlike
	        		// handleCardLookup, which reads it as an object.
	        		JSONObject data = new JSONObject(myJson.getString("data"));
                	sendPaymentRequest(data.getString("cardhash"), data.getString("cardtype"));
                } else {
                	String reason = myJson.getString("reason");

                	dismissSavingDialog();

                	// Only the exact reason "Invalid card" gets the invalid-card alert; any other
                	// reason gets the generic error dialog.
                	if (reason.equals("Invalid card")) {
                        DialogUtils.showAlert(
	                              this, 
	                              Strings.get(R.string.pa_invalid_card_title), 
	                              Strings.get(R.string.pa_invalid_card_error));
                	} else {
	                	DialogUtils.showErrorDialog(this);
                	}

                    runOnUiThread(new TokenizeFailedTask(this));
                }
	        } else {
	        	dismissSavingDialog();
	        	DialogUtils.showErrorDialog(this);
	        	runOnUiThread(new TokenizeErrorTask(this));
	        }
        } catch(JSONException e){
        	// Reached when a key such as status, data, reason, cardhash or cardtype is missing or
        	// has the wrong type.
        	dismissSavingDialog();
			DialogUtils.showErrorDialog(this);
			runOnUiThread(new TokenizeErrorTask(this));
        }
    }

    /**
     * Calls payment gateway when card has been tokenized
     * @param cardToken
     * @param cardType
     */
    private void sendPaymentRequest(String cardToken, String cardType) {
		// Get the rest of our parameters
    	String cardNumber = cardNumberTextBox.getText().toString();
    	// Expiry is sent as the spinner's text, such as "3" and a four-digit year.
    	String expireMonth = monthSpinner.getSelectedItem().toString();
    	String expireYear = yearSpinner.getSelectedItem().toString();
    	// Dashes are removed and the last four digits are kept. For example
    	// "4111-1111-1111-1234" becomes "4111111111111234", giving "1234".
    	String cardDigits = cardNumber.replace("-", "");
    	// Needs at least four digits after the dashes are removed; validateForm checked the card
    	// number before this is reached.
    	String cardTail = cardDigits.substring(cardDigits.length() - 4);
    	String zip = zipCodeTextBox.getText().toString();
    	String name = nameOnCardTextBox.getText().toString();
    	String addy1 = addressLine1TextBox.getText().toString();
    	String addy2 = addressLine2TextBox.getText().toString();
    	String city = cityTextBox.getText().toString();
    	// The state is always sent, even when the address layout is hidden; the default is the
    	// first code.
    	String state = stateSpinner.getSelectedItem().toString();

        // saveCard's result goes straight to handlePaymentResponse on the same thread, so a save
        // is always followed by its handling.
        handlePaymentResponse(ApiClient.saveCard(AppPrefs.getSessionToken(this), 
        		cardToken, expireMonth, expireYear, cardType, cardTail, 
        		zip, name, addy1, addy2, city, state, loggedIn,
                AppPrefs.getUserId(this), AppPrefs.getDeviceId(this)));
    }

    /**
     * Handles card save response
     * @param response
     */
    private void handlePaymentResponse(ApiResponse response) {
		// A null body, a non-200 status and a JSON error each dismiss the saving dialog and post a
		// different task to the UI thread.
		JSONObject json = response.json;
	
	    if (json != null) {
	        try {
	            if ((json.getInt("status") == 200)) {
	                // RESULT_OK is set once the card is saved, before the optional purchase, so a
	                // failed purchase still reports the card as saved.
	                setResult(RESULT_OK);
	                
	                if (!SessionManager.hasPaymentCard()) {
	                    SessionManager.setHasPaymentCard(true);
	                }
	
	                // Only purchase zoneCash if in whitelabel signup
	                if (isWhiteLabelSignup) {
                        // In the whitelabel flow the purchase is chained at once; the saving
                        // dialog stays up until handlePurchaseResponse dismisses it.
                        handlePurchaseResponse(ApiClient.purchaseZoneCash(AppPrefs.getSessionToken(this),
                                String.valueOf(offerId),
                                buyAmountCents,
                                rechargeAmountCents,
                                AppPrefs.getUserId(this)));
	                } else {
                        // Logged-in users go on to create a PIN after saving.
                        if (loggedIn) {
                            dismissSavingDialog();
                            goToCreatePin();
                            DialogUtils.showToast(
                                this, 
                                Strings.get(R.string.pa_success_message), 
                                Toast.LENGTH_SHORT);
                        } else {
                            dismissSavingDialog();

                            if (missingCardOnFile) {
                                // The flag is cleared before navigating so onNavigateBack no longer treats
                                // the card as missing.
                                missingCardOnFile = false;
                                goToPaymentMethods();
                            } else if (SessionManager.getReturnActivity() != null) {
                                if (SessionManager.getReturnActivity().equals("PaymentActivity")) {
                                    SessionManager.setReturnActivity(null);
                                    goToPaymentMethods();
                                } else {
                                    goToCardPreview();
                                }
                            } else {
                                setResult(RESULT_OK);
                                goToCardPreview();
                            }

                            DialogUtils.showToast(
                                this,
                                Strings.get(R.string.pa_success_message),
                                Toast.LENGTH_SHORT);
                        }
                    }
	            } else {
	            	// A missing "errorcode" throws JSONException and ends in the catch below.
	            	int errorCode = json.getInt("errorcode");

                    dismissSavingDialog();

                    // Codes 103, 205 and 104 each show a specific alert message; any other code
                    // gets the generic error dialog.
                    if (errorCode == 103) {
                        DialogUtils.showAlert(
                                this,
                                Strings.get(R.string.pa_invalid_card_title),
                                Strings.get(R.string.pa_invalid_card_error));
                    } else if (errorCode == 205) {
                        DialogUtils.showAlert(
                                this, 
                                Strings.get(R.string.pa_invalid_card_title), 
                                Strings.get(R.string.pa_active_session_error));
                    } else if (errorCode == 104) {
                        DialogUtils.showAlert(
                                this, 
                                Strings.get(R.string.pa_invalid_card_title), 
                                Strings.get(R.string.pa_amex_error_message));
                    } else {
                    	DialogUtils.showErrorDialog(this);
                    }

                    // Posted to the UI thread after the alert, following the same pattern as the
                    // tokenize failures.
                    runOnUiThread(new SaveCardFailedTask(this));
                }
	        } catch (JSONException e) {
	        	dismissSavingDialog();
	        	DialogUtils.showErrorDialog(this);
	            runOnUiThread(new SaveCardErrorTask(this));
	        }
	    } else {
	    	dismissSavingDialog();
            DialogUtils.showErrorDialog(this);
	        runOnUiThread(new SaveCardNoResponseTask(this));
	    }
	}
    
    /**
 	 * Handles the zone cash purchase response
 	 */
    protected void handlePurchaseResponse(ApiResponse response) {
		// The dialog is dismissed first, so it closes on success and on failure alike.
		dismissSavingDialog();
		JSONObject myJson = response.json;
	
	    try {
	        // A null body throws inside the try and lands in the generic catch, which shows the
	        // error dialog.
	        if (myJson.getInt("status") == 200) {
	            showZoneCashPurchased();
	        } else {
	        	DialogUtils.showAlert(
                    this, 
                    Strings.get(R.string.pa_invalid_card_title), 
                    Strings.get(R.string.csa_sp_auth_error));
	            runOnUiThread(new PurchaseFailedTask(this));
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        DialogUtils.showErrorDialog(this);
	        runOnUiThread(new PurchaseErrorTask(this));
	    }
	}

    /**
     * Zone cash was added, show user success dialog
     */
    private void showZoneCashPurchased() {
        // Shows the purchased amount formatted from buyAmountCents and passes
        // ZoneCashPurchasedListener to the dialog.
        DialogUtils.showDialog(
                this,
                Strings.get(R.string.zcp_zone_cash_purchased_title),
                Strings.format(
                        R.string.zcp_zone_cash_purchased_message, 
                        DialogUtils.formatCents(buyAmountCents)), 
                true,
                new ZoneCashPurchasedListener(this));
    }

    public void openZoneActivity() {
    	startActivity(new Intent(this, ZoneActivity.class));
    	finish();
    }

    /**
     * Sends user to either the session or the parking view
     */
    public void goToSession() {

    	Intent startIntent;
    	
    	// The new-UI setting picks a direct class or a fallback activity named by string;
    	// FLAG_ACTIVITY_CLEAR_TOP is set on either intent.
    	if (userSettings.isNewUiEnabled()) {
    		startIntent = new Intent(this, SessionActivity.class);
    	} else {
    		startIntent = new Intent().setClassName(this, "com.veldavik.mobile.fallback.ParkingActivity");
    	}
    	
    	startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
        finish();
    }

    public void goToPaymentMethods() {
        Intent paymentIntent;

        // Same new-UI or fallback choice as goToSession, but without the clear-top flag.
        if (userSettings.isNewUiEnabled())
            paymentIntent = new Intent(this, PaymentMethodActivity.class);
        else
            paymentIntent = new Intent().setClassName(this, "com.veldavik.mobile.fallback.PaymentMethodFallbackActivity");

        startActivity(paymentIntent);
        finish();
    }

    public void goToCreatePin() {
		// Each goTo method finishes this activity after starting the next one, so back does not
		// return to the form.
		Intent createPin = new Intent(this, CreatePinActivity.class);
		startActivity(createPin);
		finish();
    }

    public void goToCardPreview() {
        startActivity(new Intent(this, CardPreviewActivity.class));
        finish();
    }
    
    /**
     * Resets label colors once their associated inputs have been filled out
     */
    final void updateLabelColors() {
    	// Only restores the normal label colour for filled fields, and only when the full billing
    	// address is required; it never sets the error colour.
    	String zip = zipCodeTextBox.getText().toString();
    	String name = nameOnCardTextBox.getText().toString();
    	String addy1 = addressLine1TextBox.getText().toString();
    	String city = cityTextBox.getText().toString();
    	String cardNumber = cardNumberTextBox.getText().toString();
    	
    	if (userSettings.requiresFullBillingAddress()) {
	        if (name.length() > 0) {
	            nameOnCardTextView.setTextColor(getResources().getColor(R.color.label_color));
	        }
	        if (addy1.length() > 0) {
	            addressLine1TextView.setTextColor(getResources().getColor(R.color.label_color));
	        }
	        if (city.length() > 0) {
	            cityTextView.setTextColor(getResources().getColor(R.color.label_color));
	        }
	        if (zip.length() > 0) {
	            zipCodeTextView.setTextColor(getResources().getColor(R.color.label_color));
	        }
	        if (cardNumber.length() > 0) {
	            cardNumberTextView.setTextColor(getResources().getColor(R.color.label_color));
	        }
    	}
    }

    /**
     * Checks whether a complete numeric zip code has been entered
     */
    final void checkZipCode() {
        // The keyboard is hidden once exactly five numeric characters are entered; the length is
        // logged on each call.
        final int length = zipCodeTextBox.getText().length();
        Logger.log("length of input = " + length);

        if (length == 5 && isNumeric(zipCodeTextBox.getText().toString())) {
            DialogUtils.hideSoftKeyboard(this);
        }
    }

    public boolean isNumeric(String str) {
        // Accepts an optional sign, digits and an optional decimal point before at least one
        // digit; "12345" and "-1.5" match, "1234a" and "" do not.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Returns digits only
     * @param in
     * @return string of only chars 0-9
     */
    private String digitsOnly(CharSequence in) {
        // Strips every non-digit; "4111-1111" becomes "41111111".
        return in.toString().replaceAll("[^0-9]", "");
    }
    
    public void onBackButtonClick(View v) {
    	onNavigateBack();
    }

    public void onPrivacyClick(View v) {
    	// Opens the operator's privacy URL in whatever app handles ACTION_VIEW.
    	Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userSettings.getPrivacyUrl()));
    	startActivity(webIntent);
    }

    /**
     * Checks to see if popup is showing and then hides it
     */
    private void dismissSavingDialog() {
        try {
            // Safe to call when the dialog is null or already hidden; any exception from dismiss
            // is ignored.
            if ((savingDialog != null) && savingDialog.isShowing()) {
            	savingDialog.dismiss();
            }
        } catch (final Exception e) {
            // Nothing to do
        }
    }

    /**
     * Shows a busy animated spinner with a loading indicator
     */
    private void showLoadingDialog(){
		// Shows the dialog and also starts the card lookup; handleCardLookup is where the dialog
		// is dismissed.
		loadingDialog.show();
		
		new Thread(new CardLookupTask(this)).start();
    }

    /**
     * Checks to see if popup is showing and then hides it
     */
    final void dismissLoadingDialog() {
        try {
            if ((loadingDialog != null) && loadingDialog.isShowing()) {
            	loadingDialog.dismiss();
            }
        } catch (final Exception e) {
            // Nothing to do
        }
    }

    final void handleCardLookup(ApiResponse response) {
     	// Lookup runs only for logged-in users, so the 404 and other-status branches reach
     	// onNavigateBack with loggedIn true and open LoginActivity, unless missingCardOnFile is
     	// set.
     	final JSONObject myJson = response.json;

     	if (myJson != null) {
	        try {
				int status = myJson.getInt("status");

		        if (status == 200) {
		        	final JSONObject data = myJson.getJSONObject("data");
		        	// isNull is true for both a missing key and a JSON null, so either one leaves
		        	// cardId null.
		        	cardId = data.isNull("cardid") ? null : data.getString("cardid");
		        	newCardOk = data.isNull("newCardOk") ? false : data.getBoolean("newCardOk");

		        	// When newCardOk is false, the loading dialog is left for
		        	// ShowExistingCardTask; a missing cardDetails throws and ends in the catch.
		        	if (newCardOk) {
		        		dismissLoadingDialog();
		        	} else {
		        		final JSONObject cardDetails = data.getJSONObject("cardDetails"); 
						// optString returns an empty string when "tail" is missing, instead of
						// throwing.
						final String tail = cardDetails.optString("tail");
		        		runOnUiThread(new ShowExistingCardTask(this, tail));
		        	}
		        } else if (status == 404) {
                    dismissLoadingDialog();

                    // Error Finding card in the system
                    onNavigateBack();
		        } else {
                    dismissLoadingDialog();
                    onNavigateBack();
                }
			} catch (final JSONException e) {
                dismissLoadingDialog();
                DialogUtils.showErrorDialog(this);
			}
	     } else {
	    	 // With no response body, the dialog is dismissed and an error shown, but the activity
	    	 // stays open.
	    	 dismissLoadingDialog();
           DialogUtils.showErrorDialog(this);
	     }
    }
}
