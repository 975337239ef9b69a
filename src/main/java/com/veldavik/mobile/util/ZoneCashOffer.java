package com.veldavik.mobile.util;

import java.util.List;

import org.json.JSONObject;

/**
 * A zone cash offer the parker holds: the offer bought (OfferPackage), its balance in cents and
 * its auto-recharge (the amount bought again when the balance runs out; 0 when off).
 */
public class ZoneCashOffer extends OfferPackage {

	private final JSONObject json;
	private int rechargeAmount;
	private boolean autoRecharge;

	public ZoneCashOffer(JSONObject json) {
		super(json);
		this.json = json;
		rechargeAmount = json.optInt("rechargeamount");
		autoRecharge = json.optBoolean("autorecharge");
	}

	/**
	 * The balance in cents, as text.
	 */
	public String getCurrentBalance() {
		return String.valueOf(json.optInt("currentbalance"));
	}

	public int getRechargeAmount() {
		return rechargeAmount;
	}

	public void setRechargeAmount(int cents) {
		rechargeAmount = cents;
	}

	public boolean isAutoRecharge() {
		return autoRecharge;
	}

	public void setAutoRecharge(boolean on) {
		autoRecharge = on;
	}

	/**
	 * Checked by the parker to pay with, and shown as selected, on the zone cash payment screen.
	 */
	private boolean checked;
	private boolean selected;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean isChecked) {
		checked = isChecked;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		selected = isSelected;
	}

	/**
	 * The recharge amounts the parker may choose: off (0), then the offer's amounts.
	 */
	public List<ZoneAmount> getRechargeChoices() {
		List<ZoneAmount> choices = getAmounts();
		choices.add(0, new ZoneAmount(0));
		return choices;
	}
}
