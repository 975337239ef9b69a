/*
 * Binds the label and time texts under a root it is given. There is no inflate, so the root comes
 * from a layout already inflated, as with the detail screen's header.
 */
package databinding;

import android.view.View;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;

/** Typed references to the views of a running session's header: its label and end time. */
public final class ViewSessionTimeHeaderBinding implements ViewBinding {
    /**
     * Kept as a plain View, so any view class is accepted as the root without a cast.
     */
    private final View rootView;
    public final TextView label;
    public final TextView time;

    private ViewSessionTimeHeaderBinding(View rootView) {
        this.rootView = rootView;
        // Uses ViewHistoryDetailBinding.find, so a missing label or time throws the same
        // NullPointerException naming the id.
        label = ViewHistoryDetailBinding.find(rootView, R.id.label);
        time = ViewHistoryDetailBinding.find(rootView, R.id.time);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ViewSessionTimeHeaderBinding bind(View rootView) {
        return new ViewSessionTimeHeaderBinding(rootView);
    }
}
