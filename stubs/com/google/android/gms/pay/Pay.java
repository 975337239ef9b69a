/* Stand-in for Google Pay's Pay API (play-services-pay is not served): its client for an activity. */
package com.google.android.gms.pay;

import android.app.Activity;

public final class Pay {
    private Pay() {}

    public static PayClient getClient(Activity activity) { return new PayClient(); }
}
