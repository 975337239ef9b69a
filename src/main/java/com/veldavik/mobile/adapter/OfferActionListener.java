package com.veldavik.mobile.adapter;

import android.view.View;

import com.veldavik.mobile.util.ZoneCashOffer;

/**
 * The actions of a row of the zone cash list (OfferService).
 */
public interface OfferActionListener {

	void onRenewClick(View view, ZoneCashOffer offer);

	void onHistoryClick(View view, ZoneCashOffer offer);
}
