/*
 * Builds one row per zone cash offer from a fixed layout with the offer's name and formatted
 * balance. Renew and history taps go to the OfferActionListener with that row's offer, and
 * bindRecharge fills the recharge spinner, which reports to one listener that all rows share.
 */
package com.veldavik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ZoneAmount;
import com.veldavik.mobile.util.ZoneCashOffer;

import java.util.List;

/**
 * The rows of the zone cash list: each offer's name and balance, its auto-recharge amount (a
 * spinner whose tag is the offer; the listener hears a new choice), renew and history.
 */
public class OfferService extends ArrayAdapter<ZoneCashOffer> {

	private final OfferActionListener listener;
	/**
	 * Shared by every row's spinner, so it tells the offers apart by the spinner's tag.
	 */
	private final AdapterView.OnItemSelectedListener rechargeListener;

	public OfferService(Context context, List<ZoneCashOffer> offers, OfferActionListener listener,
			AdapterView.OnItemSelectedListener rechargeListener) {
		super(context, R.layout.zone_cash_offer_row, offers);
		this.listener = listener;
		this.rechargeListener = rechargeListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The balance string must be a whole number of cents for Integer.parseInt; for example
		// "1250" is shown as formatCents(1250).
		final ZoneCashOffer offer = getItem(position);
		// A new row is inflated on each call and convertView is never reused, so each row's click
		// listeners capture only its own offer.
		View row = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_offer_row, parent, false);
		((TextView) row.findViewById(R.id.offerName)).setText(offer.getName());
		((TextView) row.findViewById(R.id.offerBalance)).setText(Strings.get(R.string.zcl_balance,
				DialogUtils.formatCents(Integer.parseInt(offer.getCurrentBalance()))));

		bindRecharge((Spinner) row.findViewById(R.id.offerRechargeSpinner), offer, rechargeListener);

		row.findViewById(R.id.offerRenew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRenewClick(v, offer);
			}
		});
		row.findViewById(R.id.offerHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHistoryClick(v, offer);
			}
		});
		return row;
	}

	/**
	 * The spinner offers the offer's recharge amounts with the current one selected; its tag is the
	 * offer.
	 */
	public static void bindRecharge(Spinner recharge, ZoneCashOffer offer,
			AdapterView.OnItemSelectedListener listener) {
		List<ZoneAmount> choices = offer.getRechargeChoices();
		recharge.setAdapter(new ArrayAdapter<ZoneAmount>(recharge.getContext(), R.layout.spinner_row,
				R.id.spinnerRow, choices));
		// The target is the recharge amount when auto-recharge is on and 0 when it is off, so with
		// it off the 0-cent choice is selected. A later equal choice wins over an earlier one, and
		// with no match the spinner keeps its default selection.
		for (int i = 0; i < choices.size(); i++)
			if (choices.get(i).getCents() == (offer.isAutoRecharge() ? offer.getRechargeAmount() : 0))
				recharge.setSelection(i);
		recharge.setTag(offer);
		// Attached last, so when the listener hears a choice the tag already names this offer.
		recharge.setOnItemSelectedListener(listener);
	}
}
