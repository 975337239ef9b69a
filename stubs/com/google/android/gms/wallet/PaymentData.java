/*
 * Stand-in for Google Pay's PaymentData (play-services-wallet is not served here): the payment a
 * Google Pay sheet hands back in its result intent, as JSON. No Google Pay sheet runs here, so an
 * intent holds one only when a run or test puts it there.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    private PaymentData(String json) { this.json = json; }

    /** The payment in the intent, or null when it holds none. */
    public static PaymentData getFromIntent(Intent intent) {
        String json = intent.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() { return json; }
}
