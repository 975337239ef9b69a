/*
 * Holds typed references to the views of layout dialog_validation. inflate inflates the layout
 * with no parent. The constructor then looks up each view by id with findViewById, once, at
 * creation. There is no bind from an existing view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.R;

/** Typed references to the views of checkout's validation-code dialog (layout dialog_validation). */
public final class DialogValidationBinding implements ViewBinding {
    private final View rootView;
    public final View accentView;
    public final ImageView icon;
    public final TextView messageText;
    public final TextInputLayout validationTextInputLayout;
    public final EditText validationCodeEditText;
    public final ImageView clearButton;
    public final ProgressBar progressBar;
    public final Button buttonCancel;
    public final Button buttonConfirm;

    private DialogValidationBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup searches the whole tree below rootView, and its result is kept as returned
        // in a final field.
        accentView = rootView.findViewById(R.id.accent_view);
        icon = rootView.findViewById(R.id.icon);
        messageText = rootView.findViewById(R.id.message_text);
        validationTextInputLayout = rootView.findViewById(R.id.validation_text_input_layout);
        validationCodeEditText = rootView.findViewById(R.id.validation_code_edit_text);
        clearButton = rootView.findViewById(R.id.clear_button);
        progressBar = rootView.findViewById(R.id.progress_bar);
        buttonCancel = rootView.findViewById(R.id.button_cancel);
        buttonConfirm = rootView.findViewById(R.id.button_confirm);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DialogValidationBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the root comes back unattached, and its layout_ attributes are
        // not turned into LayoutParams during inflation.
        return new DialogValidationBinding(inflater.inflate(R.layout.dialog_validation, null, false));
    }
}
