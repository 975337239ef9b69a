/*
 * Holds typed references to the ten child views of the view_get_started_phone layout, from its
 * toolbar to the email button. inflate creates the layout and hands its root to bind. bind checks
 * the ids in field order and builds the instance only when every one is found, so each field stays
 * non-null for the binding's whole life.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.PhoneNumberEditText;

/** Typed references to the views of the get-started-by-phone layout. */
public final class ViewGetStartedPhoneBinding implements ViewBinding {
    /**
     * Root of the layout. bind casts it to LinearLayout, which throws ClassCastException for a
     * root of any other class.
     */
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final ImageView flagImage;
    public final View selectCountryButton;
    /**
     * phoneNumberInputLayout and phoneNumberEditText are looked up separately by their own ids, so
     * the edit text is reached directly rather than through the input layout.
     */
    public final TextInputLayout phoneNumberInputLayout;
    /**
     * Typed as the app's PhoneNumberEditText, so the view under phone_number_edit_text must be
     * that class or a subclass, or bind throws ClassCastException.
     */
    public final PhoneNumberEditText phoneNumberEditText;
    public final View clearPhoneButton;
    public final TextView errorView;
    /**
     * As with PhoneNumberEditText, a view of another class under continue_button makes bind throw
     * ClassCastException.
     */
    public final LoadingButton continueButton;
    /**
     * emailButtonLayout and emailButton are two separate ids and both are required. A layout
     * missing either one fails bind even if the other is present.
     */
    public final View emailButtonLayout;
    public final View emailButton;

    private ViewGetStartedPhoneBinding(LinearLayout rootView, MaterialToolbar toolbar, ImageView flagImage, View selectCountryButton, TextInputLayout phoneNumberInputLayout, PhoneNumberEditText phoneNumberEditText, View clearPhoneButton, TextView errorView, LoadingButton continueButton, View emailButtonLayout, View emailButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.flagImage = flagImage;
        this.selectCountryButton = selectCountryButton;
        this.phoneNumberInputLayout = phoneNumberInputLayout;
        this.phoneNumberEditText = phoneNumberEditText;
        this.clearPhoneButton = clearPhoneButton;
        this.errorView = errorView;
        this.continueButton = continueButton;
        this.emailButtonLayout = emailButtonLayout;
        this.emailButton = emailButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewGetStartedPhoneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the inflater return the new LinearLayout instead of parent,
        // while parent still provides its layout params.
        View root = inflater.inflate(R.layout.view_get_started_phone, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewGetStartedPhoneBinding bind(View rootView) {
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
        ImageView flagImage = ViewBindings.findChildViewById(rootView, R.id.flag_image);
        if (flagImage == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.flag_image));
        View selectCountryButton = ViewBindings.findChildViewById(rootView, R.id.select_country_button);
        if (selectCountryButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.select_country_button));
        TextInputLayout phoneNumberInputLayout = ViewBindings.findChildViewById(rootView, R.id.phone_number_input_layout);
        if (phoneNumberInputLayout == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.phone_number_input_layout));
        PhoneNumberEditText phoneNumberEditText = ViewBindings.findChildViewById(rootView, R.id.phone_number_edit_text);
        if (phoneNumberEditText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.phone_number_edit_text));
        View clearPhoneButton = ViewBindings.findChildViewById(rootView, R.id.clear_phone_button);
        if (clearPhoneButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.clear_phone_button));
        TextView errorView = ViewBindings.findChildViewById(rootView, R.id.error_view);
        if (errorView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.error_view));
        LoadingButton continueButton = ViewBindings.findChildViewById(rootView, R.id.continue_button);
        if (continueButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.continue_button));
        View emailButtonLayout = ViewBindings.findChildViewById(rootView, R.id.email_button_layout);
        if (emailButtonLayout == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.email_button_layout));
        View emailButton = ViewBindings.findChildViewById(rootView, R.id.email_button);
        if (emailButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.email_button));
        // Reached only after all ten lookups succeed. The root cast is last, so missing children
        // are reported before a root of the wrong class.
        return new ViewGetStartedPhoneBinding((LinearLayout) rootView, toolbar, flagImage, selectCountryButton, phoneNumberInputLayout, phoneNumberEditText, clearPhoneButton, errorView, continueButton, emailButtonLayout, emailButton);
    }
}
