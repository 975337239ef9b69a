/*
 * Holds the zone picker's empty-state row and its single text view. Inflate creates picker_empty
 * and hands the new root to bind, and bind makes sure the text view exists before building the
 * binding.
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

/** The zone picker's row when no zone is near or matches. */
public final class PickerEmptyBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView textView;

    /**
     * Receives the text view only after bind has checked it.
     */
    private PickerEmptyBinding(@NonNull View rootView, TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PickerEmptyBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the row itself. The optional addView attaches
        // it while bind still receives the row and not the parent.
        View root = inflater.inflate(R.layout.picker_empty, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Finds each child by its id; the first one missing is named in the NullPointerException. */
    @NonNull
    public static PickerEmptyBinding bind(@NonNull View rootView) {
        // The lookup searches under the given root for text_view. A null result stops
        // construction.
        TextView textView = ViewBindings.findChildViewById(rootView, R.id.text_view);
        if (textView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.text_view));
        }
        // The root stays a plain View, so no cast can fail here.
        return new PickerEmptyBinding((View) rootView, textView);
    }
}
