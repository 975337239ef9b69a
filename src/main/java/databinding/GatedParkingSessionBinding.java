/*
 * Holds typed references to the eleven child views of the gated_parking_session layout, so the
 * code that fills the card reaches them by field. inflate creates the layout and hands its root to
 * bind. bind looks up each id under that root in a fixed order and stops at the first missing one.
 * Only then does it build the instance, so a binding either has every field set or is never
 * created.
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

/** Typed references to the views of an open gated-parking session's card. */
public final class GatedParkingSessionBinding implements ViewBinding {
    /**
     * Root of the layout, cast to FrameLayout in bind. A root of another class throws
     * ClassCastException there.
     */
    private final FrameLayout rootView;
    public final MaterialCardView card;
    public final ImageView paymentIcon;
    public final TextView paymentText;
    /**
     * Typed as plain View, as are loadingIndicator and qrCodeButton. bind therefore accepts any
     * view class under these ids, and callers get only View methods unless they cast.
     */
    public final View evChargingButton;
    /**
     * Hours, minutes and seconds are three separate TextViews, so each is set on its own and none
     * is derived from another here.
     */
    public final TextView hoursText;
    public final TextView minutesText;
    public final View loadingIndicator;
    public final View qrCodeButton;
    public final TextView secondsText;
    public final TextView prefixText;
    public final TextView locationText;

    private GatedParkingSessionBinding(FrameLayout rootView, MaterialCardView card, ImageView paymentIcon, TextView paymentText, View evChargingButton, TextView hoursText, TextView minutesText, View loadingIndicator, View qrCodeButton, TextView secondsText, TextView prefixText, TextView locationText) {
        this.rootView = rootView;
        this.card = card;
        this.paymentIcon = paymentIcon;
        this.paymentText = paymentText;
        this.evChargingButton = evChargingButton;
        this.hoursText = hoursText;
        this.minutesText = minutesText;
        this.loadingIndicator = loadingIndicator;
        this.qrCodeButton = qrCodeButton;
        this.secondsText = secondsText;
        this.prefixText = prefixText;
        this.locationText = locationText;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static GatedParkingSessionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the new root rather than parent, while
        // parent still supplies the root's layout params.
        View root = inflater.inflate(R.layout.gated_parking_session, parent, false);
        // Attaching by hand keeps the return value the card's own root. parent must be non-null
        // whenever attachToParent is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static GatedParkingSessionBinding bind(View rootView) {
        // Lookups run in field order, so when several ids are missing the error names only the
        // first, here session_card. Assigning to a typed local such as MaterialCardView throws
        // ClassCastException if the view found has another class.
        MaterialCardView card = ViewBindings.findChildViewById(rootView, R.id.session_card);
        if (card == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.session_card));
        ImageView paymentIcon = ViewBindings.findChildViewById(rootView, R.id.payment_icon);
        if (paymentIcon == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.payment_icon));
        TextView paymentText = ViewBindings.findChildViewById(rootView, R.id.payment_text);
        if (paymentText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.payment_text));
        View evChargingButton = ViewBindings.findChildViewById(rootView, R.id.ev_charging_button);
        if (evChargingButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.ev_charging_button));
        TextView hoursText = ViewBindings.findChildViewById(rootView, R.id.hours_text);
        if (hoursText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.hours_text));
        TextView minutesText = ViewBindings.findChildViewById(rootView, R.id.minutes_text);
        if (minutesText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.minutes_text));
        View loadingIndicator = ViewBindings.findChildViewById(rootView, R.id.loading_indicator);
        if (loadingIndicator == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.loading_indicator));
        View qrCodeButton = ViewBindings.findChildViewById(rootView, R.id.qr_code_button);
        if (qrCodeButton == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.qr_code_button));
        TextView secondsText = ViewBindings.findChildViewById(rootView, R.id.seconds_text);
        if (secondsText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.seconds_text));
        TextView prefixText = ViewBindings.findChildViewById(rootView, R.id.prefix_text);
        if (prefixText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.prefix_text));
        TextView locationText = ViewBindings.findChildViewById(rootView, R.id.location_text);
        if (locationText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.location_text));
        // All eleven views are non-null here. The root cast is the last step, so a missing child
        // is reported before a root of the wrong class.
        return new GatedParkingSessionBinding((FrameLayout) rootView, card, paymentIcon, paymentText, evChargingButton, hoursText, minutesText, loadingIndicator, qrCodeButton, secondsText, prefixText, locationText);
    }
}
