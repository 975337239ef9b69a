/*
 * Shows the partner sites held by SessionManager in a list. onCreate calls loadPartners, which
 * shows a progress dialog, reads the sites and binds the list view. populateList then wraps the
 * sites in a PartnerAdapter and dismisses the dialog. All of this runs on the calling thread, so
 * the dialog is shown and dismissed within the same onCreate call.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldavik.mobile.adapter.PartnerAdapter;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.PartnerSite;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;

public class ValidationPartnerActivity extends BaseActivity{

	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		
		Logger.log("ValidationPartner Activity");
		setContentView(R.layout.activity_validation_partner);
		setupUI(findViewById(R.id.parent));
		screenType = ScreenType.OTHER;
	    
		loadPartners();

	}

	public void onNavigateBack() {
		finish();
	}

	public void onNavigateNext() {

	}

	public void onStart(){
		super.onStart();
	}
	
	public void onStop(){
		super.onStop();
	}
	
	//load the validation partners
	ProgressDialog progressDialog;
	ArrayList<PartnerSite> sites;
	ListView partnerListView;
	/**
	 * Sets sites, partnerListView and progressDialog before calling populateList, which reads all
	 * three; calling populateList earlier would hit null fields.
	 */
	private void loadPartners(){
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.atvw_displaying_businesses));
		progressDialog.show();
		sites = SessionManager.getPartnerSites();
		partnerListView = (ListView)findViewById(R.id.validation_partners_list);
		// The attached listener has an empty onItemClick, so tapping a row has no effect.
		partnerListView.setOnItemClickListener(itemClickListener);
		populateList();
			
	}//end-->loadPartners
	
	
	//populate the list.
	PartnerAdapter adapter;
	private void populateList(){
		// Calls toString on the whole list, so sites must be non-null by this point.
		Logger.log("partner sites array = "+sites.toString());
		adapter = new PartnerAdapter(this,sites);
		partnerListView.setAdapter(adapter);
		// dismiss() keeps the dialog object. Only clearDialogs drops the reference.
		progressDialog.dismiss();
		
		
	}//end-->populateList();
	
	
	/* List View Click Listener */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			
		}
		
	};//end-->itemClickListener
	
	
	
	
	//on help click
	public void onHelpClick(View v){
		
	}//end-->onHelpClick()
	
	
	
	//back button click
	public void onBackButtonClick(View v){
		// The back button and back navigation share one path, and both end in finish().
		onNavigateBack();
	}//end-->onBackButtonClick()
	
	public void clearDialogs(){
		progressDialog = null;
	}

}//end-->ValidationPartnerActivity
