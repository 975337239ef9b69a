/*
 * Inflates the wallet_row layout and holds typed references to its root and five child views, each
 * looked up by id once in the constructor. inflate always inflates without attaching and then adds
 * the root to the parent itself when asked, so the root is cast to LinearLayout and getRoot
 * returns that same view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of a payment methods list's wallet row (layout wallet_row). */
public final class WalletRowBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView titleText;
    public final TextView balanceText;
    public final TextView statusText;
    public final ImageView actionButton;
    public final ImageView walletCheckMarkImage;

    private WalletRowBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.titleText = rootView.findViewById(R.id.wallet_title_text);
        this.balanceText = rootView.findViewById(R.id.wallet_balance_text);
        this.statusText = rootView.findViewById(R.id.wallet_status_text);
        this.actionButton = rootView.findViewById(R.id.wallet_action_button);
        this.walletCheckMarkImage = rootView.findViewById(R.id.wallet_check_mark_image);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WalletRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false returns the inflated root rather than the parent, which the cast below
        // needs; the parent still supplies layout params, and must be non-null when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.wallet_row, parent, false);
        if (attachToParent) parent.addView(root);
        return new WalletRowBinding((LinearLayout) root);
    }
}
