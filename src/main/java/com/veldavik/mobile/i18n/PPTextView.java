/*
 * Swaps a text view's text for a string looked up through Strings, and can apply a condensed
 * typeface from a custom layout attribute. The android:text resource id is read from the layout
 * attributes, and when Strings returns a value it replaces the text the base class set from that
 * resource. Both steps are skipped in the layout editor preview.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.util.DialogUtils;

public class PPTextView extends TextView {

	private String fontType;
	
	public PPTextView(Context context) {
		super(context);
	}

	public PPTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    if (!isInEditMode()) {
	      applyTextAttribute(attrs);
	    
		    // Index 0 is the first attribute of the PPTextView styleable, read as a string font
		    // name; without it the default typeface stays.
		    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPTextView);
	    	String fontResId = a.getString(0);
	    	a.recycle();
	    	
	    	if (fontResId != null) {
	    		fontType = fontResId;
	    		applyFontType(context, fontType);
	    	}
	    }
	}

	private static final String	ANDROID_NAMESPACE	= "http://schemas.android.com/apk/res/android";
	
	/**
	 * Only the exact name "light_condenced" changes the typeface; any other name is stored but has
	 * no visible effect.
	 */
	private void applyFontType(Context context, String fontType) {
		if (fontType.equals("light_condenced")) {
			setTypeface(DialogUtils.getLightCondensedTypeface(context));
		}
	}

	/**
	 * Unlike the two-argument constructor, this one does not read the font attribute, so views
	 * built with a default style keep the default typeface.
	 */
	public PPTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    if (!isInEditMode()) {
	      applyTextAttribute(attrs);
	    }
	}
	  
	private void applyTextAttribute(AttributeSet attrs) {
	    // The -1 default means the attribute is absent or is a literal string rather than a
	    // resource reference; in that case the text stays as the base class set it.
	    int resId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "text", -1);
	    
	    if (resId != -1) {
	    	String textFromResource = Strings.get(resId);
	    	if (textFromResource != null)
	    		setText(textFromResource);
	    }
	  }

	public String getFontType() {
		return fontType;
	}

	/**
	 * Stores the name only; the typeface is not changed by this call.
	 */
	public void setFontType(String fontType) {
		this.fontType = fontType;
	}

}
