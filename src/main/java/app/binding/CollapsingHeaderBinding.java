/*
 * Binds an AppBarLayout that holds a CollapsingToolbarLayout, two TextViews and a MaterialToolbar.
 * bind casts the root, then looks up the four children in order. It returns the binding when all
 * exist and otherwise throws a NullPointerException naming the first one missing. The root is
 * stored twice, as rootView and as appBar.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CollapsingHeaderBinding implements ViewBinding {
    public final AppBarLayout appBar;
    public final CollapsingToolbarLayout collapsingToolbar;
    private final AppBarLayout rootView;
    public final TextView subtitleText;
    public final TextView titleText;
    public final MaterialToolbar toolbar;

    private CollapsingHeaderBinding(AppBarLayout rootView, AppBarLayout appBar, CollapsingToolbarLayout collapsingToolbar, TextView subtitleText, TextView titleText, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.collapsingToolbar = collapsingToolbar;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.toolbar = toolbar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public AppBarLayout getRoot() {
        return this.rootView;
    }

    public static CollapsingHeaderBinding bind(View rootView) {
        View view;
        // The cast comes before any lookup, so a root of another type fails before any child is
        // checked.
        AppBarLayout appBarLayout = (AppBarLayout) rootView;
        int id = 2131362084;
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) ViewBindings.findChildViewById(rootView, id);
        if (collapsingToolbarLayout != null) {
            int i = 2131362130;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (textView != null) {
                i = 2131362669;
                TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, i);
                if (textView2 != null) {
                    i = 2131363115;
                    MaterialToolbar materialToolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, i);
                    if (materialToolbar != null) {
                        return new CollapsingHeaderBinding(appBarLayout, appBarLayout, collapsingToolbarLayout, textView, textView2, materialToolbar);
                    }
                    // view and id are set on every failure branch so the single throw at the end
                    // can name the view. When the collapsing toolbar is missing, id keeps its
                    // starting value 2131362084.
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
        }
        // If the id is not a known resource, getResourceName throws Resources.NotFoundException
        // instead.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
