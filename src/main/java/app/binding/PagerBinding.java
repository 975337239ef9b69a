/*
 * Binds a LinearLayout that holds a ViewPager2 and also exposes the root as contentLayout. The
 * inflate variants build the layout and then call bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PagerBinding implements ViewBinding {
    public final LinearLayout contentLayout;
    private final LinearLayout rootView;
    public final ViewPager2 viewPager;

    private PagerBinding(LinearLayout rootView, LinearLayout contentLayout, ViewPager2 viewPager) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.viewPager = viewPager;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static PagerBinding inflate(LayoutInflater inflater) {
        // Passes no parent, so the inflated root gets no layout params from a parent and is never
        // attached.
        return inflate(inflater, null, false);
    }

    public static PagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is done below by hand, which needs parent to be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(2131558698, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PagerBinding bind(View rootView) {
        // The cast comes before the lookup, so a wrong root type fails with ClassCastException
        // even when the pager is present.
        LinearLayout contentLayout = (LinearLayout) rootView;
        ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(rootView, 2131363204);
        if (viewPager == null) {
            String missingId = rootView.getResources().getResourceName(2131363204);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new PagerBinding((LinearLayout) rootView, contentLayout, viewPager);
    }
}
