/*
 * Holds typed references to the phone input row's views, taken from an already inflated
 * LinearLayout. bind resolves each child id through required and hands the results to the private
 * constructor, which only stores them; ViewProfileBinding builds one of these for its phone field.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.R;
import io.parking.core.ui.widgets.PhoneNumberEditText;

/** Typed references to the views of the phone number row (country button and number field). */
public final class ViewPhoneInputBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * Public alias of rootView, so callers reach the same LinearLayout that getRoot returns.
     */
    public final LinearLayout root;
    public final TextView countryLabel;
    public final TextView phoneNumberLabel;
    public final LinearLayout selectCountryButton;
    public final ImageView countryButtonImage;
    public final TextInputLayout phoneLabel;
    public final PhoneNumberEditText phoneNumber;

    private ViewPhoneInputBinding(LinearLayout rootView, TextView countryLabel, TextView phoneNumberLabel,
            LinearLayout selectCountryButton, ImageView countryButtonImage, TextInputLayout phoneLabel,
            PhoneNumberEditText phoneNumber) {
        this.rootView = rootView;
        this.root = rootView;
        this.countryLabel = countryLabel;
        this.phoneNumberLabel = phoneNumberLabel;
        this.selectCountryButton = selectCountryButton;
        this.countryButtonImage = countryButtonImage;
        this.phoneLabel = phoneLabel;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * T is inferred from the constructor parameter the result is passed to, so a child of another
     * class fails with ClassCastException at the call site, while a missing one fails here.
     */
    private static <T extends View> T required(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        return view;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewPhoneInputBinding bind(View rootView) {
        // The root cast needs a LinearLayout; arguments are evaluated left to right, so the first
        // missing id in this order is the one reported.
        return new ViewPhoneInputBinding((LinearLayout) rootView, required(rootView, R.id.country_label),
                required(rootView, R.id.phone_number_label), required(rootView, R.id.select_country_button),
                required(rootView, R.id.country_button_image), required(rootView, R.id.phone_label),
                required(rootView, R.id.v_onboarding_user_phone));
    }
}
