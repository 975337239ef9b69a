/*
 * Holds typed references to the profile layout's views, including the nested phone row. bind looks
 * up every child of rootView through required, in constructor order, and passes the phone child on
 * to ViewPhoneInputBinding.bind, so one call binds both layouts; the constructor only stores the
 * results and getRoot returns the root LinearLayout.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;

/** Typed references to the views of the profile layout. */
public final class ViewProfileBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final TextView txtWelcome;
    public final TextView profileInfoRequiredText;
    public final TextInputLayout firstName;
    public final EditText vInputFirstName;
    public final TextInputLayout lastName;
    public final EditText vInputLastName;
    public final TextInputLayout email;
    public final EditText vInputEmail;
    /**
     * Nested binding for the phone row, whose root is the child with id phone.
     */
    public final ViewPhoneInputBinding phone;
    public final TextView profileInfoText;
    public final TextView saveInfo;
    public final LoadingButton save;
    public final Button removeAccountButton;

    private ViewProfileBinding(LinearLayout rootView, MaterialToolbar toolbar, TextView txtWelcome,
            TextView profileInfoRequiredText, TextInputLayout firstName, EditText vInputFirstName,
            TextInputLayout lastName, EditText vInputLastName, TextInputLayout email, EditText vInputEmail,
            ViewPhoneInputBinding phone, TextView profileInfoText, TextView saveInfo, LoadingButton save,
            Button removeAccountButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.txtWelcome = txtWelcome;
        this.profileInfoRequiredText = profileInfoRequiredText;
        this.firstName = firstName;
        this.vInputFirstName = vInputFirstName;
        this.lastName = lastName;
        this.vInputLastName = vInputLastName;
        this.email = email;
        this.vInputEmail = vInputEmail;
        this.phone = phone;
        this.profileInfoText = profileInfoText;
        this.saveInfo = saveInfo;
        this.save = save;
        this.removeAccountButton = removeAccountButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same lookup as in ViewPhoneInputBinding: T comes from the receiving constructor parameter,
     * so a wrong class gives ClassCastException where the result is passed and a missing view
     * gives the NullPointerException here.
     */
    private static <T extends View> T required(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        return view;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewProfileBinding bind(View rootView) {
        // Arguments run left to right, so a missing toolbar is reported before any later id. The
        // phone child is found here first, and only then are its own children checked by
        // ViewPhoneInputBinding.bind, which throws for any of them that is absent. The email field
        // is read from id v_payment_card_name and the save button from vButtonSubmit.
        return new ViewProfileBinding((LinearLayout) rootView, required(rootView, R.id.toolbar),
                required(rootView, R.id.txt_welcome), required(rootView, R.id.profile_info_required_text),
                required(rootView, R.id.first_name), required(rootView, R.id.v_onboarding_first_name),
                required(rootView, R.id.last_name), required(rootView, R.id.v_onboarding_last_name),
                required(rootView, R.id.email), required(rootView, R.id.v_payment_card_name),
                ViewPhoneInputBinding.bind(required(rootView, R.id.phone)), required(rootView, R.id.profile_info_text),
                required(rootView, R.id.save_info), required(rootView, R.id.vButtonSubmit),
                required(rootView, R.id.remove_account_button));
    }
}
