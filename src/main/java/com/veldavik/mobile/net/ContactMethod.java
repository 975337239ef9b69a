package com.veldavik.mobile.net;

/**
 * How the server sends a verification code: a text message, a phone call or an email.
 */
public enum ContactMethod {
	SMS,
	CALL,
	EMAIL
}
