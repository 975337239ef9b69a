/*
 * Holds typed references to the views of a card layout and to two nested bindings built from its
 * children, so callers reach each view through a field instead of repeated lookups. Instances come
 * only from bind, which looks up every required child in a fixed order and throws naming the first
 * one absent. inflate builds the hierarchy from a layout resource and passes its root to bind. The
 * fields are final and never reassigned after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardBinding implements ViewBinding {

    /**
     * Same object as rootView: bind passes the root card for both constructor arguments, so this
     * is not a child looked up by id.
     */
    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final TextView title;

    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final LinearLayout leftLayout;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView textA;

    @NonNull
    public final FrameLayout frame;

    @NonNull
    public final TextView textB;

    @NonNull
    public final LinearLayout rightLayout;

    @NonNull
    public final InnerFooterBinding footer;

    @NonNull
    public final MaterialProgressCardBinding header;

    /**
     * Parameters follow the order in which bind finds the views rather than the field order, so a
     * new view needs the same position here and in the call inside bind.
     */
    private CardBinding(
        @NonNull MaterialCardView materialCardView,
        @NonNull MaterialCardView materialCardView2,
        @NonNull MaterialProgressCardBinding materialProgressCardBinding,
        @NonNull TextView textView,
        @NonNull LinearLayout linearLayout,
        @NonNull LinearLayout linearLayout2,
        @NonNull InnerFooterBinding innerFooterBinding,
        @NonNull ProgressBar progressBar,
        @NonNull FrameLayout frameLayout,
        @NonNull TextView textView2,
        @NonNull TextView textView3) {
        this.rootView = materialCardView;
        this.card = materialCardView2;
        this.header = materialProgressCardBinding;
        this.title = textView;
        this.leftLayout = linearLayout;
        this.rightLayout = linearLayout2;
        this.footer = innerFooterBinding;
        this.progressBar = progressBar;
        this.frame = frameLayout;
        this.textA = textView2;
        this.textB = textView3;
    }

    @NonNull
    public static CardBinding bind(@NonNull View view) {
        // This cast comes before any lookup, so a root that is not a MaterialCardView fails with
        // ClassCastException instead of the missing-view message.
        MaterialCardView materialCardView = (MaterialCardView) view;
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131361875;
        View headerView = ViewBindings.findChildViewById(view, 2131361875);
        if (headerView != null) {
            // The nested bind runs as soon as its root is found, so anything it throws surfaces
            // before the later children are checked.
            MaterialProgressCardBinding materialProgressCardBinding = MaterialProgressCardBinding.bind(headerView);
            id = 2131361883;
            // Each step stores its id, searches for it and casts the result. A view of the wrong
            // type throws ClassCastException, and a null result falls out of the nesting to the
            // throw.
            TextView textView = (TextView) ViewBindings.findChildViewById(view, 2131361883);
            if (textView != null) {
                id = 2131362085;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131362085);
                if (linearLayout != null) {
                    id = 2131362259;
                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362259);
                    if (linearLayout2 != null) {
                        id = 2131362453;
                        View footerView = ViewBindings.findChildViewById(view, 2131362453);
                        if (footerView != null) {
                            InnerFooterBinding innerFooterBinding = InnerFooterBinding.bind(footerView);
                            id = 2131362834;
                            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, 2131362834);
                            if (progressBar != null) {
                                id = 2131362835;
                                FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, 2131362835);
                                if (frameLayout != null) {
                                    id = 2131362995;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, 2131362995);
                                    if (textView2 != null) {
                                        id = 2131363250;
                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, 2131363250);
                                        if (textView3 != null) {
                                            return new CardBinding(materialCardView, materialCardView, materialProgressCardBinding, textView, linearLayout, linearLayout2, innerFooterBinding, progressBar, frameLayout, textView2, textView3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if the header and title are found but the third lookup returns null, id
        // still holds that third id and the message carries its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public MaterialCardView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static CardBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the layout's own root, which bind needs; a
        // non-null parent still supplies that root's layout parameters.
        View root = layoutInflater.inflate(2131558605, viewGroup, false);
        if (attachToParent) {
            // Needs a non-null viewGroup when attachToParent is true. The root is added before
            // bind runs, so a throw from bind leaves it in the parent.
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
