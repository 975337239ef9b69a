/*
 * Stand-in for Visa's Sensory Branding SDK view (not served here): a plain view; play() reports the
 * end of the animation on the main thread without drawing or sounding anything.
 */
package com.visa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class SensoryBrandingView extends View {
    public SensoryBrandingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play(Runnable onComplete) {
        new Handler(Looper.getMainLooper()).post(onComplete);
    }
}
