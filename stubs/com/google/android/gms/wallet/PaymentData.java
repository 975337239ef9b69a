/* Stand-in for Google Pay's PaymentData (play-services-wallet is not served): Google Pay is never
   ready here, so no result intent carries payment data. */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private final String json;

    private PaymentData(String json) { this.json = json; }

    /** The payment data a Google Pay result holds, as its JSON extra; null without one. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data.getStringExtra("com.google.android.gms.wallet.PaymentData");
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() { return json; }
}
