/*
 * Shows each validation partner in the platform's two-line list row, with its name above and its
 * address below.
 */
package com.veldavik.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.util.PartnerSite;

import java.util.List;

/**
 * The rows of the validation partners: name and address.
 */
public class PartnerAdapter extends ArrayAdapter<PartnerSite> {

	public PartnerAdapter(Context context, List<PartnerSite> sites) {
		// text1 is passed so that the base adapter knows which TextView to fill with toString().
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, sites);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter reuses convertView and sets text1. Both lines are then overwritten with
		// the partner's name and address.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getAddress());
		return row;
	}
}
