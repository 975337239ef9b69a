/*
 * Binds a card picker's title text and its RecyclerView. Inflate adds the view_card_picker
 * layout's children into the given parent and binds against that parent. The binding's root is
 * therefore the picker view itself rather than a separately inflated root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** The card picker's title and list, merged into the picker. */
public final class ViewCardPickerBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Receives the two children after bind has checked both.
     */
    private ViewCardPickerBinding(@NonNull View rootView, TextView titleText, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /** Inflates the picker's merged layout into [parent], the picker itself. */
    @NonNull
    public static ViewCardPickerBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The two-argument inflate attaches to a non-null parent and returns parent. The layout's
        // children end up inside it, which is why bind is given parent.
        inflater.inflate(R.layout.view_card_picker, parent);
        return bind(parent);
    }

    /** Finds each child by its id; the first one missing is named in the NullPointerException. */
    @NonNull
    public static ViewCardPickerBinding bind(@NonNull View rootView) {
        // The title is checked first, so when both ids are absent the message names
        // card_picker_title.
        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.card_picker_title);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.card_picker_title));
        }
        // The list is searched under the same root, so both children must sit inside the picker.
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.card_picker_recycler_view);
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.card_picker_recycler_view));
        }
        // No cast is made, so the root remains a plain View.
        return new ViewCardPickerBinding((View) rootView, titleText, recyclerView);
    }
}
