package com.veldavik.mobile.util;

/**
 * An amount of zone cash, in cents, as a spinner shows it ("$20.00").
 */
public class ZoneAmount {

	private final int cents;

	public ZoneAmount(int cents) {
		this.cents = cents;
	}

	public int getCents() {
		return cents;
	}

	@Override
	public String toString() {
		return DialogUtils.formatCents(cents);
	}
}
