/*
 * Holds typed references to six views in a panel's status area. They are the failure/empty
 * ConstraintLayout, the empty-state view with its message text, and the error-state view with its
 * detail text and retry button. Only bind is offered, working on a view already inflated
 * elsewhere, and that view becomes the root unchanged. bind finds each id in turn and throws a
 * NullPointerException with the resource name of the first missing one.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/**
 * The status part of a panel: the failure/empty container with its empty message, and its error
 * message with a retry button.
 */
public final class InnerBarBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final ConstraintLayout failureEmptyState;

    @NonNull
    public final View emptyState;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final View errorState;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final Button retryButton;

    private InnerBarBinding(@NonNull View rootView, @NonNull ConstraintLayout failureEmptyState,
            @NonNull View emptyState, @NonNull TextView messageText, @NonNull View errorState,
            @NonNull TextView detailText, @NonNull Button retryButton) {
        // rootView is the view passed to bind, not failureEmptyState, and getRoot returns it.
        this.rootView = rootView;
        this.failureEmptyState = failureEmptyState;
        this.emptyState = emptyState;
        this.messageText = messageText;
        this.errorState = errorState;
        this.detailText = detailText;
        this.retryButton = retryButton;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static InnerBarBinding bind(@NonNull View view) {
        // Each nested step first moves id to the next view, so after any miss id still names that
        // view. For example, a missing retry_button gives a message naming R.id.retry_button.
        int id = R.id.failure_empty_state;
        ConstraintLayout failureEmptyState = ViewBindings.findChildViewById(view, id);
        if (failureEmptyState != null) {
            id = R.id.empty_state;
            View emptyState = ViewBindings.findChildViewById(view, id);
            if (emptyState != null) {
                id = R.id.message_text;
                TextView messageText = ViewBindings.findChildViewById(view, id);
                if (messageText != null) {
                    id = R.id.error_state;
                    View errorState = ViewBindings.findChildViewById(view, id);
                    if (errorState != null) {
                        id = R.id.detail_text;
                        TextView detailText = ViewBindings.findChildViewById(view, id);
                        if (detailText != null) {
                            id = R.id.retry_button;
                            Button retryButton = ViewBindings.findChildViewById(view, id);
                            if (retryButton != null) {
                                // This is reached only when all six lookups succeed, so every
                                // field is non-null.
                                return new InnerBarBinding(view, failureEmptyState, emptyState,
                                        messageText, errorState, detailText, retryButton);
                            }
                        }
                    }
                }
            }
        }
        // Any null lookup falls through the nested ifs to this line.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
