/*
 * Keeps typed references to the country list screen's toolbar, recycler view and status views,
 * found by id in bind. inflate creates the layout and passes its root to bind, and the private
 * constructor only stores what bind found.
 */
package io.parking.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.MaterialToolbar;
import io.parking.core.R;
import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

/** Typed references to the views of the country list layout. */
public final class ViewCountryListBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar countryListToolbar;
    public final EmptyViewRecyclerView recyclerView;
    public final StatusViews statusViews;

    private ViewCountryListBinding(LinearLayout rootView, MaterialToolbar countryListToolbar, EmptyViewRecyclerView recyclerView, StatusViews statusViews) {
        this.rootView = rootView;
        this.countryListToolbar = countryListToolbar;
        this.recyclerView = recyclerView;
        this.statusViews = statusViews;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewCountryListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_country_list, parent, false);
        // The root is built detached, so bind runs the same way in both cases; a true
        // attachToParent needs a non-null parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewCountryListBinding bind(View rootView) {
        // ViewBindings.findChildViewById looks among the root's descendants, not at the root
        // itself. The checks run in this order, so only the first missing view is named.
        MaterialToolbar countryListToolbar = ViewBindings.findChildViewById(rootView, R.id.country_list_toolbar);
        // Here the message carries the id's name as fixed text, not a name looked up through
        // Resources.
        if (countryListToolbar == null) throw new NullPointerException("Missing required view with ID: country_list_toolbar");
        EmptyViewRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view);
        if (recyclerView == null) throw new NullPointerException("Missing required view with ID: recycler_view");
        StatusViews statusViews = ViewBindings.findChildViewById(rootView, R.id.status_views);
        if (statusViews == null) throw new NullPointerException("Missing required view with ID: status_views");
        // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
        return new ViewCountryListBinding((LinearLayout) rootView, countryListToolbar, recyclerView, statusViews);
    }
}
