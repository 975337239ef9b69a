/*
 * Finds the wallet edit screen's views by id as it is constructed, from a root that is already
 * inflated and passed to bind. Two included groups are wrapped in nested holders, and each holder
 * searches for its own fields only inside its group. Every lookup goes through find, so the first
 * absent id stops construction, with the id's resource name in the message.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.payment.PaymentSelector;
import io.parking.core.ui.widgets.payment.PaymentSelectorAutoReload;

/** Typed references to the views of the wallet edit layout (view_edit_wallet). */
public final class ViewEditWalletBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final SelectedPaymentCard selectedPaymentCard;
    public final PaymentSelector paymentSelector;
    public final TextView autoreloadHeader;
    public final DepositAmountButton depositAmountButton;
    public final PaymentSelectorAutoReload autoReloadPaymentSelector;
    public final LoadingButton submitWrapper;

    /**
     * Fields are looked up in this order, so a missing toolbar is reported before any view that
     * comes after it.
     */
    private ViewEditWalletBinding(LinearLayout rootView) {
        this.rootView = rootView;
        toolbar = find(rootView, R.id.toolbar);
        // find's type parameter is inferred from SelectedPaymentCard's constructor parameter. The
        // view at selected_payment_card must therefore be a FrameLayout, or a ClassCastException
        // is thrown here.
        selectedPaymentCard = new SelectedPaymentCard(find(rootView, R.id.selected_payment_card));
        paymentSelector = find(rootView, R.id.payment_selector);
        autoreloadHeader = find(rootView, R.id.autoreload_header);
        // Likewise, the view at deposit_amount_button must be a LinearLayout.
        depositAmountButton = new DepositAmountButton(find(rootView, R.id.deposit_amount_button));
        autoReloadPaymentSelector = find(rootView, R.id.auto_reload_payment_selector);
        submitWrapper = find(rootView, R.id.submit_wrapper);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewEditWalletBinding bind(View rootView) {
        return new ViewEditWalletBinding((LinearLayout) rootView);
    }

    /** The child [id] of [root]; a missing one throws NullPointerException naming it. */
    private static <T extends View> T find(View root, int id) {
        // findViewById checks root itself before its descendants, so an id on the root matches the
        // root.
        T view = root.findViewById(id);
        // getResourceName gives a name of the form package:id/amount_text, which says more than
        // the bare integer id.
        if (view == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        return view;
    }

    /** The wallet's card: its offer, balance and what pays for it. */
    public static final class SelectedPaymentCard {
        private final FrameLayout root;
        public final ImageView cardBackground;
        public final TextView offerName;
        public final TextView balanceText;
        public final ImageView paymentTypeIcon;
        public final TextView paymentTypeText;

        SelectedPaymentCard(FrameLayout root) {
            this.root = root;
            // These lookups start from the card's root, so they resolve inside the card even if
            // the same ids appear elsewhere on the screen.
            cardBackground = find(root, R.id.card_background);
            offerName = find(root, R.id.offer_name);
            balanceText = find(root, R.id.balance_text);
            paymentTypeIcon = find(root, R.id.payment_type_icon);
            paymentTypeText = find(root, R.id.payment_type_text);
        }

        public FrameLayout getRoot() {
            return root;
        }
    }

    /** The reload amount row: a tap opens the amount picker. */
    public static final class DepositAmountButton {
        private final LinearLayout root;
        public final TextView amountText;

        DepositAmountButton(LinearLayout root) {
            this.root = root;
            // Looked up inside this row only, like the card's views.
            amountText = find(root, R.id.amount_text);
        }

        public LinearLayout getRoot() {
            return root;
        }
    }
}
