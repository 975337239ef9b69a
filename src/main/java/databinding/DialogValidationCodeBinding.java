/*
 * Inflates the validation-code dialog's layout and keeps typed references to its code field and
 * its clear, cancel and submit views. They are resolved once in the private constructor through
 * the same helper the receipts dialog uses.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of the dialog that takes a validation code. */
public final class DialogValidationCodeBinding implements ViewBinding {
    private final View rootView;
    public final TextInputLayout validationTextInputLayout;
    public final TextInputEditText validationEditText;
    public final View clearButton;
    public final Button cancelButton;
    public final Button submitButton;

    private DialogValidationCodeBinding(View rootView) {
        this.rootView = rootView;
        // Ids are looked up under this root only, so clear_button, cancel_button and submit_button
        // here are this dialog's own views even though the receipts dialog uses the same ids.
        validationTextInputLayout = ViewHistoryDetailBinding.find(rootView, R.id.validation_text_input_layout);
        validationEditText = ViewHistoryDetailBinding.find(rootView, R.id.validation_edit_text);
        clearButton = ViewHistoryDetailBinding.find(rootView, R.id.clear_button);
        cancelButton = ViewHistoryDetailBinding.find(rootView, R.id.cancel_button);
        submitButton = ViewHistoryDetailBinding.find(rootView, R.id.submit_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DialogValidationCodeBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent and no attach drops the root's layout params and leaves the
        // view unattached until its user adds it.
        return new DialogValidationCodeBinding(inflater.inflate(R.layout.dialog_validation_code, null, false));
    }
}
