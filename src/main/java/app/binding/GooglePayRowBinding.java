/*
 * Holds typed references to the views of layout google_pay_row, whose root is a LinearLayout.
 * inflate inflates the layout unattached and adds it to the parent when asked. The constructor
 * then fetches the six views by id from the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of a payment methods list's Google Pay row (layout google_pay_row). */
public final class GooglePayRowBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView iconImage;
    public final ImageView logoImage;
    public final TextView titleText;
    public final ImageView warningIcon;
    public final ImageView actionButton;
    public final ImageView checkMarkImage;

    private GooglePayRowBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The lookups run once, at construction, and search the whole tree under the root; the
        // fields are final and do not follow later changes to the view tree.
        this.iconImage = rootView.findViewById(R.id.google_pay_icon_image);
        this.logoImage = rootView.findViewById(R.id.google_pay_logo_image);
        this.titleText = rootView.findViewById(R.id.google_pay_title_text);
        this.warningIcon = rootView.findViewById(R.id.google_pay_warning_icon);
        this.actionButton = rootView.findViewById(R.id.google_pay_action_button);
        this.checkMarkImage = rootView.findViewById(R.id.google_pay_check_mark_image);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static GooglePayRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.google_pay_row, parent, false);
        if (attachToParent) parent.addView(root);
        // The root is cast to LinearLayout, so a layout with another root type throws
        // ClassCastException here.
        return new GooglePayRowBinding((LinearLayout) root);
    }
}
