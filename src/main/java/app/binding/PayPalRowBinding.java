/*
 * Inflates paypal_row and gives typed access to its action button and check mark images. Inflate
 * is the only way in, and it looks up both children inside the constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of a payment methods list's PayPal row (layout paypal_row). */
public final class PayPalRowBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView actionButton;
    public final ImageView checkMarkImage;

    private PayPalRowBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById searches the root and all its descendants for the paypal_ prefixed ids.
        this.actionButton = rootView.findViewById(R.id.paypal_action_button);
        this.checkMarkImage = rootView.findViewById(R.id.paypal_check_mark_image);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static PayPalRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.paypal_row, parent, false);
        if (attachToParent) parent.addView(root);
        // The root is cast to LinearLayout directly, without a bind step, so the layout's root
        // must be a LinearLayout.
        return new PayPalRowBinding((LinearLayout) root);
    }
}
