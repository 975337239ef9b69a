/*
 * Binds a ConstraintLayout panel that contains an included list item, an icon and five TextViews.
 * bind first finds the included view and binds it with ListItemBinding.bind, then finds the icon
 * and the text views in order. Once all exist it builds the panel binding, reusing the root as
 * container. The first view not found stops the method with a NullPointerException naming its
 * resource.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DetailPanelBinding implements ViewBinding {
    public final ConstraintLayout container;
    public final ImageView icon;
    /**
     * Nested binding for the included row; the row's own views are reached through it rather than
     * through this class.
     */
    public final ListItemBinding header;
    public final TextView labelText;
    public final TextView subtitleText;
    public final TextView titleText;
    public final TextView valueText;
    public final TextView footerText;
    private final ConstraintLayout rootView;

    private DetailPanelBinding(ConstraintLayout rootView, ListItemBinding header, ImageView icon, ConstraintLayout container, TextView titleText, TextView subtitleText, TextView valueText, TextView labelText, TextView footerText) {
        this.rootView = rootView;
        this.header = header;
        this.icon = icon;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.labelText = labelText;
        this.footerText = footerText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static DetailPanelBinding bind(View rootView) {
        View view;
        int id = 2131362851;
        View view2 = ViewBindings.findChildViewById(rootView, id);
        if (view2 != null) {
            // ListItemBinding.bind runs before any of the panel's own lookups. A row missing one
            // of its children therefore throws with that child's id, and a row root that is not a
            // ConstraintLayout fails its cast, even if the panel's other views are fine.
            ListItemBinding bind = ListItemBinding.bind(view2);
            int id2 = 2131363259;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id2);
            if (imageView != null) {
                // The root is cast only after the icon is found, so with a missing header or icon
                // the missing-view error is raised before any wrong root type is detected.
                ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                int id3 = 2131363268;
                TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id3);
                if (textView != null) {
                    int i = 2131363269;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (textView2 != null) {
                        i = 2131363270;
                        TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, i);
                        if (textView3 != null) {
                            i = 2131363272;
                            TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (textView4 != null) {
                                i = 2131363273;
                                TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, i);
                                if (textView5 != null) {
                                    return new DetailPanelBinding(constraintLayout, bind, imageView, constraintLayout, textView, textView2, textView3, textView4, textView5);
                                }
                                // Each failure branch copies the id just tried into id. For
                                // example, a missing footer text leaves id at 2131363273, while a
                                // missing header keeps 2131362851.
                                view = rootView;
                                id = i;
                            } else {
                                view = rootView;
                                id = i;
                            }
                        } else {
                            view = rootView;
                            id = i;
                        }
                    } else {
                        view = rootView;
                        id = i;
                    }
                } else {
                    view = rootView;
                    id = id3;
                }
            } else {
                view = rootView;
                id = id2;
            }
        } else {
            view = rootView;
        }
        // If the id cannot be resolved, getResourceName throws Resources.NotFoundException
        // instead.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
