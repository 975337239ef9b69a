/*
 * Holds the support menu layout's ComposeView and RecyclerView under a LinearLayout root. bind
 * looks each one up by id and throws before construction if it is absent, so the stored fields are
 * set once from checked values and getRoot returns the same root passed in.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.compose.ui.platform.ComposeView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.R;

/** Typed references to the views of the support menu layout. */
public final class ViewSupportBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ComposeView composeView;
    public final RecyclerView recyclerView;

    private ViewSupportBinding(LinearLayout rootView, ComposeView composeView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.composeView = composeView;
        this.recyclerView = recyclerView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewSupportBinding bind(View rootView) {
        // Lookups run in field order, compose_view first, so that id is the one reported when both
        // are missing.
        ComposeView composeView = ViewBindings.findChildViewById(rootView, R.id.compose_view);
        if (composeView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.compose_view));
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view);
        if (recyclerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recycler_view));
        // The cast throws ClassCastException if the bound root is not a LinearLayout.
        return new ViewSupportBinding((LinearLayout) rootView, composeView, recyclerView);
    }
}
