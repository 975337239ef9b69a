/*
 * Inflates the receipts dialog's layout and keeps typed references to its email field and its
 * clear, cancel and submit views. All of them are resolved once in the private constructor, and
 * inflate is the only way to create a binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of the dialog that asks where receipts go. */
public final class DialogEmailReceiptsBinding implements ViewBinding {
    private final View rootView;
    public final TextInputLayout emailTextInputLayout;
    public final TextInputEditText emailEditText;
    public final View clearButton;
    public final Button cancelButton;
    public final Button submitButton;

    private DialogEmailReceiptsBinding(View rootView) {
        this.rootView = rootView;
        // Lookups are made under this dialog's own root, so the clear, cancel and submit ids it
        // shares with the validation-code dialog do not clash.
        emailTextInputLayout = ViewHistoryDetailBinding.find(rootView, R.id.email_text_input_layout);
        emailEditText = ViewHistoryDetailBinding.find(rootView, R.id.email_edit_text);
        clearButton = ViewHistoryDetailBinding.find(rootView, R.id.clear_button);
        cancelButton = ViewHistoryDetailBinding.find(rootView, R.id.cancel_button);
        submitButton = ViewHistoryDetailBinding.find(rootView, R.id.submit_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DialogEmailReceiptsBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes are dropped and whatever shows the
        // view sets its size.
        return new DialogEmailReceiptsBinding(inflater.inflate(R.layout.dialog_email_receipts, null, false));
    }
}
