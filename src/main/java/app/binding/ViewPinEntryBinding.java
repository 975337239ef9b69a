/*
 * Binds the PIN entry screen's LinearLayout root to its toolbar, title, subtitle, PinView, a
 * hidden EditText, error label, submit LoadingButton and reset text. Inflate builds view_pin_entry
 * and passes the root to bind. Bind finds the eight children in order and throws on the first
 * missing one, so the private constructor stores them only when all exist.
 */
package app.binding;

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

/** Typed references to the views of the PIN entry layout. */
public final class ViewPinEntryBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final TextView title;
    public final TextView subtitle;
    public final PinView pinView;
    /**
     * A separate EditText from pinView. Each is looked up and checked on its own.
     */
    public final EditText editPinHidden;
    public final TextView errorLabel;
    public final LoadingButton submitButton;
    public final TextView resetButton;

    /**
     * Receives views that bind has already resolved. It only assigns them and does no lookups.
     */
    private ViewPinEntryBinding(LinearLayout rootView, MaterialToolbar toolbar, TextView title, TextView subtitle, PinView pinView, EditText editPinHidden, TextView errorLabel, LoadingButton submitButton, TextView resetButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.title = title;
        this.subtitle = subtitle;
        this.pinView = pinView;
        this.editPinHidden = editPinHidden;
        this.errorLabel = errorLabel;
        this.submitButton = submitButton;
        this.resetButton = resetButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewPinEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the screen itself. The optional addView
        // attaches it, and bind still gets the screen's root.
        View root = inflater.inflate(R.layout.view_pin_entry, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewPinEntryBinding bind(View rootView) {
        // Checks run top to bottom, starting with the toolbar. For example, if both error_label
        // and reset_button are absent, the message names error_label, since that check comes
        // first.
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
        TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
        if (title == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.title));
        TextView subtitle = ViewBindings.findChildViewById(rootView, R.id.subtitle);
        if (subtitle == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.subtitle));
        PinView pinView = ViewBindings.findChildViewById(rootView, R.id.pin_view);
        if (pinView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.pin_view));
        EditText editPinHidden = ViewBindings.findChildViewById(rootView, R.id.edit_pin_hidden);
        if (editPinHidden == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.edit_pin_hidden));
        TextView errorLabel = ViewBindings.findChildViewById(rootView, R.id.error_label);
        if (errorLabel == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.error_label));
        // The submit control is typed as the LoadingButton widget, while the reset control is
        // looked up as a plain TextView.
        LoadingButton submitButton = ViewBindings.findChildViewById(rootView, R.id.submit_button);
        if (submitButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.submit_button));
        TextView resetButton = ViewBindings.findChildViewById(rootView, R.id.reset_button);
        if (resetButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.reset_button));
        // The cast to LinearLayout runs only after all eight children were found. A root of
        // another type then throws ClassCastException.
        return new ViewPinEntryBinding((LinearLayout) rootView, toolbar, title, subtitle, pinView, editPinHidden, errorLabel, submitButton, resetButton);
    }
}
