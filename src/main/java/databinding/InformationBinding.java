/*
 * Holds typed references to the information layout's root card and its two buttons. inflate
 * creates the layout and passes its root to bind, which finds both buttons under it before
 * building the instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.card.MaterialCardView;
import io.parking.core.R;

/** Typed references to the views of the information tile (close, parking history). */
public final class InformationBinding implements ViewBinding {
    /**
     * The root is the card itself, so getRoot returns a MaterialCardView, and bind throws
     * ClassCastException for a root of any other class.
     */
    private final MaterialCardView rootView;
    public final View closeButton;
    public final View historyButton;

    private InformationBinding(MaterialCardView rootView, View closeButton, View historyButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.historyButton = historyButton;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static InformationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the inflater return the card, not parent. When attachToParent
        // is true, parent must be non-null for addView.
        View root = inflater.inflate(R.layout.information, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static InformationBinding bind(View rootView) {
        View closeButton = ViewBindings.findChildViewById(rootView, R.id.close_button);
        if (closeButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.close_button));
        View historyButton = ViewBindings.findChildViewById(rootView, R.id.history_button);
        if (historyButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.history_button));
        // Both buttons are found before the root cast runs, so a missing button is reported ahead
        // of a wrong root class.
        return new InformationBinding((MaterialCardView) rootView, closeButton, historyButton);
    }
}
