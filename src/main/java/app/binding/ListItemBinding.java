/*
 * Binds a ConstraintLayout row of two TextViews, two LinearLayouts, an ImageView and a detail
 * TextView. bind checks the six children in a fixed order and returns a binding that also stores
 * the root as container, or throws a NullPointerException naming the first child it could not
 * find. DetailPanelBinding calls this to bind its included row, so a failure here also surfaces
 * from that caller.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ListItemBinding implements ViewBinding {
    public final ConstraintLayout container;
    public final TextView detailText;
    public final ImageView iconImage;
    public final LinearLayout leftLayout;
    public final LinearLayout rightLayout;
    public final TextView subtitleText;
    public final TextView titleText;
    private final ConstraintLayout rootView;

    private ListItemBinding(ConstraintLayout rootView, ConstraintLayout container, TextView titleText, TextView subtitleText, LinearLayout leftLayout, LinearLayout rightLayout, ImageView iconImage, TextView detailText) {
        this.rootView = rootView;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.iconImage = iconImage;
        this.detailText = detailText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ListItemBinding bind(View rootView) {
        // The cast comes before any lookup, so a root of another type fails with
        // ClassCastException even when all children exist.
        ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
        int id = 2131362166;
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            // From here i tracks the id of the lookup under way, and each else branch copies it
            // into id. For example, when both LinearLayouts are found but the ImageView is not, id
            // becomes 2131363194. If the first TextView is missing, id keeps 2131362166.
            int i = 2131362853;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (subtitleText != null) {
                i = 2131362854;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
                if (linearLayout != null) {
                    i = 2131362971;
                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
                    if (linearLayout2 != null) {
                        i = 2131363194;
                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                        if (imageView != null) {
                            i = 2131363195;
                            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (textView != null) {
                                return new ListItemBinding(constraintLayout, constraintLayout, titleText, subtitleText, linearLayout, linearLayout2, imageView, textView);
                            }
                            id = i;
                        } else {
                            id = i;
                        }
                    } else {
                        id = i;
                    }
                } else {
                    id = i;
                }
            } else {
                id = i;
            }
        }
        // Resolving the id to a name throws Resources.NotFoundException if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
