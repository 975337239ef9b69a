/*
 * Holds a typed reference to the search suggestion container found inside a given view, and keeps
 * that view as the root. bind looks up the one id and throws a NullPointerException with its
 * resource name when it is absent.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** The card under a search field that offers to search for the typed text. */
public final class InnerCardBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final ConstraintLayout searchSuggestionContainer;

    private InnerCardBinding(@NonNull View rootView, @NonNull ConstraintLayout searchSuggestionContainer) {
        this.rootView = rootView;
        this.searchSuggestionContainer = searchSuggestionContainer;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static InnerCardBinding bind(@NonNull View view) {
        // The root itself is not cast; only the child with this id must be a ConstraintLayout.
        int id = R.id.search_suggestion_container;
        ConstraintLayout container = ViewBindings.findChildViewById(view, id);
        if (container != null) {
            return new InnerCardBinding(view, container);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
