/*
 * Holds typed references to the children of a ConstraintLayout-rooted layout: an ImageView, a
 * TextView, a ProgressBar, a RecyclerView, a FrameLayout and three nested bindings. bind performs
 * eight lookups in a fixed order, builds each nested binding as soon as its child is found, and
 * throws naming the first absent child. inflate builds the hierarchy from a layout resource and
 * passes the root to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecyclerPanelBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout container;

    /**
     * Created by InnerBarBinding.bind on the very first lookup, so it is built before any other
     * child is checked.
     */
    @NonNull
    public final InnerBarBinding header;

    @NonNull
    public final ImageView image;

    @NonNull
    public final RecyclerView recyclerNearbyZones;

    @NonNull
    public final ProgressBar progress;

    /**
     * Built from the sixth lookup, directly followed by the one for sideRow; both nested binds run
     * before the FrameLayout is searched for.
     */
    @NonNull
    public final InnerCardBinding sideCard;

    @NonNull
    public final InnerRowBinding sideRow;

    @NonNull
    public final TextView nearbyZonesLabel;

    /**
     * Parameter order matches the lookups in bind: nearbyZonesLabel comes from the third lookup
     * and container from the last, so a new view needs the same slot in both places.
     */
    private RecyclerPanelBinding(
        @NonNull ConstraintLayout constraintLayout,
        @NonNull InnerBarBinding innerBarBinding,
        @NonNull ImageView imageView,
        @NonNull TextView textView,
        @NonNull ProgressBar progressBar,
        @NonNull RecyclerView recyclerView,
        @NonNull InnerCardBinding innerCardBinding,
        @NonNull InnerRowBinding innerRowBinding,
        @NonNull FrameLayout frameLayout) {
        this.rootView = constraintLayout;
        this.header = innerBarBinding;
        this.image = imageView;
        this.nearbyZonesLabel = textView;
        this.progress = progressBar;
        this.recyclerNearbyZones = recyclerView;
        this.sideCard = innerCardBinding;
        this.sideRow = innerRowBinding;
        this.container = frameLayout;
    }

    @NonNull
    public static RecyclerPanelBinding bind(@NonNull View view) {
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131362329;
        // Each step records its id, searches below the root, casts and null-checks; the first null
        // skips every later lookup and reaches the throw.
        View headerView = ViewBindings.findChildViewById(view, 2131362329);
        if (headerView != null) {
            InnerBarBinding innerBarBinding = InnerBarBinding.bind(headerView);
            id = 2131362680;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, 2131362680);
            if (imageView != null) {
                id = 2131362681;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, 2131362681);
                if (textView != null) {
                    id = 2131362682;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, 2131362682);
                    if (progressBar != null) {
                        id = 2131362862;
                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, 2131362862);
                        if (recyclerView != null) {
                            id = 2131362928;
                            View sideCardView = ViewBindings.findChildViewById(view, 2131362928);
                            if (sideCardView != null) {
                                InnerCardBinding innerCardBinding = InnerCardBinding.bind(sideCardView);
                                id = 2131362929;
                                View sideRowView = ViewBindings.findChildViewById(view, 2131362929);
                                if (sideRowView != null) {
                                    InnerRowBinding innerRowBinding = InnerRowBinding.bind(sideRowView);
                                    id = 2131362986;
                                    FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, 2131362986);
                                    if (frameLayout != null) {
                                        // The root is cast to ConstraintLayout only here, so a
                                        // root of another type with all children present throws
                                        // ClassCastException instead of the missing-view error.
                                        return new RecyclerPanelBinding((ConstraintLayout) view, innerBarBinding, imageView, textView, progressBar, recyclerView, innerCardBinding, innerRowBinding, frameLayout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if the first four lookups succeed and the RecyclerView lookup returns null,
        // id holds the fifth id and the message shows that view's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static RecyclerPanelBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // attachToRoot false returns the layout root for bind rather than viewGroup, which may be
        // null here.
        View root = layoutInflater.inflate(2131558688, viewGroup, false);
        if (attachToParent) {
            // Requires a non-null viewGroup when attachToParent is true. The root is attached
            // before bind, so it stays attached if bind throws.
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
