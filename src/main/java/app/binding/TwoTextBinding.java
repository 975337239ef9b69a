/*
 * Holds the two TextViews of a ConstraintLayout-rooted layout, found by bind either in an existing
 * hierarchy or in one that inflate creates.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoTextBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView titleText;

    /**
     * The first TextView found becomes titleText and the second subtitleText, matching the order
     * of lookups in bind.
     */
    private TwoTextBinding(
        @NonNull ConstraintLayout constraintLayout,
        @NonNull TextView textView,
        @NonNull TextView textView2) {
        this.rootView = constraintLayout;
        this.titleText = textView;
        this.subtitleText = textView2;
    }

    @NonNull
    public static TwoTextBinding bind(@NonNull View view) {
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131362136;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, 2131362136);
        if (textView != null) {
            id = 2131363163;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, 2131363163);
            if (textView2 != null) {
                // The root cast occurs only after both lookups succeed, so a wrong root type with
                // both children present throws ClassCastException.
                return new TwoTextBinding((ConstraintLayout) view, textView, textView2);
            }
        }
        // If the first TextView is missing, id still holds its id, the second lookup never runs,
        // and the message names the first.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static TwoTextBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // attachToRoot false returns the layout root for bind; attaching, which needs a non-null
        // viewGroup, is done before bind runs.
        View root = layoutInflater.inflate(2131558604, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
