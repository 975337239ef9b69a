/*
 * Wraps an already inflated ConstraintLayout that holds a primary AlphaButton and a secondary
 * MaterialButton, each with its own ProgressBar, in typed fields. The static bind method is the
 * only way to build an instance. It casts the root, looks up the four children in a fixed order
 * and hands them to the private constructor, or throws on the first child it cannot find.
 */
package app.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import io.parking.core.ui.widgets.AlphaButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActionButtonsBinding implements ViewBinding {
    /**
     * Same object as rootView, because bind passes the cast root for both parameters.
     */
    public final ConstraintLayout buttonContainer;
    public final AlphaButton primaryButton;
    public final ProgressBar primaryProgress;
    public final MaterialButton secondaryButton;
    public final ProgressBar secondaryProgress;
    private final ConstraintLayout rootView;

    private ActionButtonsBinding(ConstraintLayout rootView, ConstraintLayout buttonContainer, AlphaButton primaryButton, ProgressBar primaryProgress, MaterialButton secondaryButton, ProgressBar secondaryProgress) {
        this.rootView = rootView;
        this.buttonContainer = buttonContainer;
        this.primaryButton = primaryButton;
        this.primaryProgress = primaryProgress;
        this.secondaryButton = secondaryButton;
        this.secondaryProgress = secondaryProgress;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActionButtonsBinding bind(View rootView) {
        // The cast runs before any child lookup, so a root of any other type fails with
        // ClassCastException before a missing child can be reported.
        ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
        int id = 2131363262;
        // findChildViewById returns null when no view under rootView has the id, and a null here
        // ends the chain of checks.
        AlphaButton alphaButton = (AlphaButton) ViewBindings.findChildViewById(rootView, id);
        if (alphaButton != null) {
            int i = 2131363263;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
            if (progressBar != null) {
                i = 2131363266;
                MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(rootView, i);
                if (materialButton != null) {
                    i = 2131363267;
                    ProgressBar progressBar2 = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
                    if (progressBar2 != null) {
                        return new ActionButtonsBinding(constraintLayout, constraintLayout, alphaButton, progressBar, materialButton, progressBar2);
                    }
                    // Each failing branch copies the id it last tried into id, so the exception
                    // names the first missing view. For example, if only secondaryButton is
                    // absent, id becomes 2131363266.
                    id = i;
                } else {
                    id = i;
                }
            } else {
                id = i;
            }
        }
        // getResourceName turns the id into its package:type/name string, or throws
        // Resources.NotFoundException if these resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
