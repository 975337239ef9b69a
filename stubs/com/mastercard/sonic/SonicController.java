/*
 * Stand-in for the Mastercard Sonic SDK's player (not served here; the code calls it with its
 * minified names: w prepares, q plays). Nothing is loaded or played: each step reports success to
 * its listener on the main thread, so the screen goes on as after the animation.
 */
package com.mastercard.sonic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mastercard.sonic.widget.SonicView;

import M9.f_2;
import M9.k_2;
import O9.a_2;
import O9.b_2;

public class SonicController {
    /** The status a listener is given when the step has succeeded. */
    public static final int SUCCESS = 0;

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Prepares the [type] animation for [merchant] in [environment]; [listener] hears when it is ready. */
    public void w(k_2 type, String merchantId, f_2 environment, SonicMerchant merchant, boolean isDebug,
                  Context context, b_2 listener) {
        main.post(() -> listener.a(SUCCESS));
    }

    /** Plays the prepared animation on [view]; [listener] hears when it has ended. */
    public void q(SonicView view, a_2 listener) {
        main.post(() -> listener.a(SUCCESS));
    }
}
