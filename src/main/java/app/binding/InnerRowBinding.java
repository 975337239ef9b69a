/*
 * Binds a search row's root to its search EditText and its cancel view. Bind looks the two up in
 * order and builds the binding only when both exist.
 */
package app.binding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** A search row: the text field and its cancel button. */
public final class InnerRowBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final EditText searchZonesEditText;

    @NonNull
    public final View cancelSearchButton;

    private InnerRowBinding(@NonNull View rootView, @NonNull EditText searchZonesEditText, @NonNull View cancelSearchButton) {
        this.rootView = rootView;
        this.searchZonesEditText = searchZonesEditText;
        this.cancelSearchButton = cancelSearchButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static InnerRowBinding bind(@NonNull View view) {
        // id always holds the id last looked up, so the single throw below names the child that
        // was missing: search_zones_edit_text if the first lookup fails, otherwise
        // cancel_search_button.
        int id = R.id.search_zones_edit_text;
        EditText editText = ViewBindings.findChildViewById(view, id);
        if (editText != null) {
            id = R.id.cancel_search_button;
            View cancel = ViewBindings.findChildViewById(view, id);
            if (cancel != null) {
                return new InnerRowBinding(view, editText, cancel);
            }
        }
        // Reached only when one of the two lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
