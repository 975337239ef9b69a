/*
 * Wraps a list header whose layout root is itself the title TextView. Inflate builds it from
 * list_header, and bind casts the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of a list's header row (its title). */
public final class ListHeaderBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView title;

    private ListHeaderBinding(TextView rootView) {
        this.rootView = rootView;
        // title and rootView refer to the same object, because the root is the title.
        this.title = rootView;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ListHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, inflate returns the new view rather than parent, so bind gets
        // the header itself. A true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.list_header, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ListHeaderBinding bind(View rootView) {
        return new ListHeaderBinding((TextView) rootView);
    }
}
