/*
 * Holds typed references to the ten views of an EV charging session card under a FrameLayout root.
 * inflate builds the layout and hands it to bind, which looks up each view under the root and
 * throws if one is missing, so any binding that exists has every field set. The time is shown in
 * three text views, one each for hours, minutes and seconds.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.card.MaterialCardView;
import io.parking.core.R;

/** Typed references to the views of an open EV charging session's card. */
public final class EvChargingSessionBinding implements ViewBinding {
    /**
     * Kept as a FrameLayout because bind casts the root to it, so a layout with another root type
     * fails in bind.
     */
    private final FrameLayout rootView;
    /**
     * Found by the id session_card, not by a name matching the field.
     */
    public final MaterialCardView card;
    /**
     * Typed only as View, like openDetailButton, so any kind of view with this id satisfies the
     * lookup.
     */
    public final View addParkingButton;
    public final ImageView paymentIcon;
    public final TextView paymentText;
    public final TextView hoursText;
    public final TextView minutesText;
    public final View openDetailButton;
    public final TextView secondsText;
    public final TextView prefixText;
    public final TextView locationText;

    /**
     * Private, so instances come only from bind, after every view has been checked for null.
     */
    private EvChargingSessionBinding(FrameLayout rootView, MaterialCardView card, View addParkingButton, ImageView paymentIcon, TextView paymentText, TextView hoursText, TextView minutesText, View openDetailButton, TextView secondsText, TextView prefixText, TextView locationText) {
        this.rootView = rootView;
        this.card = card;
        this.addParkingButton = addParkingButton;
        this.paymentIcon = paymentIcon;
        this.paymentText = paymentText;
        this.hoursText = hoursText;
        this.minutesText = minutesText;
        this.openDetailButton = openDetailButton;
        this.secondsText = secondsText;
        this.prefixText = prefixText;
        this.locationText = locationText;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static EvChargingSessionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the root's layout_ attributes are applied, but attach is false
        // because inflating with attach true would return the parent instead of the inflated root.
        View root = inflater.inflate(R.layout.ev_charging_session, parent, false);
        // Attaching by hand keeps the inflated root as bind's input; with attachToParent true and
        // a null parent, this call throws.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static EvChargingSessionBinding bind(View rootView) {
        // findChildViewById searches the root's descendants and never the root itself. The checks
        // run in field order, so the first absent id is the one named in the exception.
        MaterialCardView card = ViewBindings.findChildViewById(rootView, R.id.session_card);
        if (card == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.session_card));
        View addParkingButton = ViewBindings.findChildViewById(rootView, R.id.add_parking_button);
        if (addParkingButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.add_parking_button));
        ImageView paymentIcon = ViewBindings.findChildViewById(rootView, R.id.payment_icon);
        if (paymentIcon == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.payment_icon));
        TextView paymentText = ViewBindings.findChildViewById(rootView, R.id.payment_text);
        if (paymentText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.payment_text));
        TextView hoursText = ViewBindings.findChildViewById(rootView, R.id.hours_text);
        if (hoursText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.hours_text));
        TextView minutesText = ViewBindings.findChildViewById(rootView, R.id.minutes_text);
        if (minutesText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.minutes_text));
        View openDetailButton = ViewBindings.findChildViewById(rootView, R.id.open_detail_button);
        if (openDetailButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.open_detail_button));
        TextView secondsText = ViewBindings.findChildViewById(rootView, R.id.seconds_text);
        if (secondsText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.seconds_text));
        TextView prefixText = ViewBindings.findChildViewById(rootView, R.id.prefix_text);
        if (prefixText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.prefix_text));
        TextView locationText = ViewBindings.findChildViewById(rootView, R.id.location_text);
        if (locationText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.location_text));
        // The cast runs after every lookup, so a missing child is reported before a wrong root
        // type would be.
        return new EvChargingSessionBinding((FrameLayout) rootView, card, addParkingButton, paymentIcon, paymentText, hoursText, minutesText, openDetailButton, secondsText, prefixText, locationText);
    }
}
