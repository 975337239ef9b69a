/*
 * Binds a LinearLayout holding a StatusViews, an inner LinearLayout, an EmptyViewRecyclerView, a
 * title TextView and a MaterialToolbar. bind looks these up in that order. Once all are found it
 * returns a binding in which the root serves as both rootView and contentLayout. A missing child
 * ends the call with a NullPointerException naming its resource.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class StatusToolbarListBinding implements ViewBinding {
    /**
     * Same object as rootView, since both come from casting the root.
     */
    public final LinearLayout contentLayout;
    public final LinearLayout listLayout;
    public final EmptyViewRecyclerView recyclerView;
    private final LinearLayout rootView;
    public final StatusViews statusViews;
    public final TextView titleText;
    public final MaterialToolbar toolbar;

    private StatusToolbarListBinding(LinearLayout rootView, StatusViews statusViews, LinearLayout contentLayout, LinearLayout listLayout, EmptyViewRecyclerView recyclerView, TextView titleText, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.statusViews = statusViews;
        this.contentLayout = contentLayout;
        this.listLayout = listLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.toolbar = toolbar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static StatusToolbarListBinding bind(View rootView) {
        View view;
        int id = 2131362088;
        StatusViews statusViews = (StatusViews) ViewBindings.findChildViewById(rootView, id);
        if (statusViews != null) {
            // The cast happens right after the first child is found, so a wrong root type fails
            // with ClassCastException before the later lookups run.
            LinearLayout contentLayout = (LinearLayout) rootView;
            int id2 = 2131362403;
            LinearLayout listLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id2);
            if (listLayout != null) {
                // Each later lookup keeps its id in its own local, and the matching else branch
                // copies it into id. For example, a missing title TextView yields 2131363104,
                // while a missing StatusViews keeps 2131362088.
                int i3 = 2131362861;
                EmptyViewRecyclerView recyclerView = (EmptyViewRecyclerView) ViewBindings.findChildViewById(rootView, i3);
                if (recyclerView != null) {
                    int i5 = 2131363104;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, i5);
                    if (titleText != null) {
                        int i4 = 2131363115;
                        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, i4);
                        if (toolbar != null) {
                            return new StatusToolbarListBinding((LinearLayout) rootView, statusViews, contentLayout, listLayout, recyclerView, titleText, toolbar);
                        }
                        view = rootView;
                        id = i4;
                    } else {
                        view = rootView;
                        id = i5;
                    }
                } else {
                    view = rootView;
                    id = i3;
                }
            } else {
                view = rootView;
                id = id2;
            }
        } else {
            view = rootView;
        }
        // view is always rootView here, and an id that cannot be resolved makes getResourceName
        // throw Resources.NotFoundException instead.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
