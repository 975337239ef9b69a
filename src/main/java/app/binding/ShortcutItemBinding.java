/*
 * Holds a duration shortcut row and its text view. Inflate creates shortcut_item and passes the
 * new root to bind, which requires shortcut_view to exist before any binding is built.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** A duration shortcut's row. */
public final class ShortcutItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView shortcutView;

    /**
     * Receives the shortcut view only after bind has found it.
     */
    private ShortcutItemBinding(@NonNull View rootView, TextView shortcutView) {
        this.rootView = rootView;
        this.shortcutView = shortcutView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ShortcutItemBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the row itself. The manual addView attaches it
        // only when asked, and then parent must not be null.
        View root = inflater.inflate(R.layout.shortcut_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Finds each child by its id; the first one missing is named in the NullPointerException. */
    @NonNull
    public static ShortcutItemBinding bind(@NonNull View rootView) {
        // A null result means the layout lacks shortcut_view, and construction stops with the
        // exception below.
        TextView shortcutView = ViewBindings.findChildViewById(rootView, R.id.shortcut_view);
        if (shortcutView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.shortcut_view));
        }
        // The root is kept as a plain View, so no cast can fail.
        return new ShortcutItemBinding((View) rootView, shortcutView);
    }
}
