/*
 * bind looks up the parking history screen's toolbar, empty-state text and list under the root,
 * throws on the first one missing, and hands them to the private constructor, which only stores
 * them.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.compose.ui.platform.ComposeView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.R;

/** Typed references to the views of the parking history layout. */
public final class ViewParkingHistoryBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * The toolbar is a ComposeView, so its content is set through Compose rather than as a
     * framework Toolbar.
     */
    public final ComposeView toolbar;
    /**
     * This field is bound from the id parking_history_empty.
     */
    public final TextView emptyText;
    public final RecyclerView list;

    private ViewParkingHistoryBinding(LinearLayout rootView, ComposeView toolbar, TextView emptyText, RecyclerView list) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.emptyText = emptyText;
        this.list = list;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ViewParkingHistoryBinding bind(View rootView) {
        ComposeView toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
        // findChildViewById looks among the root's descendants, so an id placed on the root itself
        // would not be found.
        TextView emptyText = ViewBindings.findChildViewById(rootView, R.id.parking_history_empty);
        if (emptyText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.parking_history_empty));
        RecyclerView list = ViewBindings.findChildViewById(rootView, R.id.list);
        if (list == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.list));
        // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
        return new ViewParkingHistoryBinding((LinearLayout) rootView, toolbar, emptyText, list);
    }
}
