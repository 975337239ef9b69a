/*
 * Binds a RelativeLayout row made of an icon, a title, a badge, a subtitle and an AlphaButton to
 * typed fields. inflate builds the view tree from a layout resource and passes it to bind. bind
 * looks up the five children in order and returns the filled binding, or throws on the first one
 * that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.parking.core.ui.widgets.AlphaButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AlphaActionBinding implements ViewBinding {
    public final AlphaButton actionButton;
    public final ImageView badgeImage;
    public final ImageView iconImage;
    private final RelativeLayout rootView;
    public final TextView subtitleText;
    public final TextView titleText;

    private AlphaActionBinding(RelativeLayout rootView, ImageView iconImage, TextView titleText, ImageView badgeImage, TextView subtitleText, AlphaButton actionButton) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.badgeImage = badgeImage;
        this.subtitleText = subtitleText;
        this.actionButton = actionButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static AlphaActionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets a non-null parent supply layout params.
        // Attaching is then done by hand, so parent must be non-null whenever attachToParent is
        // true.
        View root = inflater.inflate(2131558702, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlphaActionBinding bind(View rootView) {
        // i always holds the id of the lookup in progress, so when a nested check fails the throw
        // below reports that view. For example, a missing subtitle leaves i at 2131362322.
        int i = 2131362014;
        ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, i);
        if (iconImage != null) {
            i = 2131362017;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (titleText != null) {
                i = 2131362053;
                ImageView badgeImage = (ImageView) ViewBindings.findChildViewById(rootView, i);
                if (badgeImage != null) {
                    i = 2131362322;
                    TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (subtitleText != null) {
                        i = 2131363157;
                        AlphaButton actionButton = (AlphaButton) ViewBindings.findChildViewById(rootView, i);
                        if (actionButton != null) {
                            // The root is cast only here, after every child is found, so a root
                            // that is not a RelativeLayout but has all its children fails with
                            // ClassCastException rather than the missing-view error.
                            return new AlphaActionBinding((RelativeLayout) rootView, iconImage, titleText, badgeImage, subtitleText, actionButton);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
