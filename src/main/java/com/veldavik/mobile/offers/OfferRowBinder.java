package com.veldavik.mobile.offers;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapter.OfferService;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ZoneAmount;
import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * Adds a zone cash offer the parker holds to the zone cash payment screen as a row: a check box
 * with its name and balance, its auto-recharge amount and renew, each telling the callbacks.
 */
public class OfferRowBinder {

	private Activity activity;

	public OfferRowBinder(Activity activity) {
		attach(activity);
	}

	/**
	 * The screen the rows are made for now.
	 */
	public void attach(Activity activity) {
		this.activity = activity;
	}

	public void bind(LinearLayout parent, final ZoneCashOffer offer, final OfferActionCallbacks callbacks) {
		View row = activity.getLayoutInflater().inflate(R.layout.zone_cash_pay_row, parent, false);
		row.setSelected(offer.isSelected());
		CheckBox check = (CheckBox) row.findViewById(R.id.offerCheck);
		check.setText(offer.getName() + "  " + Strings.get(R.string.zcl_balance,
				DialogUtils.formatCents(Integer.parseInt(offer.getCurrentBalance()))));
		check.setChecked(offer.isChecked());
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onExistingOfferChecked(v, offer);
			}
		});
		row.findViewById(R.id.offerRenew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onReupOfferClick(v, offer);
			}
		});
		OfferService.bindRecharge((Spinner) row.findViewById(R.id.offerRechargeSpinner), offer,
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
						callbacks.onOfferAutoRechargeToggle(spinner, offer,
								((ZoneAmount) spinner.getItemAtPosition(position)).getCents());
					}

					@Override
					public void onNothingSelected(AdapterView<?> spinner) {
					}
				});
		parent.addView(row);
	}
}
