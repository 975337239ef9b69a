/*
 * Wraps an already inflated PayPal edit screen. Bind casts the root to LinearLayout, and the
 * constructor then fetches the toolbar, description text, PayPal EditText and delete LoadingButton
 * by id.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.MaterialToolbar;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;

/** Typed references to the views of the PayPal screen (layout view_edit_paypal). */
public final class ViewEditPaypalBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final TextView descriptionText;
    public final EditText paypalEditText;
    public final LoadingButton deleteButton;

    private ViewEditPaypalBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Each findViewById searches the whole tree under the root for an edit_paypal_ prefixed
        // id. Its generic result is cast to the field type on assignment.
        this.toolbar = rootView.findViewById(R.id.edit_paypal_toolbar);
        this.descriptionText = rootView.findViewById(R.id.edit_paypal_description_text);
        this.paypalEditText = rootView.findViewById(R.id.edit_paypal_edit_text);
        this.deleteButton = rootView.findViewById(R.id.edit_paypal_delete_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewEditPaypalBinding bind(View rootView) {
        // The cast throws ClassCastException for a root that is not a LinearLayout, before any
        // lookup.
        return new ViewEditPaypalBinding((LinearLayout) rootView);
    }
}
