/*
 * Lists the user's zone cash offers and lets them change or switch off an offer's auto-recharge,
 * renew an offer, open its history, or go buy new offers. onCreate builds the views and three
 * progress dialogs, shows the loading dialog and starts a background load. Network replies arrive
 * through handleResult, onPurchaseResponse and onSaveResponse, and each one passes the response to
 * a task run on the UI thread. startReup stores the chosen offer, the amount and the recharge
 * direction in fields before starting its request. Opening another screen from here finishes this
 * activity.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.adapter.OfferActionListener;
import com.veldavik.mobile.adapter.OfferService;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ZoneCashOffer;

import java.util.ArrayList;

public class ZoneCashListActivity extends BaseActivity implements OfferActionListener {
    public static final String              TAG = "ZoneCashList";
    ListView                                  zoneCashList;
    /**
     * Handed to SessionManager by onBuyNewOffers before the purchase screen opens.
     */
    ArrayList<ZoneCashOffer>              offers = new ArrayList<ZoneCashOffer>();
    ZoneCashOffer              selectedOffer;
    ProgressDialog loadingDailog;
    ProgressDialog offersDialog;
    ProgressDialog savingDailog;
    AdapterView.OnItemSelectedListener itemSelectedListener;
    /**
     * Amount from the last startReup call that passed its change check; 0 means auto-recharge is
     * being switched off.
     */
    int                                     selectedAmount;
    private TextView                        noOffersView;
    /**
     * True when the pending request enables auto-recharge and false when it disables it, matching
     * which task startReup started.
     */
    boolean                                 isRecharging;
    OfferService                            offerService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_list);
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
        finish();
    }
    
    @Override
    public void onNavigateNext() {
    }
    
    public void onBackButtonClick(View view) {
        onNavigateBack();
    }
    
    private void initViews() {
        slidingEnabled = true;
        // 1 = full-screen touch mode
        getSlidingMenu().setTouchModeAbove(1);
        
        noOffersView = (TextView) findViewById(R.id.no_offers);
        zoneCashList = (ListView) findViewById( R.id.parker_zonecash_list );
        itemSelectedListener = new ZoneCashListItemListener(this);
        
        // Only the loading dialog is shown now, to cover the background load; offersDialog is
        // shown by startReup, and savingDailog is created here but not shown anywhere in this
        // class.
        loadingDailog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zcl_loading) + "...");
        loadingDailog.show();
        offersDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zcp_getting_offers) + "...");
        savingDailog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zcl_saving) + "...");
        
        // The load runs on its own thread so the UI thread is not blocked while waiting on the
        // network.
        new Thread(new ZoneCashListLoadTask(this)).start();
    }
    
    void handleResult(ApiResponse response) {
    	// Called from worker threads, so the handling is posted to the UI thread, the only thread
    	// allowed to touch views.
    	runOnUiThread(new ZoneCashListResultTask(this, response));
    }
    
    /**
     * Swaps the list for the "no offers" message.
     */
    final void showEmptyState() {
        noOffersView.setVisibility(View.VISIBLE);
        zoneCashList.setVisibility(View.GONE);
    }
    
    /**
     * selectedOffer is set even when the guard below returns early. Example with a current
     * recharge amount of 2000: amount 2000 returns, 5000 starts the enable task, and 0 starts the
     * disable task only if auto-recharge is on.
     */
    public void startReup(View view, ZoneCashOffer offer, int amount) {
        final String offerId = offer.getId();
        selectedOffer = offer;
        // Act only on a changed non-zero amount, or when switching an active auto-recharge off
        if (!((offer.getRechargeAmount() != amount && amount != 0) || (amount == 0 && offer.isAutoRecharge()))) {
            return;
        }
        // The server flag is sent as text: "0" to turn auto-recharge off, "1" to turn it on.
        final String renew = amount == 0 ? "0" : "1";
        final String sessionId = AppPrefs.getSessionToken(this);
        selectedAmount = amount;
        Thread thread;
        if (amount == 0) {
            isRecharging = false;
            thread = new Thread(new ZoneCashDisableRechargeTask(this, sessionId, offerId, renew));
        } else {
            isRecharging = true;
            thread = new Thread(new ZoneCashEnableRechargeTask(this, sessionId, offerId, renew, amount));
        }
        // The dialog is shown before the thread starts so it is already visible when a fast reply
        // arrives.
        offersDialog.show();
        thread.start();
    }
    
    protected void onPurchaseResponse(ApiResponse response) {
    	runOnUiThread(new ZoneCashPurchaseResultTask(this, response));
    }
    
    public void onBuyNewOffers(View view){
        Intent i = new Intent(this , ZoneCashPurchaseActivity.class);
        // Offers travel to the purchase screen through SessionManager rather than as intent
        // extras; finishing removes this screen, and the purchase screen's back action opens a new
        // list instead.
        SessionManager.setOffers(offers);
        startActivity(i);
        finish();
    }
    
    
    @Override
    public void onRenewClick(View view, ZoneCashOffer offer) {
        selectedOffer = offer;
        // The recharge amount is formatted as cents and filled into both placeholders of the
        // confirm text; the confirm listener gets the offer, while the cancel listener gets only
        // the activity.
        ConfirmDialog confirm = new ConfirmDialog(this, 0, Strings.get(R.string.zcp_reup_offer_title), String.format(Strings.get(R.string.zco_reup_confirm), DialogUtils.formatCents(Integer.valueOf(selectedOffer.getRechargeAmount()).intValue()), DialogUtils.formatCents(Integer.valueOf(selectedOffer.getRechargeAmount()).intValue())), new ZoneCashReupConfirmListener(this, this, offer), new ZoneCashReupCancelListener(this));
        confirm.setPositiveText(Strings.get(R.string.zcp_review_button));
        confirm.show();
    }
    
    final void onSaveResponse(ApiResponse response) {
        runOnUiThread(new ZoneCashSaveResultTask(this, response));
    }
    
    @Override
    public void onHistoryClick(View view, ZoneCashOffer offer) {
        Intent i = new Intent(this, ZoneCashHistoryActivity.class);
        ZoneCashOffer o = offer;
        // The history screen receives the offer's id, name and current balance as extras under
        // these keys.
        i.putExtra("offerId", o.getId());
        i.putExtra("offerName", o.getName());
        i.putExtra("offerCurrentBalance", o.getCurrentBalance());
        startActivity(i);
        finish();
    }

    @Override
    public void clearDialogs() {
        // Only drops the references; none of the dialogs is dismissed here.
        savingDailog = null;
        loadingDailog = null;
        offersDialog = null;
    }
}
