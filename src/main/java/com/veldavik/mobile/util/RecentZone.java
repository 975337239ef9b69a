/*
 * An immutable value set once by the constructor; the getters hand back the number and name
 * exactly as passed, null included.
 */
package com.veldavik.mobile.util;

/**
 * A zone the parker parked in lately (AppPrefs.getRecentZonesJson).
 */
public class RecentZone {

	private final String id;
	private final String number;
	private final String name;

	public RecentZone(String id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
