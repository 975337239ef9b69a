/*
 * Binds a RelativeLayout screen holding an ImageView, a RecyclerView, a badge ImageView and a
 * TextSwitcher. The one-argument inflate delegates with no parent. The three-argument inflate
 * inflates a layout resource and hands the root to bind, which looks up the four children in order
 * and builds the binding once all exist.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerScreenBinding implements ViewBinding {
    public final ImageView badgeImage;
    public final ImageView imageView;
    public final RecyclerView recyclerView;
    private final RelativeLayout rootView;
    public final TextSwitcher switcher;

    private RecyclerScreenBinding(RelativeLayout rootView, ImageView imageView, RecyclerView recyclerView, ImageView badgeImage, TextSwitcher switcher) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.recyclerView = recyclerView;
        this.badgeImage = badgeImage;
        this.switcher = switcher;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static RecyclerScreenBinding inflate(LayoutInflater inflater) {
        // With a null parent and false, the root is neither given layout params from a parent nor
        // attached.
        return inflate(inflater, null, false);
    }

    public static RecyclerScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Calling this with attachToParent true and a null parent fails at addView.
        View root = inflater.inflate(2131558621, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecyclerScreenBinding bind(View rootView) {
        // i is assigned only on the failure paths, to the id that was not found. For example, a
        // missing RecyclerView sets it to 2131362863.
        int i;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, 2131362534);
        if (imageView != null) {
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, 2131362863);
            if (recyclerView != null) {
                ImageView badgeImage = (ImageView) ViewBindings.findChildViewById(rootView, 2131362881);
                if (badgeImage != null) {
                    TextSwitcher switcher = (TextSwitcher) ViewBindings.findChildViewById(rootView, 2131363107);
                    if (switcher != null) {
                        // The root is cast only once all four children are found.
                        return new RecyclerScreenBinding((RelativeLayout) rootView, imageView, recyclerView, badgeImage, switcher);
                    }
                    i = 2131363107;
                } else {
                    i = 2131362881;
                }
            } else {
                i = 2131362863;
            }
        } else {
            i = 2131362534;
        }
        // If getResourceName cannot resolve i, it throws Resources.NotFoundException instead.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
