package com.veldavik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.util.PartnerSite;

import java.util.List;

/**
 * The rows of the businesses the parker may ask to validate: name, how near it is, and whether the
 * parker chose to ask it.
 */
public class FacebookSiteAdapter extends ArrayAdapter<PartnerSite> {

	private final int layout;

	public FacebookSiteAdapter(Context context, int layout, List<PartnerSite> sites) {
		super(context, layout, sites);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		PartnerSite site = getItem(position);
		((TextView) row.findViewById(R.id.facebook_site_name)).setText(site.getName());
		updateSiteStatus((ImageView) row.findViewById(R.id.facebook_site_status_icon),
				(ProgressBar) row.findViewById(R.id.facebook_site_proximity), site, position);
		return row;
	}

	/**
	 * The row's icon shows whether the site is chosen, its bar how near it is.
	 */
	public void updateSiteStatus(ImageView statusIcon, ProgressBar proximity, PartnerSite site, int index) {
		statusIcon.setImageResource(site.active ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		proximity.setProgress(site.getProximity());
	}
}
