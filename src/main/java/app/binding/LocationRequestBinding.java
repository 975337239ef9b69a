/*
 * Holds the location request row's root and its button. Inflate creates the row from
 * location_request and can add it to a parent. Bind resolves the button under the root, so a built
 * binding always has it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** The zone picker's row that asks for the location when it is off. */
public final class LocationRequestBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final Button locationNotEnabledButton;

    /**
     * Takes a button that bind has already found and checked.
     */
    private LocationRequestBinding(@NonNull View rootView, Button locationNotEnabledButton) {
        this.rootView = rootView;
        this.locationNotEnabledButton = locationNotEnabledButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationRequestBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the new row instead of parent. Adding it by hand
        // afterwards still attaches it when asked, and bind gets the row itself.
        View root = inflater.inflate(R.layout.location_request, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Finds each child by its id; the first one missing is named in the NullPointerException. */
    @NonNull
    public static LocationRequestBinding bind(@NonNull View rootView) {
        Button locationNotEnabledButton = ViewBindings.findChildViewById(rootView, R.id.location_not_enabled_button);
        if (locationNotEnabledButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.location_not_enabled_button));
        }
        // No cast is made here, so a root of any View type is accepted.
        return new LocationRequestBinding((View) rootView, locationNotEnabledButton);
    }
}
