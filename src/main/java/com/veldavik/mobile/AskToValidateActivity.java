package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.veldavik.mobile.adapter.FacebookSiteAdapter;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.PartnerSite;

import java.util.ArrayList;

/**
 * The activity retrieves the list of Facebook sites and allows user to enable or disable individual sites.
 */
public class AskToValidateActivity extends BaseActivity
{
	/** progress dialog instance */
	ProgressDialog progressDialog;
	/** a list to hold all the site data */
	ArrayList<PartnerSite> sites;
	/** list view to show the data */
	ListView sitesListView;
	/** adapter instance to connect the list view to the data object */
	FacebookSiteAdapter sitesAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// create activity
	    super.onCreate(savedInstanceState);
	    // The layout must be set before setupUI and loadSites, which look up views in it.
	    setContentView(R.layout.activity_ask_to_validate);

	    // user touches outside of soft keyboard
	    setupUI(findViewById(R.id.parent));
	    
	    // screen open, set type as "other" for context-sensitive help click handler
	    screenType = ScreenType.OTHER;
	    
	    // load the sites data and setup the list view
	    loadSites();
	}
	
	/**
	 * Also reached from the back button through onBackButtonClick.
	 */
	@Override
	public void onNavigateBack()
	{
		// default user click action - close this activity
		finish();
	}

	@Override
	public void onNavigateNext() {
		// do nothing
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

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Logged after super.onDestroy has run.
		Logger.log("asktovalidate activity destroyed");
	}
	
	/**
	 * Load all sites data and initialise the list view.
	 */
	private void loadSites()
	{
		// create progress dialog
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.vw_fb_gathering_data));
		// read sites list from session manager
		sites = SessionManager.getSites();
		// the list view where all the sites will be shown
		sitesListView = (ListView) findViewById(R.id.facebook_sites_list);
		// set item click listener for the list view
		sitesListView.setOnItemClickListener(itemClickListener);
		// setup the list view
		setupSitesAdapter();
	}
	
	/**
	 * Initialise the adapter and connect that to the site data array list and the list view.
	 */
	private void setupSitesAdapter()
	{
		// init list view adapter with the sites array list
		sitesAdapter = new FacebookSiteAdapter(this, R.layout.facebook_site_detail, sites);
		// attach this adapter to the list view
		sitesListView.setAdapter(sitesAdapter);
	}
	
	/**
	 * Listener for list view click, it will mark the site as active or inactive depending on the current status.
	 * Also it will change the progress bar position and status icon.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		// Runs on the UI thread for each row tap. The row position is used both as the index into
		// sites and as the index passed to SessionManager.setSiteActive, so it relies on the
		// adapter being built over this same list in the same order. The status is flipped in
		// memory before updateSiteStatus so the row is redrawn with the new state, and only then
		// saved.
		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView, int index, long rowId)
		{
			// read site from site list
			PartnerSite site = sites.get(index);
			// toggle site status
			site.active = ((site.active == true ? false : true));
			// change the progress bar position and status icon
			sitesAdapter.updateSiteStatus((ImageView) clickedView.findViewById(R.id.facebook_site_status_icon),
						   (ProgressBar) clickedView.findViewById(R.id.facebook_site_proximity),
						   site, index);
			// save the site status to local storage
			SessionManager.setSiteActive(index, site.active);
		}
	};

	/**
	 * Called when the back button is clicked, calls the onNavigateBack() method.
	 * 
	 * @param v button that is clicked
	 */
	public void onBackButtonClick(View v)
	{
		onNavigateBack();
	}

	@Override
	public void clearDialogs() {
		// do nothing
	}
}
