/*
 * Binds a ConstraintLayout that holds a StatusViews, a ComposeView and an EmptyViewRecyclerView,
 * and also exposes the root as container. bind checks the three children in order and either
 * returns the binding or throws a NullPointerException naming the first one missing.
 */
package app.binding;

import android.view.View;

import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class StatusListBinding implements ViewBinding {
    public final ConstraintLayout container;
    public final ComposeView composeView;
    public final EmptyViewRecyclerView recyclerView;
    public final StatusViews statusViews;
    private final ConstraintLayout rootView;

    private StatusListBinding(ConstraintLayout rootView, StatusViews statusViews, ComposeView composeView, ConstraintLayout container, EmptyViewRecyclerView recyclerView) {
        this.rootView = rootView;
        this.statusViews = statusViews;
        this.composeView = composeView;
        this.container = container;
        this.recyclerView = recyclerView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static StatusListBinding bind(View rootView) {
        View view;
        int id = 2131362088;
        StatusViews statusViews = (StatusViews) ViewBindings.findChildViewById(rootView, id);
        if (statusViews != null) {
            int i = 2131362089;
            ComposeView composeView = (ComposeView) ViewBindings.findChildViewById(rootView, i);
            if (composeView != null) {
                // The cast waits until the first two children are found, so their absence is
                // reported before any wrong root type.
                ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                int i2 = 2131362861;
                EmptyViewRecyclerView emptyViewRecyclerView = (EmptyViewRecyclerView) ViewBindings.findChildViewById(rootView, i2);
                if (emptyViewRecyclerView != null) {
                    return new StatusListBinding(constraintLayout, statusViews, composeView, constraintLayout, emptyViewRecyclerView);
                }
                // Each failure branch stores the id just tried. For example, a missing ComposeView
                // gives 2131362089, and a missing StatusViews keeps 2131362088.
                view = rootView;
                id = i2;
            } else {
                view = rootView;
                id = i;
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
