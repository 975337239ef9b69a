/*
 * Binds a ConstraintLayout with two TextViews, and throws a NullPointerException naming the first
 * one bind cannot find.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoLabelBinding implements ViewBinding {
    public final TextView primaryText;
    public final TextView secondaryText;
    private final ConstraintLayout rootView;

    private TwoLabelBinding(ConstraintLayout rootView, TextView primaryText, TextView secondaryText) {
        this.rootView = rootView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static TwoLabelBinding bind(View rootView) {
        int id = 2131362516;
        TextView primaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (primaryText != null) {
            // id is overwritten before the second lookup, so a failure of either lookup reports
            // the id actually tried: 2131362516 or 2131363168.
            id = 2131363168;
            TextView secondaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryText != null) {
                // The root is cast only after both labels exist, so a missing label is reported
                // before a wrong root type.
                return new TwoLabelBinding((ConstraintLayout) rootView, primaryText, secondaryText);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
