package com.veldavik.mobile.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.veldavik.mobile.AskToValidateActivity;
import com.veldavik.mobile.ValidationPartnerActivity;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The businesses around the parking being validated, from what the session screen found before
 * opening the validation screen (the zones near it, SessionManager.getZones, and its zone's place,
 * AppPrefs.getZoneLat/getZoneLng): the validation partners, and those that could be asked to
 * validate.
 */
public class PartnerUtils {

	/**
	 * The names of the validation partners of the zones near the parking; "" when there are none.
	 */
	public static String getPartnerString() {
		StringBuilder names = new StringBuilder();
		JSONArray zones = SessionManager.getZones();
		for (int i = 0; zones != null && i < zones.length(); i++) {
			JSONArray partners = zones.optJSONObject(i).optJSONArray("partners");
			for (int j = 0; partners != null && j < partners.length(); j++)
				names.append(names.length() > 0 ? ", " : "").append(partners.optString(j));
		}
		return names.toString();
	}

	/**
	 * Loads the validation partners and lists them (ValidationPartnerActivity).
	 */
	public static void openPartners(Activity activity) {
		load(activity, null, true);
	}

	/**
	 * Loads the businesses that don't validate yet, with the progress dialog up, and lists them for
	 * the parker to choose which to ask (AskToValidateActivity).
	 */
	public static void openNearbyBusinesses(Activity activity, ProgressDialog progress) {
		load(activity, progress, false);
	}

	private static void load(final Activity activity, final ProgressDialog progress, final boolean partners) {
		if (progress != null)
			progress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response = ApiClient.getNearbyBusinesses(AppPrefs.getZoneLat(activity),
						AppPrefs.getZoneLng(activity), partners);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progress != null)
							progress.dismiss();
						JSONArray list = response.json == null || response.json.optInt("status") != 200 ? null
								: response.json.optJSONArray("data");
						if (list == null) {
							DialogUtils.showErrorDialog(activity);
							return;
						}
						ArrayList<PartnerSite> sites = new ArrayList<PartnerSite>();
						for (int i = 0; i < list.length(); i++)
							sites.add(new PartnerSite(list.optJSONObject(i)));
						if (partners)
							SessionManager.setPartnerSites(sites);
						else
							SessionManager.setSites(sites);
						activity.startActivity(new Intent(activity,
								partners ? ValidationPartnerActivity.class : AskToValidateActivity.class));
					}
				});
			}
		}).start();
	}
}
