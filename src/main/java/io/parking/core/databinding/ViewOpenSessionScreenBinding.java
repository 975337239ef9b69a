/*
 * Binds the one layout shared by the open-session screens. Each plain field is looked up without a
 * null check, so a missing view leaves that field null, while a missing group or auto-reload
 * selector throws. Groups are wrapped in Section holders that search only inside themselves. Four
 * of the PaymentSelector fields are other names for the two real selectors, so writing through one
 * name changes what the others show.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import io.parking.core.R;
import io.parking.core.ui.widgets.payment.PaymentSelector;

/**
 * Typed references to the views of the open-session screen (view_open_session_screen): each of the
 * licence plate, gated and EV screens uses its own part of them.
 */
public final class ViewOpenSessionScreenBinding implements ViewBinding {
    /** A group of the screen with the views inside it that the screens use. */
    public static final class Section {
        /**
         * Each lookup below searches only this group's subtree, so ids such as label or header can
         * appear in several groups and each Section gets its own copy. Ids the group lacks leave
         * their field null.
         */
        public final View root;
        public final ProgressBar progress;
        public final TextView captionText, label, vehicleSetupNeeded, header, headerData, cardName;
        public final ImageView trailingImage;
        public final Section placeholder;

        /**
         * root must not be null, because the first findViewById call on it would throw; every
         * group id the screen's constructor passes in must be in the layout.
         */
        Section(View root) {
            this.root = root;
            progress = root.findViewById(R.id.progress);
            captionText = root.findViewById(R.id.captionText);
            trailingImage = root.findViewById(R.id.trailingImage);
            label = root.findViewById(R.id.label);
            vehicleSetupNeeded = root.findViewById(R.id.vehicleSetupNeeded);
            header = root.findViewById(R.id.header);
            headerData = root.findViewById(R.id.headerData);
            cardName = root.findViewById(R.id.cardName);
            View inner = root.findViewById(R.id.placeholder);
            // findViewById matches root itself first, so a group whose own id is placeholder would
            // get itself back; the inner == root check stops new Section(root) from recursing
            // without end. A placeholder nested inside becomes a Section of its own and is
            // searched the same way.
            placeholder = inner == null || inner == root ? null : new Section(inner);
        }

        public View getRoot() { return root; }
    }

    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final View dotsToolbar, paymentHeader, paymentDetailLayout;
    public final Button backButton, nextBtn;
    public final TextView toolbarTitle, titleText, tvParkingSubTitle, informationText, locationCompatabilityText, bottomText;
    public final ImageView headerImage, parkingIcon, helpButton, autoReloadHelp, paymentInfoButton;
    public final Section openSessionRow, reloadRow, defaultHeader, compatibilityInfo, plateLoaderText, walletLoaderLayout,
            emptyContentContainer, cardItem, vehicleRow;
    public final SwitchCompat autoReloadSwitch;
    public final ProgressBar autoReloadProgressBar;
    /**
     * Six names but only two views: the last four are set below to the same objects as
     * paymentSelector or autoReloadPaymentSelector.
     */
    public final PaymentSelector paymentSelector, autoReloadPaymentSelector, walletOption, currentSessionLayout, payFab, savedWallet;
    public final MaterialButton outlinedButton, filledButton;

    private ViewOpenSessionScreenBinding(LinearLayout root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        dotsToolbar = root.findViewById(R.id.dotsToolbar);
        backButton = root.findViewById(R.id.backButton);
        toolbarTitle = root.findViewById(R.id.toolbarTitle);
        titleText = root.findViewById(R.id.titleText);
        // Section throws NullPointerException here if openSessionRow is absent, unlike the plain
        // lookups, which just store null.
        openSessionRow = new Section(root.findViewById(R.id.openSessionRow));
        reloadRow = new Section(root.findViewById(R.id.reloadRow));
        defaultHeader = new Section(root.findViewById(R.id.defaultHeader));
        tvParkingSubTitle = root.findViewById(R.id.tvParkingSubTitle);
        headerImage = root.findViewById(R.id.headerImage);
        parkingIcon = root.findViewById(R.id.parkingIcon);
        informationText = root.findViewById(R.id.informationText);
        compatibilityInfo = new Section(root.findViewById(R.id.compatibilityInfo));
        locationCompatabilityText = root.findViewById(R.id.locationCompatabilityText);
        plateLoaderText = new Section(root.findViewById(R.id.plateLoaderText));
        walletLoaderLayout = new Section(root.findViewById(R.id.walletLoaderLayout));
        emptyContentContainer = new Section(root.findViewById(R.id.emptyContentContainer));
        helpButton = root.findViewById(R.id.helpButton);
        autoReloadHelp = root.findViewById(R.id.autoReloadHelp);
        paymentInfoButton = root.findViewById(R.id.paymentInfoButton);
        autoReloadSwitch = root.findViewById(R.id.autoReloadSwitch);
        autoReloadProgressBar = root.findViewById(R.id.autoReloadProgressBar);
        paymentHeader = root.findViewById(R.id.paymentHeader);
        paymentSelector = root.findViewById(R.id.paymentSelector);
        autoReloadPaymentSelector = root.findViewById(R.id.autoReloadPaymentSelector);
        // What reloads the wallet is shown, not chosen here; android:enabled is a TextView attribute, so the layout can't say it.
        autoReloadPaymentSelector.setEnabled(false);
        paymentDetailLayout = root.findViewById(R.id.paymentDetailLayout);
        // EV charging pays with the wallet of the payment row, and shows what reloads it (the auto-reload row).
        payFab = paymentSelector;
        // Gated parking and licence plate entry too (their current-session row and wallet option are what reloads the wallet).
        savedWallet = autoReloadPaymentSelector;
        // These three and autoReloadPaymentSelector are one view, already disabled above; a change
        // made through any of these names applies to all of them.
        currentSessionLayout = autoReloadPaymentSelector;
        walletOption = autoReloadPaymentSelector;
        cardItem = new Section(root.findViewById(R.id.cardItem));
        vehicleRow = new Section(root.findViewById(R.id.vehicleRow));
        bottomText = root.findViewById(R.id.bottomText);
        outlinedButton = root.findViewById(R.id.outlinedButton);
        filledButton = root.findViewById(R.id.filledButton);
        nextBtn = root.findViewById(R.id.nextBtn);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewOpenSessionScreenBinding bind(View rootView) {
        // rootView must be a LinearLayout, or the cast throws ClassCastException.
        return new ViewOpenSessionScreenBinding((LinearLayout) rootView);
    }
}
