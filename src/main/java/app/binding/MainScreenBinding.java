/*
 * Binds the CoordinatorLayout screen holding an included bar, a logo, a filter button, a content
 * ConstraintLayout, a RecyclerView, a FrameLayout and a count TextView. inflate builds the tree
 * from a layout resource and passes it to bind. bind finds the included view first and wraps it
 * with InnerBarBinding.bind, then looks up the other six children in order and returns the binding
 * once all exist. The first child missing ends the call with a NullPointerException carrying its
 * resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MainScreenBinding implements ViewBinding {
    public final FrameLayout emptyContainer;
    public final ImageButton filterButton;
    public final ImageView logoImage;
    public final RecyclerView recyclerView;
    private final CoordinatorLayout rootView;
    /**
     * Binding of the included bar, built by InnerBarBinding.bind from the view found under the
     * include's id.
     */
    public final InnerBarBinding toolbarInclude;
    public final TextView countText;
    public final ConstraintLayout contentLayout;

    private MainScreenBinding(CoordinatorLayout rootView, InnerBarBinding toolbarInclude, ImageView logoImage, ImageButton filterButton, ConstraintLayout contentLayout, RecyclerView recyclerView, FrameLayout emptyContainer, TextView countText) {
        this.rootView = rootView;
        this.toolbarInclude = toolbarInclude;
        this.logoImage = logoImage;
        this.filterButton = filterButton;
        this.contentLayout = contentLayout;
        this.recyclerView = recyclerView;
        this.emptyContainer = emptyContainer;
        this.countText = countText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static MainScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the parent only informs the layout params. The manual addView
        // below needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(2131558697, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MainScreenBinding bind(View rootView) {
        View view;
        int id = 2131362329;
        View view2 = ViewBindings.findChildViewById(rootView, id);
        if (view2 != null) {
            // The included view is bound here, before the remaining lookups, so anything
            // InnerBarBinding.bind raises comes ahead of this method's own missing-view checks.
            InnerBarBinding toolbarInclude = InnerBarBinding.bind(view2);
            int id2 = 2131362680;
            ImageView logoImage = (ImageView) ViewBindings.findChildViewById(rootView, id2);
            if (logoImage != null) {
                // id2 is reused for each later lookup so the failure branches can copy it into id.
                // For example, a missing RecyclerView leaves id at 2131362862, while a missing
                // include keeps 2131362329.
                id2 = 2131362751;
                ImageButton filterButton = (ImageButton) ViewBindings.findChildViewById(rootView, id2);
                if (filterButton != null) {
                    id2 = 2131362752;
                    ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id2);
                    if (contentLayout != null) {
                        id2 = 2131362862;
                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id2);
                        if (recyclerView != null) {
                            id2 = 2131362986;
                            FrameLayout emptyContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id2);
                            if (emptyContainer != null) {
                                id2 = 2131363086;
                                TextView countText = (TextView) ViewBindings.findChildViewById(rootView, id2);
                                if (countText != null) {
                                    // The root is cast only here, after all seven lookups succeed,
                                    // so a wrong root type shows up only when nothing is missing.
                                    return new MainScreenBinding((CoordinatorLayout) rootView, toolbarInclude, logoImage, filterButton, contentLayout, recyclerView, emptyContainer, countText);
                                }
                                view = rootView;
                                id = id2;
                            } else {
                                view = rootView;
                                id = id2;
                            }
                        } else {
                            view = rootView;
                            id = id2;
                        }
                    } else {
                        view = rootView;
                        id = id2;
                    }
                } else {
                    view = rootView;
                    id = id2;
                }
            } else {
                view = rootView;
                id = id2;
            }
        } else {
            view = rootView;
        }
        // At this point view always equals rootView. getResourceName throws
        // Resources.NotFoundException instead if the id is unknown.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
