/*
 * Holds typed references to the views of the expired_session layout, so callers read fields
 * instead of looking up ids each time. inflate creates the layout and passes its root to bind.
 * bind finds each child by id, wraps the card_header and card_footer views in their own bindings,
 * and then builds an instance whose final fields never change afterwards.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.binding.InnerFooterBinding;
import app.binding.MaterialProgressCardBinding;
import com.google.android.material.card.MaterialCardView;
import io.parking.core.R;

/** Typed references to the views of an ended session's card. */
public final class ExpiredSessionBinding implements ViewBinding {
    /**
     * Root of the layout. bind casts the given view to FrameLayout, so a root of any other class
     * throws ClassCastException.
     */
    private final FrameLayout rootView;
    public final MaterialCardView card;
    /**
     * Nested binding built from the card_header view, so the header's own children are reached
     * through header and not through this class.
     */
    public final MaterialProgressCardBinding header;
    public final TextView vehicleText;
    public final TextView locationText;
    public final InnerFooterBinding footer;

    private ExpiredSessionBinding(FrameLayout rootView, MaterialCardView card, MaterialProgressCardBinding header, TextView vehicleText, TextView locationText, InnerFooterBinding footer) {
        this.rootView = rootView;
        this.card = card;
        this.header = header;
        this.vehicleText = vehicleText;
        this.locationText = locationText;
        this.footer = footer;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ExpiredSessionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the inflater returns the new root itself and still uses parent
        // for its layout params. With true it would return parent, and bind would then search
        // parent in place of the card.
        View root = inflater.inflate(R.layout.expired_session, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static ExpiredSessionBinding bind(View rootView) {
        MaterialCardView card = ViewBindings.findChildViewById(rootView, R.id.session_card);
        if (card == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.session_card));
        View headerView = ViewBindings.findChildViewById(rootView, R.id.card_header);
        if (headerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.card_header));
        MaterialProgressCardBinding header = MaterialProgressCardBinding.bind(headerView);
        TextView vehicleText = ViewBindings.findChildViewById(rootView, R.id.vehicle_text);
        if (vehicleText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.vehicle_text));
        TextView locationText = ViewBindings.findChildViewById(rootView, R.id.location_text);
        if (locationText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.location_text));
        View footerView = ViewBindings.findChildViewById(rootView, R.id.card_footer);
        if (footerView == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.card_footer));
        InnerFooterBinding footer = InnerFooterBinding.bind(footerView);
        // Reached only after every lookup succeeds, so no field of the new instance is null. The
        // root cast comes last, so a missing child is reported before a root of the wrong class.
        return new ExpiredSessionBinding((FrameLayout) rootView, card, header, vehicleText, locationText, footer);
    }
}
