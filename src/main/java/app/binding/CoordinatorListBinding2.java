/*
 * Holds typed references to the children of a RelativeLayout-rooted layout that contains a
 * CoordinatorLayout, a ComposeView, a RecyclerView, several LinearLayout sections and text and
 * image views, so callers reach each view through a field. bind walks fifteen child ids in a fixed
 * order, stops at the first one absent and throws with that view's resource name; only when all
 * are found does it build the object. inflate creates the hierarchy from a layout resource and
 * passes the root to bind, and getRoot returns the RelativeLayout that bind was given.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.ui.widgets.AlphaButton;

public final class CoordinatorListBinding2 implements ViewBinding {

    @NonNull
    public final AlphaButton actionButton;

    /**
     * Looked up as a plain View with no cast, so any view type carrying that id is accepted; the
     * same holds for divider.
     */
    @NonNull
    public final View overlay;

    @NonNull
    public final CoordinatorLayout coordinator;

    /**
     * Set from the view passed to bind, which is cast to RelativeLayout only after every child has
     * been found.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final LinearLayout sectionD;

    @NonNull
    public final ComposeView composeView;

    @NonNull
    public final View divider;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView textPrimary;

    @NonNull
    public final TextView textSecondary;

    @NonNull
    public final LinearLayout sectionA;

    @NonNull
    public final RecyclerView recyclerList;

    @NonNull
    public final LinearLayout sectionB;

    @NonNull
    public final LinearLayout sectionC;

    @NonNull
    public final TextView label;

    /**
     * Parameter order mirrors the order of lookups in bind, not the field order. For instance, the
     * first child found, a plain View, lands in divider, and the thirteenth in overlay.
     */
    private CoordinatorListBinding2(
        @NonNull RelativeLayout relativeLayout,
        @NonNull View view,
        @NonNull CoordinatorLayout coordinatorLayout,
        @NonNull ComposeView composeView,
        @NonNull ConstraintLayout constraintLayout,
        @NonNull TextView textView,
        @NonNull TextView textView2,
        @NonNull AlphaButton alphaButton,
        @NonNull LinearLayout linearLayout,
        @NonNull RecyclerView recyclerView,
        @NonNull LinearLayout linearLayout2,
        @NonNull LinearLayout linearLayout3,
        @NonNull LinearLayout linearLayout4,
        @NonNull View view2,
        @NonNull ImageView imageView,
        @NonNull TextView textView3) {
        this.rootView = relativeLayout;
        this.divider = view;
        this.coordinator = coordinatorLayout;
        this.composeView = composeView;
        this.contentLayout = constraintLayout;
        this.textPrimary = textView;
        this.textSecondary = textView2;
        this.actionButton = alphaButton;
        this.sectionA = linearLayout;
        this.recyclerList = recyclerView;
        this.sectionB = linearLayout2;
        this.sectionC = linearLayout3;
        this.sectionD = linearLayout4;
        this.overlay = view2;
        this.icon = imageView;
        this.label = textView3;
    }

    @NonNull
    public static CoordinatorListBinding2 bind(@NonNull View view) {
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131361972;
        // Every step records its id before searching; a hit is cast to the expected type, and a
        // null drops straight to the throw, skipping all later lookups.
        View dividerView = ViewBindings.findChildViewById(view, 2131361972);
        if (dividerView != null) {
            id = 2131361973;
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, 2131361973);
            if (coordinatorLayout != null) {
                id = 2131362089;
                ComposeView composeView = (ComposeView) ViewBindings.findChildViewById(view, 2131362089);
                if (composeView != null) {
                    id = 2131362231;
                    ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, 2131362231);
                    if (constraintLayout != null) {
                        id = 2131362235;
                        TextView textView = (TextView) ViewBindings.findChildViewById(view, 2131362235);
                        if (textView != null) {
                            id = 2131362236;
                            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, 2131362236);
                            if (textView2 != null) {
                                id = 2131362238;
                                // A view with this id that is not an AlphaButton makes the cast
                                // throw ClassCastException rather than reach the missing-view
                                // error.
                                AlphaButton alphaButton = (AlphaButton) ViewBindings.findChildViewById(view, 2131362238);
                                if (alphaButton != null) {
                                    id = 2131362688;
                                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131362688);
                                    if (linearLayout != null) {
                                        id = 2131362838;
                                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, 2131362838);
                                        if (recyclerView != null) {
                                            id = 2131362839;
                                            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362839);
                                            if (linearLayout2 != null) {
                                                id = 2131362957;
                                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362957);
                                                if (linearLayout3 != null) {
                                                    id = 2131362958;
                                                    LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362958);
                                                    if (linearLayout4 != null) {
                                                        id = 2131362959;
                                                        View overlayView = ViewBindings.findChildViewById(view, 2131362959);
                                                        if (overlayView != null) {
                                                            id = 2131362961;
                                                            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, 2131362961);
                                                            if (imageView != null) {
                                                                id = 2131362962;
                                                                TextView textView3 = (TextView) ViewBindings.findChildViewById(view, 2131362962);
                                                                if (textView3 != null) {
                                                                    // The root cast happens here, after all fifteen
                                                                    // lookups. A root that is not a RelativeLayout but
                                                                    // has every child fails with ClassCastException,
                                                                    // while one missing a child fails first with the
                                                                    // missing-view error.
                                                                    return new CoordinatorListBinding2((RelativeLayout) view, dividerView, coordinatorLayout, composeView, constraintLayout, textView, textView2, alphaButton, linearLayout, recyclerView, linearLayout2, linearLayout3, linearLayout4, overlayView, imageView, textView3);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only from a null lookup. If, say, the first six children are found and the
        // AlphaButton lookup returns null, id holds the seventh id and getResourceName turns it
        // into the name shown in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public RelativeLayout getRoot() {
        // Overrides ViewBinding.getRoot with the narrower RelativeLayout return type, so callers
        // need no cast.
        return this.rootView;
    }

    @NonNull
    public static CoordinatorListBinding2 inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's root rather than viewGroup, which
        // is what bind must receive; viewGroup may be null here.
        View root = layoutInflater.inflate(2131558690, viewGroup, false);
        if (attachToParent) {
            // attachToParent true needs a non-null viewGroup, since addView is called on it.
            // Adding happens before bind, so a later bind failure leaves the root attached.
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
