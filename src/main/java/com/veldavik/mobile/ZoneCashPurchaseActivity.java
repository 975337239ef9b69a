/*
 * Lets the user pick a purchase amount and an auto-recharge amount for a zone cash offer, then
 * either confirms the purchase or, during white-label signup, passes the choice on to the payment
 * screen. Both spinners use their own adapters over one shared amounts list. loadOffers shows the
 * loading dialog and runs the offers request on a worker thread, and onResponse posts its reply to
 * a UI-thread task. handleResult reads the reply's status to choose between the zone screen and
 * payment. The signup flag, read from the intent in onCreate, decides both the back action and
 * what the accept button does.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.OfferPackage;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.ZoneAmount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZoneCashPurchaseActivity extends BaseActivity {
	
	public static final String TAG = "ZoneCash";
	
    ArrayAdapter<ZoneAmount> purchaseAdapter;
    ArrayAdapter<ZoneAmount> rechargeAdapter;
    
    Spinner purchaseSpinner;
    Spinner rechargeSpinner;
    
    LinearLayout rechargeView;
    ProgressDialog loadingDialog;
    
    /**
     * Boxed so they can be unset; in signup mode both must be set before onOfferRechargeClick,
     * since Bundle.putInt unboxes them and a null throws NullPointerException.
     */
    Integer buyAmountCents;
    Integer rechargeAmountCents;
    /**
     * Body text of the purchase confirmation dialog; starts empty.
     */
    private String message = "";
    
    List<ZoneAmount> amounts;
    private AdapterView.OnItemSelectedListener rechargeListener;
    private AdapterView.OnItemSelectedListener purchaseListener;
    
    /**
     * Its id must be a numeric string, because the signup path parses it with Integer.parseInt,
     * which throws NumberFormatException otherwise.
     */
    OfferPackage selectedOffer;
    
    private FrameLayout overlay;
    private ParkerSession zoneInfo;
    private DurationRequest purchaseHelper;
    private LinearLayout headerView;
    
    /**
     * Set by onCreate; changes the back target and the accept action to the signup flow.
     */
    private boolean isWhitelabelSignup     = false;
    
    TextView autoRechargeText;
    TextView accountAutoRechargeText;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_purchase);
        
        final Bundle extras = getIntent().getExtras();
        
        // Only the presence of the key counts, so its value is ignored; getExtras returns null
        // when the intent carries no extras, hence the null check.
        if (extras != null && extras.containsKey("whitelabelsignupzonecash")){
            isWhitelabelSignup = true;
        }
        
        setupUI(findViewById(R.id.parent));
        initViews();
    }
    
    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onNavigateBack() {
        // During signup, back returns to the profile screen with the flag passed on as int 1;
        // otherwise it opens a fresh offer list, because the list finished itself on the way here.
        if (isWhitelabelSignup){
            Intent i = new Intent(this, ProfileActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("whitelabelsignupzonecash", 1);
            i.putExtras(bundle);
            startActivity(i);
            finish();
            
        }else{
            Intent i = new Intent(this, ZoneCashListActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onNavigateNext() {
        
    }
    
    public void onBackButtonClick(View view)
    {
         onNavigateBack();
    }
    
    private void initViews() {
        
        slidingEnabled = false;
        
        loadingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.loading));
        rechargeView = (LinearLayout) findViewById( R.id.rechargeView );
        
        final TextView headerText = (TextView) findViewById(R.id.purchaseheadertext);
        
        autoRechargeText = (TextView)findViewById( R.id.auto_recharge );
        accountAutoRechargeText = (TextView)findViewById( R.id.accountauto_recharge );
        
        // The company name is filled into the header description's placeholder.
        headerText.setText(String.format(Strings.get(R.string.zcp_top_description), Strings.get(R.string.company_name)));
        ((Button) findViewById( R.id.btnCancelOffer )).setVisibility(View.GONE);
        
        rechargeSpinner = (Spinner) findViewById( R.id.rechargeAmountSpinner );
        // Both adapters below wrap this same list, so adding amounts to it and notifying the
        // adapters fills both spinners.
        amounts = new ArrayList<ZoneAmount>();
        rechargeAdapter = new ArrayAdapter<ZoneAmount>
        (this, R.layout.spinner_row, R.id.spinnerRow, amounts); 
        
        rechargeAdapter.setDropDownViewResource(R.layout.spinner_row);
        
        purchaseSpinner = (Spinner) findViewById(R.id.purchaseAmountSpinner);
        purchaseAdapter = new ArrayAdapter<ZoneAmount>(this, R.layout.spinner_row, R.id.spinnerRow, amounts);
        purchaseAdapter.setDropDownViewResource(R.layout.spinner_row);
        
        final String userId = AppPrefs.getUserId(this);
        loadOffers(userId);
        
        rechargeListener = new ZoneCashRechargeAmountListener(this);
        rechargeSpinner.setOnItemSelectedListener(rechargeListener);
        
        purchaseListener = new ZoneCashPurchaseAmountListener(this);
        purchaseSpinner.setOnItemSelectedListener(purchaseListener);
        
        ((Button) findViewById(R.id.btnOfferAccept)).setText(Strings.get(R.string.zcp_review_button));
        ((Button) findViewById(R.id.btnCancelOffer)).setText(Strings.get(R.string.activity_zone_cash_purchase_cancel_offer));
    }
    
    protected void loadOffers(final String userId) {
        // The dialog is shown before the worker starts so it covers the whole request;
        // dismissDialog hides it again.
        loadingDialog.show();
        new Thread(new ZoneCashOffersLoadTask(this, userId)).start();
    }
    
   protected void onResponse(ApiResponse response){
        runOnUiThread(new ZoneCashOffersResultTask(this, response, this));
    }
    
    final void dismissDialog(){
        // Any exception from dismiss is swallowed, for example when the dialog's window has
        // already gone with the activity.
        try{
            if (loadingDialog != null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }catch(Exception e){
            //DO NOTHING
        }
    }
    
    
    public void onOfferRechargeClick(View view){
        if (isWhitelabelSignup){
         
            final Bundle bundle = new Bundle();
            bundle.putInt("whitelabelsignupzonecash", 1);
            // The payment screen receives the offer id, both amounts in cents and the signup flag
            // as int extras.
            bundle.putInt("offerid", Integer.parseInt(selectedOffer.getId()));
            bundle.putInt("buyamountincents", buyAmountCents);
            bundle.putInt("rechargeamountincents", rechargeAmountCents);
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            
        }else{
            // Outside signup, purchase goes through a confirmation dialog whose body is message.
            final ConfirmDialog confirm = new ConfirmDialog(this, 0, Strings.get(R.string.csa_please_confirm), message, new ZoneCashPurchaseConfirmListener(this, this), new ZoneCashPurchaseCancelListener(this));
            confirm.setPositiveText(Strings.get(R.string.dpa_ok_confirmation));
            confirm.show();
        }
    }
    
    /**
     * Status 200 opens the zone screen and any other status, such as 402, opens payment. A missing
     * status or null JSON throws, the exception is only printed and the user stays here with the
     * dialog already dismissed.
     */
    protected void handleResult(ApiResponse response) {
        dismissDialog();
        final JSONObject object = response.json;
        int status;
        try{
            status = object.getInt("status");
            if(status == 200){
                goToZone();
            }
            else{
                goToPayment();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void goToPayment(){
        // Opened without extras, unlike the signup path in onOfferRechargeClick.
        final Intent i = new Intent(this, PaymentActivity.class);
        startActivity(i);
        finish();
    }
    
    public void goToZone(){
        final Intent k = new Intent(this, ZoneActivity.class);
        startActivity(k);
        finish();
    }
    
    public void onHelpClick(View v){
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
    }
    
    public void onOverlayClicked(View v){
        // Hides whichever view was clicked, so it is meant for the overlay's own click handler.
        v.setVisibility(View.GONE);
    }

    @Override
    public void clearDialogs() {
        // Only drops the reference; the dialog is not dismissed here.
        loadingDialog = null;
    }
}
