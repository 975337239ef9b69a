/*
 * Gives typed access to the SMS settings screen: a country picker, a phone number field with a
 * clear button, receipt and reminder switches, a progress bar, and confirm and cancel buttons.
 * Inflate builds sms_preferences and hands the root to bind. Bind casts the root, and the
 * constructor resolves every child by id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import io.parking.core.R;
import io.parking.core.ui.widgets.PhoneNumberEditText;

/** Binds the SMS settings layout (sms_preferences). */
public final class SmsPreferencesBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;
    @NonNull public final LinearLayout tabView;
    @NonNull public final LinearLayout selectCountryLayout;
    @NonNull public final View countryButton;
    @NonNull public final ImageView countryButtonImage;
    @NonNull public final LinearLayout phoneContainer;
    @NonNull public final PhoneNumberEditText phoneNumberEditText;
    @NonNull public final ImageView clearButton;
    @NonNull public final SwitchCompat swReceipts;
    @NonNull public final SwitchCompat swReminders;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final Button btnConfirm;
    @NonNull public final Button btnCancel;

    private SmsPreferencesBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup calls findViewById on the root, which searches the whole subtree for the
        // sms_ prefixed id. The generic result is cast to the field's type, so a view of a
        // different class throws ClassCastException here.
        tabView = rootView.findViewById(R.id.sms_tab_view);
        selectCountryLayout = rootView.findViewById(R.id.sms_select_country_layout);
        countryButton = rootView.findViewById(R.id.sms_country_button);
        countryButtonImage = rootView.findViewById(R.id.sms_country_button_image);
        phoneContainer = rootView.findViewById(R.id.sms_phone_container);
        phoneNumberEditText = rootView.findViewById(R.id.sms_phone_number_edit_text);
        clearButton = rootView.findViewById(R.id.sms_clear_button);
        swReceipts = rootView.findViewById(R.id.sms_sw_receipts);
        swReminders = rootView.findViewById(R.id.sms_sw_reminders);
        progressBar = rootView.findViewById(R.id.sms_progress_bar);
        btnConfirm = rootView.findViewById(R.id.sms_btn_confirm);
        btnCancel = rootView.findViewById(R.id.sms_btn_cancel);
    }

    @NonNull
    public static SmsPreferencesBinding bind(@NonNull View view) {
        // The cast throws ClassCastException for a root that is not a LinearLayout, before any
        // child lookup runs.
        return new SmsPreferencesBinding((LinearLayout) view);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SmsPreferencesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false returns the screen's own root rather than parent. Attaching by hand
        // afterwards keeps that root for bind, and a true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.sms_preferences, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
