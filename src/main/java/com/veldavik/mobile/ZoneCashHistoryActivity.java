/*
 * Shows the transaction history of one zone-cash offer whose id, name and balance arrive as intent
 * extras. initViews fills the header, shows a loading dialog and runs HistoryLoadRunnable on a new
 * thread. onHistoryResponse posts the handling of a response to the UI thread. Back first
 * collapses an expanded entry; otherwise both back paths reopen ZoneCashListActivity and finish
 * this screen.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.HistoryEntry;

import java.util.ArrayList;

public class ZoneCashHistoryActivity extends BaseActivity {

	TextView noHistoryText;
	TextView balanceText;
	ProgressDialog loadingDialog;
	ListView historyList;
	String offerId;
	private String offerName;
	private TextView nameText;
	ArrayAdapter<HistoryEntry> entryAdapter;
	String offerBalance;
	int selectedIndex;
	HistoryEntry selectedEntry;
	ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
	AdapterView.OnItemClickListener itemClickListener = new HistoryItemClickListener(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone_cash_history);

		Intent extras = this.getIntent();
		// Without extras, the offer id, name and balance stay null.
		if (extras.getExtras() != null) {
			offerId = extras.getExtras().getString("offerId");
			offerName = extras.getExtras().getString("offerName");
			offerBalance = extras.getExtras().getString("offerCurrentBalance");
		}
		screenType = ScreenType.OTHER;
		
		initViews();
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
	public void onNavigateBack()
	{
		// Back collapses the entry at selectedIndex if it is expanded and stops there;
		// selectedIndex must be a valid index into entries whenever the list is non-empty.
		if (entries.size() > 0) {
			HistoryEntry entry = entries.get(selectedIndex);
			if (entry.expanded) {
				entry.expanded = false;
				entryAdapter.notifyDataSetChanged();
				return;
			}
		}

		openZoneCashList();
	}


	
	@Override
	public void onNavigateNext()
	{
	}

	/**
	 * The on-screen back button skips the collapse step and always returns to the list.
	 */
	public void onBackButtonClick(View v) {
		openZoneCashList();
	}

	public void openZoneCashList() {
		Intent intent = new Intent(this, ZoneCashListActivity.class);
		startActivity(intent);
		this.finish();
	}

	/*
	 * Sets up the views and loads the offer history in the background.
	 */
	public void initViews() {
		noHistoryText = (TextView) findViewById(R.id.no_history);

		historyList = (ListView) findViewById(R.id.zone_cash_history_list);
		historyList.setOnItemClickListener(itemClickListener);
		
		balanceText = (TextView) findViewById(R.id.currentBalText);
		nameText = (TextView) findViewById(R.id.zoneCashNameText);
		nameText.setText(offerName);
		
		loadingDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.zch_loading));
		loadingDialog.show();
		
		Thread t = new Thread(new HistoryLoadRunnable(this));
		t.start();
	}

	void onHistoryResponse(ApiResponse response) {
		// Can be called from the loader thread; the view updates run on the UI thread.
		runOnUiThread(new HistoryResponseRunnable(this,response));
	}
	
	@Override
	public void clearDialogs()
	{
		loadingDialog = null;
	}
}
