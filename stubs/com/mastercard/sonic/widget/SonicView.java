/*
 * Stand-in for the Mastercard Sonic SDK's view (not served here): a plain view where the brand's
 * sound and animation would play; SonicController "plays" on it.
 */
package com.mastercard.sonic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SonicView extends View {
    public SonicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
