/* Stand-in for Google Pay's AutoResolveHelper (play-services-wallet is not served here): its error result code. */
package com.google.android.gms.wallet;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {}
}
