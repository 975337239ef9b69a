/*
 * inflate builds the code entry layout detached and gives its root to bind. bind looks up and
 * checks each view before the private constructor stores them. bind is the only caller of that
 * constructor, so no binding is made with a view absent.
 */
package io.parking.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.MaterialToolbar;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.PinView;

/** Typed references to the views of the code-entry layout. */
public final class ViewEnterCodeBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final TextView descriptionText;
    public final PinView pinInput;
    public final EditText editPinHidden;
    public final TextView errorText;
    public final LoadingButton submitButton;
    public final TextView mfaButton;

    /**
     * Only stores the views; the null checks happen in bind.
     */
    private ViewEnterCodeBinding(LinearLayout rootView, MaterialToolbar toolbar, TextView descriptionText, PinView pinInput, EditText editPinHidden, TextView errorText, LoadingButton submitButton, TextView mfaButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.descriptionText = descriptionText;
        this.pinInput = pinInput;
        this.editPinHidden = editPinHidden;
        this.errorText = errorText;
        this.submitButton = submitButton;
        this.mfaButton = mfaButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewEnterCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater give the root layout params that fit parent
        // without adding it; with attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.view_enter_code, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewEnterCodeBinding bind(View rootView) {
        // ViewBindings.findChildViewById searches the root's descendants, not the root itself.
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        // getResourceName runs only when the view is missing, turning the int id into a name such
        // as package:id/toolbar for the message.
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
        // Each check throws at once, so when several views are missing only the earliest in this
        // order is reported.
        TextView descriptionText = ViewBindings.findChildViewById(rootView, R.id.description_text);
        if (descriptionText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.description_text));
        PinView pinInput = ViewBindings.findChildViewById(rootView, R.id.pin_input);
        if (pinInput == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.pin_input));
        EditText editPinHidden = ViewBindings.findChildViewById(rootView, R.id.edit_pin_hidden);
        if (editPinHidden == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.edit_pin_hidden));
        TextView errorText = ViewBindings.findChildViewById(rootView, R.id.error_text);
        if (errorText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.error_text));
        LoadingButton submitButton = ViewBindings.findChildViewById(rootView, R.id.submit_button);
        if (submitButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.submit_button));
        TextView mfaButton = ViewBindings.findChildViewById(rootView, R.id.mfa_button);
        if (mfaButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.mfa_button));
        // The cast requires the layout's root to be a LinearLayout; otherwise it throws
        // ClassCastException.
        return new ViewEnterCodeBinding((LinearLayout) rootView, toolbar, descriptionText, pinInput, editPinHidden, errorText, submitButton, mfaButton);
    }
}
