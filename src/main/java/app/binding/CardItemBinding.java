/*
 * Binds a MaterialCardView whose single required child is a TextView, and inflates the card first
 * when inflate is used.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardItemBinding implements ViewBinding {
    private final MaterialCardView rootView;
    public final TextView textView;

    private CardItemBinding(MaterialCardView rootView, TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public MaterialCardView getRoot() {
        return this.rootView;
    }

    public static CardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here. The root is added to it below when
        // attachToParent is true, which needs parent to be non-null.
        View root = inflater.inflate(2131558777, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardItemBinding bind(View rootView) {
        // i is set only on the failure path, so the throw is reached only when the TextView is
        // absent; otherwise the method has already returned.
        int i;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, 2131363291);
        if (textView == null) {
            i = 2131363291;
        } else {
            return new CardItemBinding((MaterialCardView) rootView, textView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
