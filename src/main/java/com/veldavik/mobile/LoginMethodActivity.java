/*
 * Lets the user choose a sign-in method (Facebook, phone or email) from the options the stored
 * operator settings enable, then sends a signed-in user on to the right screen. onCreate reads the
 * launch extras, setupButtons hides disabled options, and if exactly one option is left it either
 * returns to the welcome screen or clicks that option itself. checkSession then starts a Facebook
 * login when a stored Facebook session string exists. Server replies are handed to the UI thread,
 * where handleLoginResponse saves payment, email, reminder and help-number flags before
 * onNavigateNext picks the destination. userInfo is set in setupButtons and read later by
 * navigation and response handling.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.veldavik.mobile.transit.model.ZoneEntry;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMethodActivity extends BaseActivity
{
    /**
     * True only when the extras contain the "isSignUp" key; the stored value of that extra is
     * never read.
     */
    private boolean isSignUp;
    /**
     * Set from the presence of the "isBack" key alone, so any value, even false, counts.
     */
    private boolean isBack;
    /**
     * Operator settings used to decide which buttons show and where navigation goes; a default
     * AppConfig replaces it when parsing fails.
     */
    private AppConfig userInfo;
    
    private LoginButton facebookButton;
    private Button emailButton;
    private Button phoneButton;
    
    private PPTextView headerText;
    
    /**
     * Created only when Facebook login is enabled, so it stays null otherwise; dismissProgress
     * checks for null before using it.
     */
    private ProgressDialog progressDialog;
    GraphUser user;
    
    private View.OnClickListener facebookClickListener = new FacebookClickListener(this);
  
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.log("Loginmethod destroyed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_method);
        setupUI(findViewById(R.id.parent));
        // Extras are null when the activity is started without any, so both flags then keep their
        // default of false.
        Bundle param = getIntent().getExtras();
        if( param != null)
        {
            if (param.containsKey("isSignUp"))
                isSignUp = param.containsKey("isSignUp");
            
            isBack = param.containsKey("isBack");
        }
        //Setup button events
        setupButtons();

        // Must follow setupButtons, because a Facebook login uses the progress dialog created
        // there.
        checkSession();
    }
    
    private void setupButtons()
    {
        // count tallies the visible login options and tempButton keeps the last enabled one, so
        // when count is 1 tempButton is the only option shown.
        int count = 0;
        Button tempButton = null;
        facebookButton = (LoginButton)findViewById(R.id.fbLoginButton);
        phoneButton = (Button)findViewById(R.id.phoneButton);
        emailButton = (Button)findViewById(R.id.emailButton);
        
        headerText = (PPTextView)findViewById(R.id.loginTypeHeader);
        // The company name string is inserted into the lt_message template.
        String headerString = Strings.get(R.string.lt_message, new Object[]{Strings.get(R.string.company_name)});
        headerText.setText(headerString);
        
        try
        {
            // Any exception here, such as malformed stored JSON, falls back to a default AppConfig
            // instead of stopping the screen.
            JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
            this.userInfo = new AppConfig(json);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            this.userInfo = new AppConfig();
        }
        
        //Allow facebook login
        if(!userInfo.isFacebookLoginEnabled())
            facebookButton.setVisibility(Button.GONE);
        else
        {
            tempButton = facebookButton;
            ++count;
            facebookButton.setText(Strings.get(R.string.suw_fbsu_signup));
            facebookButton.setOnClickListener(facebookClickListener);
            
            // Read permissions are requested only when no Facebook session is active yet.
            if(Session.getActiveSession() == null)
            {
                Logger.log("requesting facebook permissions");
		facebookButton.setReadPermissions(Arrays.asList("user_birthday","email"));
            }
            
            //Progress dialog
            this.progressDialog = DialogUtils.createProgressDialog(this, getString(R.string.suw_fbsu_fb_progress));
        }
        
        //Allow phone login
        if(!userInfo.isPhoneLoginEnabled())
            phoneButton.setVisibility(Button.GONE);
        else
        {
            tempButton = phoneButton;
            ++count;
        }
        
        //Allow email login
        if(!userInfo.isEmailLoginEnabled())
            emailButton.setVisibility(Button.GONE);
        else
        {
            tempButton = emailButton;
            ++count;
        }
        
        // For example, if only email is enabled then count is 1 and tempButton is emailButton, so
        // its click handler runs at once; with isBack set the user is sent back to the welcome
        // screen instead.
        if(count == 1)
        {
            if(isBack)
                this.onNavigateBack();//Go back to Welcome screen
            else
                tempButton.performClick();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    // EXIT **************************************************************************

    @Override
    public void onNavigateBack()
    {
        // Opens the welcome screen with no clear flags and finishes this activity.
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        this.finish();
    }

    // PUBLIC METHODS ****************************************************************

    @Override
    public void onNavigateNext()
    {
        Intent intent = null;
        ArrayList<ParkerEntry> parkerEntries = SessionManager.getParkerEntries();
        ArrayList<ZoneEntry> zoneEntries = SessionManager.getZoneEntries();
        
        // A white-label operator in signup mode 1 with an incomplete profile is sent to the
        // profile screen first, ahead of any active parking or zone session.
        if(this.userInfo.isWhitelabel() && this.userInfo.getSignupMode() == 1 && !SessionManager.isProfileComplete())
        {
            Bundle bundle = new Bundle();
            bundle.putInt("whitelabelsignupzonecash", 1);
            intent = new Intent(this, ProfileActivity.class);
            intent.putExtras(bundle);
        }
        else if (parkerEntries != null && parkerEntries.size() > 0)
        {
            //Go to session
            intent = new Intent(this, SessionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The last entry in the list is treated as the active one; with three entries, index 2
            // is used.
            int parkerId = parkerEntries.get((parkerEntries.size() - 1)).getId();
            Bundle bundle = new Bundle();
            bundle.putInt("parkerentryid", parkerId);
            intent.putExtras(bundle);
        }
        else if(zoneEntries != null && zoneEntries.size() > 0)
        {
            intent = new Intent().setClassName(this, "com.veldavik.mobile.transit.ParkingActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For transit, the parker entry id is read from the zone entry and passed under the
            // same "parkerentryid" key.
            int parkerId = zoneEntries.get((zoneEntries.size() - 1)).getParkerEntryId();
            Bundle bundle = new Bundle();
            bundle.putInt("parkerentryid", parkerId);
            intent.putExtras(bundle);
        }
        else if(this.userInfo.isParkingEnabled())
            intent = new Intent(this, ZoneActivity.class);
        else if(this.userInfo.isTransitEnabled())
            intent = new Intent().setClassName(this, "com.veldavik.mobile.transit.TransitActivity");
        else
        {
            // If neither parking nor transit is enabled, the zone screen is still opened as a
            // fallback.
            Logger.log("Not Parking nor Transit enabled!!!");
            intent = new Intent(this, ZoneActivity.class);
        }

        this.startActivity(intent);
        this.finish();
    }

    public void onBackButtonClick(final View v)
    {
        Intent intent = new Intent(this, WelcomeActivity.class);
        this.startActivity(intent);
        this.finish(); //Destroy LoginMethodActivity
    }

    public void onPhoneButtonClick(final View v)
    {
        Intent intent = new Intent(this, MobileVerificationActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    public void onEmailButtonClick(final View v)
    {
        // Either value of isSignUp opens EmailVerificationActivity.
        Intent intent = !this.isSignUp ? new Intent(this, EmailVerificationActivity.class) : new Intent(this, EmailVerificationActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    // PRIVATE methods ***************************************************************
    
    private void checkSession()
    {
        prepareScreen();
        // A non-empty stored Facebook session starts a Facebook login automatically; an empty one
        // just resets the PIN box.
        final String fbSession = AppPrefs.getFacebookSession(this);
        
        if(fbSession.length() > 0)
        {
            this.loginWithFacebook();
        }
        else
        {
            this.resetPinBox();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK passes the result on to the Facebook session and retries the login; a
        // cancel or failure just hides the progress dialog.
        if(resultCode == RESULT_OK)
        {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            Logger.log("fb session");
            Logger.log("session info = " + Session.getActiveSession());
            this.loginWithFacebook();
        }
        else
        {
            dismissProgress();
        }
    }
    
    protected void loginWithFacebook()
    {
        Logger.log("" + Session.getActiveSession());
        Logger.log("Logging into Facebook");
        this.progressDialog.show();
        Session.openActiveSession(this, true, new FacebookLoginCallback(this));
    }
    
    final void sendFacebookLogin()
    {
        // The server call runs on its own thread, because Android does not allow network access on
        // the main thread.
        new Thread(new FacebookLoginRunnable(LoginMethodActivity.this)).start();
    }
    
    /* Handle facebook login response from server */
    protected void onLoginResponse(ApiResponse response){
        // The response may arrive on a worker thread, so it is posted to the UI thread before any
        // dialog or view is touched.
        this.runOnUiThread(new LoginResponseRunnable(this, response));
    }
    
  
    protected void fetchProfile()
    {
        new Thread(new FetchProfileRunnable(this)).start();
    }

    void handleLoginResponse(ApiResponse response)
    {
        JSONObject json = response.json;
        // A null JSON body is treated as a connection failure, and the listener decides what
        // happens next.
        if(json == null)
        {
            DialogUtils.showConnectionError(this, new NoConnectionDialogListener(LoginMethodActivity.this));
        }
        else
        {
            try
            {
                // Only status 200 syncs parking and transit data, but the field reads and
                // navigation below run for any reply that parses.
                if(json.getInt("status") == 200)
                {
                    //Handle parking data, transit data from server
                    ParkingDataSync.sync(json, userInfo.isParkingEnabled(), userInfo.isTransitEnabled());
                }
                
                //check if there's a payment method
                if(json.has("data"))
                {
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // records that there is no payment card.
                    if (!json.getJSONObject("data").isNull("paymentcard"))
                        SessionManager.setHasPaymentCard(true);
                    else
                        SessionManager.setHasPaymentCard(false);
                }
                
                //check if user has email
                if(json.has("data"))
                {
                    // getBoolean throws a JSONException when the value is not a boolean, and the
                    // catch below handles that.
                    if (!json.getJSONObject("data").isNull("hasemailaddress"))
                        AppPrefs.setHasEmailAddress(this, json.getJSONObject("data").getBoolean("hasemailaddress"));
                    else
                        AppPrefs.setHasEmailAddress(this, false);
                }
                //check if user want's to receive email
                if(json.has("data"))
                {
                    if (!json.getJSONObject("data").isNull("sendreminder"))
                        AppPrefs.setSendReminder(this, json.getJSONObject("data").getBoolean("sendreminder"));
                    else
                        AppPrefs.setSendReminder(this, false);
                }
                
                //Get help number
                if(json.has("data"))
                {
                    if (!json.getJSONObject("data").isNull("helpnumber"))
                        AppPrefs.setHelpNumber(this, json.getJSONObject("data").getString("helpnumber"));
                    else
                        AppPrefs.setHelpNumber(this, "");
                }
                
                // Navigation happens whatever the status was, as long as no JSONException was
                // thrown.
                this.onNavigateNext();
            } catch(JSONException e) {
                // This covers a status that is not an int, or a "data" field that is not an
                // object.
                DialogUtils.showConnectionError(this, new ProfileErrorDialogListener(LoginMethodActivity.this));
            }
        }
    }
    
    /**
     * Safe to call more than once: it does nothing when the dialog is null or already hidden, and
     * it swallows any error from dismiss.
     */
    final void dismissProgress()
    {
        try
        {
            // cancel progress dialog
            if ((progressDialog != null) && (progressDialog.isShowing())) 
            {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Ignore dismiss errors.
        }
    }
    
    /**
     * Clear all dialog objects so we don't have a memory leak.
     */
    @Override
    public void clearDialogs()
    {
        this.progressDialog = null;
    }
}
