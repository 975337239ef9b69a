/*
 * Holds the parking resources layout's two children, a ComposeView toolbar and a RecyclerView
 * list, under a LinearLayout root. bind checks each child inline before building the binding, so a
 * constructed instance never holds a null child.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.compose.ui.platform.ComposeView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.R;

/** Typed references to the views of the parking resources layout. */
public final class ViewResourcesBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ComposeView toolbar;
    public final RecyclerView list;

    private ViewResourcesBinding(LinearLayout rootView, ComposeView toolbar, RecyclerView list) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.list = list;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewResourcesBinding bind(View rootView) {
        // The toolbar is checked before the list, so with both missing the toolbar is named; the
        // root cast at the end needs a LinearLayout.
        ComposeView toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
        RecyclerView list = ViewBindings.findChildViewById(rootView, R.id.list);
        if (list == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.list));
        return new ViewResourcesBinding((LinearLayout) rootView, toolbar, list);
    }
}
