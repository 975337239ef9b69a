/*
 * Holds typed references to the children of a CoordinatorLayout-rooted layout, including several
 * LinearLayout sections, text and image views, a NestedScrollView, a ProgressBar, an
 * EmptyViewRecyclerView and five nested bindings built from child views. bind performs thirty-one
 * lookups in a fixed order and binds each nested binding as soon as its root is found. It throws
 * with the resource name of the first child that is absent, so only a complete set produces an
 * instance. inflate builds the hierarchy from a layout resource and hands the root to bind. All
 * fields are final and set once in the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.ui.widgets.EmptyViewRecyclerView;

public final class DetailScreenBinding implements ViewBinding {

    /**
     * Created by SummaryBinding.bind on the third lookup, before bind continues with the remaining
     * children.
     */
    @NonNull
    public final SummaryBinding headerPanel;

    /**
     * Filled from the twenty-eighth lookup. It shares its type with bottomLayout, so the casts
     * cannot tell the two apart and only the ids decide which field each view reaches.
     */
    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final TextView caption;

    /**
     * Created by ButtonBarBinding.bind on the eleventh lookup, which bind performs just before the
     * one for labelPanel.
     */
    @NonNull
    public final ButtonBarBinding boxPanel;

    @NonNull
    public final LinearLayout sectionC;

    @NonNull
    public final TextView textA;

    /**
     * Taken as a plain View with no cast, so bind accepts any view type carrying this id.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final TextView title;

    @NonNull
    public final LinearLayout sectionD;

    /**
     * Sixth lookup, cast to RelativeLayout; a view with this id of another layout class throws
     * ClassCastException during bind.
     */
    @NonNull
    public final RelativeLayout detailBlock;

    @NonNull
    public final LinearLayout sectionE;

    /**
     * Created by InnerSectionBinding.bind immediately after its root view is found, before the
     * RelativeLayout lookup runs.
     */
    @NonNull
    public final InnerSectionBinding infoPanel;

    /**
     * The CoordinatorLayout passed to bind. It is cast only once all children are found, and
     * getRoot returns it.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final TextView textD;

    @NonNull
    public final ImageView iconA;

    @NonNull
    public final TextView textB;

    @NonNull
    public final TextView textE;

    @NonNull
    public final ImageView iconB;

    @NonNull
    public final TextView footnote;

    @NonNull
    public final LinearLayout sectionA;

    @NonNull
    public final TextView textC;

    @NonNull
    public final LinearLayout sectionB;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final TextView detailText;

    /**
     * Comes from the last lookup, so when it alone is missing, bind has completed thirty earlier
     * lookups and five nested binds before it throws.
     */
    @NonNull
    public final ConstraintLayout bottomLayout;

    @NonNull
    public final ImageView iconC;

    /**
     * Typed as EmptyViewRecyclerView, so a view with this id of a different class makes bind throw
     * ClassCastException.
     */
    @NonNull
    public final EmptyViewRecyclerView emptyList;

    @NonNull
    public final TextView subtitle;

    /**
     * Created by ActionButtonsBinding.bind on the fourteenth lookup, the last nested bind in the
     * chain.
     */
    @NonNull
    public final ActionButtonsBinding summaryPanel;

    /**
     * Created by DetailPanelBinding.bind on the twelfth lookup.
     */
    @NonNull
    public final DetailPanelBinding labelPanel;

    @NonNull
    public final TextView valueText;

    /**
     * Takes thirty-two parameters: the root first, then each view in lookup order. Because the
     * field order differs, textView from the second lookup becomes title, and constraintLayout2
     * from the last lookup becomes bottomLayout. Any added view needs one matching position here
     * and in the call at the end of bind.
     */
    private DetailScreenBinding(
        @NonNull CoordinatorLayout coordinatorLayout,
        @NonNull LinearLayout linearLayout,
        @NonNull TextView textView,
        @NonNull SummaryBinding summaryBinding,
        @NonNull LinearLayout linearLayout2,
        @NonNull InnerSectionBinding innerSectionBinding,
        @NonNull RelativeLayout relativeLayout,
        @NonNull TextView textView2,
        @NonNull EmptyViewRecyclerView emptyViewRecyclerView,
        @NonNull TextView textView3,
        @NonNull TextView textView4,
        @NonNull ButtonBarBinding buttonBarBinding,
        @NonNull DetailPanelBinding detailPanelBinding,
        @NonNull LinearLayout linearLayout3,
        @NonNull ActionButtonsBinding actionButtonsBinding,
        @NonNull TextView textView5,
        @NonNull LinearLayout linearLayout4,
        @NonNull TextView textView6,
        @NonNull ImageView imageView,
        @NonNull TextView textView7,
        @NonNull TextView textView8,
        @NonNull TextView textView9,
        @NonNull View view,
        @NonNull ImageView imageView2,
        @NonNull LinearLayout linearLayout5,
        @NonNull TextView textView10,
        @NonNull ImageView imageView3,
        @NonNull TextView textView11,
        @NonNull ConstraintLayout constraintLayout,
        @NonNull ProgressBar progressBar,
        @NonNull NestedScrollView nestedScrollView,
        @NonNull ConstraintLayout constraintLayout2) {
        // Fields are assigned here and only here. Since bind alone calls this constructor, every
        // looked-up view stored below has already passed its null check.
        this.rootView = coordinatorLayout;
        this.sectionA = linearLayout;
        this.title = textView;
        this.headerPanel = summaryBinding;
        this.sectionB = linearLayout2;
        this.infoPanel = innerSectionBinding;
        this.detailBlock = relativeLayout;
        this.subtitle = textView2;
        this.emptyList = emptyViewRecyclerView;
        this.caption = textView3;
        this.footnote = textView4;
        this.boxPanel = buttonBarBinding;
        this.labelPanel = detailPanelBinding;
        this.sectionC = linearLayout3;
        this.summaryPanel = actionButtonsBinding;
        this.valueText = textView5;
        this.sectionD = linearLayout4;
        this.detailText = textView6;
        this.iconA = imageView;
        this.textA = textView7;
        this.textB = textView8;
        this.textC = textView9;
        this.divider = view;
        this.iconB = imageView2;
        this.sectionE = linearLayout5;
        this.textD = textView10;
        this.iconC = imageView3;
        this.textE = textView11;
        this.contentLayout = constraintLayout;
        this.progressBar = progressBar;
        this.scrollView = nestedScrollView;
        this.bottomLayout = constraintLayout2;
    }

    @NonNull
    public static DetailScreenBinding bind(@NonNull View view) {
        // id holds the resource id of the view being looked up, for the error message
        int id = 2131361997;
        // First lookup. Each later step repeats the same pattern of recording the id, searching
        // below the root, casting and null-checking, so the first null ends the search.
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131361997);
        if (linearLayout != null) {
            id = 2131362099;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, 2131362099);
            if (textView != null) {
                id = 2131362257;
                // Fetched as a plain View because the nested bind takes a View; the nested class
                // decides how its own children are read.
                View headerPanelView = ViewBindings.findChildViewById(view, 2131362257);
                if (headerPanelView != null) {
                    // The nested bind runs right away, so an exception from SummaryBinding.bind
                    // propagates before the second LinearLayout is searched for.
                    SummaryBinding summaryBinding = SummaryBinding.bind(headerPanelView);
                    id = 2131362258;
                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362258);
                    if (linearLayout2 != null) {
                        id = 2131362454;
                        View infoPanelView = ViewBindings.findChildViewById(view, 2131362454);
                        if (infoPanelView != null) {
                            InnerSectionBinding innerSectionBinding = InnerSectionBinding.bind(infoPanelView);
                            id = 2131362540;
                            RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(view, 2131362540);
                            if (relativeLayout != null) {
                                id = 2131362541;
                                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, 2131362541);
                                if (textView2 != null) {
                                    id = 2131362542;
                                    // The cast targets the custom recycler type, not RecyclerView,
                                    // so a plain RecyclerView with this id fails here.
                                    EmptyViewRecyclerView emptyViewRecyclerView = (EmptyViewRecyclerView) ViewBindings.findChildViewById(view, 2131362542);
                                    if (emptyViewRecyclerView != null) {
                                        id = 2131362615;
                                        // Eleven lookups in this chain are cast to TextView. A
                                        // swapped id between two of them passes every cast and
                                        // silently puts the wrong text view in a field.
                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, 2131362615);
                                        if (textView3 != null) {
                                            id = 2131362722;
                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, 2131362722);
                                            if (textView4 != null) {
                                                id = 2131362767;
                                                // This lookup precedes the next one, so if both
                                                // children are absent, the error names the view for
                                                // boxPanel, not the one for labelPanel.
                                                View boxPanelView = ViewBindings.findChildViewById(view, 2131362767);
                                                if (boxPanelView != null) {
                                                    ButtonBarBinding buttonBarBinding = ButtonBarBinding.bind(boxPanelView);
                                                    id = 2131362765;
                                                    View labelPanelView = ViewBindings.findChildViewById(view, 2131362765);
                                                    if (labelPanelView != null) {
                                                        DetailPanelBinding detailPanelBinding = DetailPanelBinding.bind(labelPanelView);
                                                        id = 2131362766;
                                                        LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362766);
                                                        if (linearLayout3 != null) {
                                                            id = 2131362768;
                                                            View summaryPanelView = ViewBindings.findChildViewById(view, 2131362768);
                                                            if (summaryPanelView != null) {
                                                                // The last of the five nested binds; every later
                                                                // step is a plain view lookup.
                                                                ActionButtonsBinding actionButtonsBinding = ActionButtonsBinding.bind(summaryPanelView);
                                                                id = 2131362843;
                                                                TextView textView5 = (TextView) ViewBindings.findChildViewById(view, 2131362843);
                                                                if (textView5 != null) {
                                                                    id = 2131362970;
                                                                    LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, 2131362970);
                                                                    if (linearLayout4 != null) {
                                                                        id = 2131363150;
                                                                        TextView textView6 = (TextView) ViewBindings.findChildViewById(view, 2131363150);
                                                                        if (textView6 != null) {
                                                                            id = 2131363187;
                                                                            // First of three ImageView lookups, at positions
                                                                            // eighteen, twenty-three and twenty-six, which fill
                                                                            // iconA, iconB and iconC in that order.
                                                                            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, 2131363187);
                                                                            if (imageView != null) {
                                                                                id = 2131363189;
                                                                                TextView textView7 = (TextView) ViewBindings.findChildViewById(view, 2131363189);
                                                                                if (textView7 != null) {
                                                                                    id = 2131363255;
                                                                                    TextView textView8 = (TextView) ViewBindings.findChildViewById(view, 2131363255);
                                                                                    if (textView8 != null) {
                                                                                        id = 2131363256;
                                                                                        TextView textView9 = (TextView) ViewBindings.findChildViewById(view, 2131363256);
                                                                                        if (textView9 != null) {
                                                                                            id = 2131363257;
                                                                                            // The divider is fetched without a cast, unlike its
                                                                                            // neighbours, so no type mismatch can occur at this
                                                                                            // step.
                                                                                            View dividerView = ViewBindings.findChildViewById(view, 2131363257);
                                                                                            if (dividerView != null) {
                                                                                                id = 2131363260;
                                                                                                ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, 2131363260);
                                                                                                if (imageView2 != null) {
                                                                                                    id = 2131363261;
                                                                                                    LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(view, 2131363261);
                                                                                                    if (linearLayout5 != null) {
                                                                                                        id = 2131363264;
                                                                                                        TextView textView10 = (TextView) ViewBindings.findChildViewById(view, 2131363264);
                                                                                                        if (textView10 != null) {
                                                                                                            id = 2131363265;
                                                                                                            ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, 2131363265);
                                                                                                            if (imageView3 != null) {
                                                                                                                id = 2131363271;
                                                                                                                TextView textView11 = (TextView) ViewBindings.findChildViewById(view, 2131363271);
                                                                                                                if (textView11 != null) {
                                                                                                                    id = 2131363274;
                                                                                                                    ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, 2131363274);
                                                                                                                    if (constraintLayout != null) {
                                                                                                                        id = 2131363275;
                                                                                                                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, 2131363275);
                                                                                                                        if (progressBar != null) {
                                                                                                                            id = 2131363276;
                                                                                                                            // Ids are matched among the root's descendants, so
                                                                                                                            // this view is found whether it sits directly under
                                                                                                                            // the root or deeper inside another child.
                                                                                                                            NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(view, 2131363276);
                                                                                                                            if (nestedScrollView != null) {
                                                                                                                                id = 2131363278;
                                                                                                                                ConstraintLayout constraintLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(view, 2131363278);
                                                                                                                                if (constraintLayout2 != null) {
                                                                                                                                    // Root cast here, after all thirty-one lookups. A
                                                                                                                                    // root that is not a CoordinatorLayout but has every
                                                                                                                                    // child fails with ClassCastException rather than
                                                                                                                                    // the missing-view message.
                                                                                                                                    return new DetailScreenBinding((CoordinatorLayout) view, linearLayout, textView, summaryBinding, linearLayout2, innerSectionBinding, relativeLayout, textView2, emptyViewRecyclerView, textView3, textView4, buttonBarBinding, detailPanelBinding, linearLayout3, actionButtonsBinding, textView5, linearLayout4, textView6, imageView, textView7, textView8, textView9, dividerView, imageView2, linearLayout5, textView10, imageView3, textView11, constraintLayout, progressBar, nestedScrollView, constraintLayout2);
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
        }
        // Reached on the first null lookup. In one case, the first ten children are found and the
        // boxPanel lookup returns null; id then holds the eleventh id, and getResourceName gives
        // the text appended to the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override // ViewBinding
    @NonNull
    public CoordinatorLayout getRoot() {
        // Returns the concrete CoordinatorLayout type, which ViewBinding callers may still treat
        // as a plain View.
        return this.rootView;
    }

    @NonNull
    public static DetailScreenBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // attachToRoot false makes inflate return the layout root itself, which bind requires;
        // viewGroup, if given, only supplies layout parameters at this point.
        View root = layoutInflater.inflate(2131558769, viewGroup, false);
        if (attachToParent) {
            // With attachToParent true, viewGroup must be non-null. The root is added before bind,
            // so if bind then throws, the root remains a child of viewGroup.
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
