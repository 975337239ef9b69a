/*
 * Wraps the loading layout, whose root is a single ProgressBar, so bind looks up no children and
 * only casts the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** The loading row of the session list: a spinner alone. */
public final class LoadingBinding implements ViewBinding {
    private final ProgressBar rootView;

    private LoadingBinding(ProgressBar rootView) {
        this.rootView = rootView;
    }

    @Override
    public ProgressBar getRoot() {
        return rootView;
    }

    public static LoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.loading, parent, false);
        if (attachToParent) parent.addView(root);
        // parent must be non-null when attachToParent is true, since addView is called on it.
        return bind(root);
    }

    public static LoadingBinding bind(View rootView) {
        // Throws ClassCastException if rootView is not a ProgressBar. Nothing else is checked.
        return new LoadingBinding((ProgressBar) rootView);
    }
}
