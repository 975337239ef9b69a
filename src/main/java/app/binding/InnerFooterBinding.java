/*
 * Wraps an inflated session card footer and holds typed references to its end time and status text
 * views. Bind resolves both children under the given root before calling the private constructor,
 * so every instance holds both views.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.R;

/** The footer of a session card: the end time and a status line under it. */
public final class InnerFooterBinding implements ViewBinding {
    /**
     * The root as given to bind, returned unchanged by getRoot.
     */
    private final LinearLayout rootView;
    public final TextView endTimeText;
    public final TextView statusText;

    private InnerFooterBinding(LinearLayout rootView, TextView endTimeText, TextView statusText) {
        this.rootView = rootView;
        this.endTimeText = endTimeText;
        this.statusText = statusText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /** Finds each child by id; a missing one throws NullPointerException naming it. */
    public static InnerFooterBinding bind(View rootView) {
        // The end time is checked first, so when both ids are absent the message names
        // end_time_text.
        TextView endTimeText = ViewBindings.findChildViewById(rootView, R.id.end_time_text);
        if (endTimeText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.end_time_text));
        TextView statusText = ViewBindings.findChildViewById(rootView, R.id.status_text);
        if (statusText == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.status_text));
        // The cast runs only after both children were found, and throws ClassCastException when
        // the root is not a LinearLayout.
        return new InnerFooterBinding((LinearLayout) rootView, endTimeText, statusText);
    }
}
