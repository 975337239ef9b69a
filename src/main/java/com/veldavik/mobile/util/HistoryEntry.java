package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A line of a zone cash offer's history: a purchase, recharge or parking paid, with the balance
 * after it. An expanded line also shows the balance and how it was paid.
 */
public class HistoryEntry {

	public boolean expanded;
	private final JSONObject json;

	public HistoryEntry(JSONObject json) {
		this.json = json;
	}

	@Override
	public String toString() {
		String line = json.optString("date") + "  " + json.optString("description") + "  "
				+ DialogUtils.formatCents(json.optInt("amountincents"));
		if (expanded)
			line += "\n" + DialogUtils.formatCents(json.optInt("balanceincents")) + "  " + json.optString("paidwith");
		return line;
	}
}
