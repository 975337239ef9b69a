/*
 * Holds typed references to the views of the quick_park layout, whose root is the card itself.
 * inflate creates the layout and hands its root to bind. bind finds the duration, vehicle and zone
 * texts and wraps the card_header view in its own binding before building the instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.binding.MaterialProgressCardBinding;
import com.google.android.material.card.MaterialCardView;
import io.parking.core.R;

/** Typed references to the views of a quick-park card (park again with a saved session). */
public final class QuickParkBinding implements ViewBinding {
    private final MaterialCardView rootView;
    public final TextView durationText;
    /**
     * Nested binding over the card_header view. This class only locates that view and leaves its
     * children to MaterialProgressCardBinding.bind.
     */
    public final MaterialProgressCardBinding header;
    public final TextView vehicleText;
    public final TextView zoneText;

    private QuickParkBinding(MaterialCardView rootView, TextView durationText, MaterialProgressCardBinding header, TextView vehicleText, TextView zoneText) {
        this.rootView = rootView;
        this.durationText = durationText;
        this.header = header;
        this.vehicleText = vehicleText;
        this.zoneText = zoneText;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static QuickParkBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the inflater return the card and not parent. parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.quick_park, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static QuickParkBinding bind(View rootView) {
        TextView durationText = ViewBindings.findChildViewById(rootView, R.id.duration_text);
        if (durationText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.duration_text));
        View headerView = ViewBindings.findChildViewById(rootView, R.id.card_header);
        if (headerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.card_header));
        // The nested bind runs before vehicle_text and zone_text are looked up, so any exception
        // it throws surfaces before those two are checked.
        MaterialProgressCardBinding header = MaterialProgressCardBinding.bind(headerView);
        TextView vehicleText = ViewBindings.findChildViewById(rootView, R.id.vehicle_text);
        if (vehicleText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.vehicle_text));
        TextView zoneText = ViewBindings.findChildViewById(rootView, R.id.zone_text);
        if (zoneText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.zone_text));
        // The root cast comes last, so a missing child is reported before a root that is not a
        // MaterialCardView.
        return new QuickParkBinding((MaterialCardView) rootView, durationText, header, vehicleText, zoneText);
    }
}
