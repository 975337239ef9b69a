/*
 * Backs a spinner with a fixed array of countries. The closed spinner and its drop-down rows both
 * inflate the same layout. In each row, the given text view is then set to the country's
 * getName().
 */
package com.veldavik.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.util.Country;

/**
 * Country names for a spinner, one row layout with a text view for the name.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	public final Country[] countries;
	private final int textViewId;

	public CountryAdapter(Context context, Activity activity, int layout, int textViewId, Country[] countries) {
		// The array is shared with the parent adapter, so the positions used here match the
		// parent's items.
		super(context, layout, textViewId, countries);
		this.countries = countries;
		this.textViewId = textViewId;
		// The drop-down rows use the same layout as the closed spinner.
		setDropDownViewResource(layout);
	}

	/**
	 * No bounds check; a position outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public Country getCountry(int position) {
		return countries[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent builds or reuses the row, and showName then overwrites its text, which the
		// parent had filled from the item's toString().
		return showName(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showName(super.getDropDownView(position, convertView, parent), position);
	}

	private View showName(View row, int position) {
		((TextView) row.findViewById(textViewId)).setText(countries[position].getName());
		return row;
	}
}
