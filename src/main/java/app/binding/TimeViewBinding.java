package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/**
 * The time widget: a row that toggles the details open (its expand icon), and the details' rows
 * (zone name and number, space or plate, end time, or a quick park's duration), each a label and a
 * value.
 */
public final class TimeViewBinding implements ViewBinding {

    /** A detail row: its label and its value. */
    public static final class Row {
        @NonNull
        public final View root;
        @NonNull
        public final TextView label;
        @NonNull
        public final TextView value;

        Row(@NonNull View root) {
            this.root = root;
            this.label = find(root, R.id.label);
            this.value = find(root, R.id.value);
        }
    }

    /** The quick park row: the session's length. */
    public static final class QuickParkRow {
        @NonNull
        public final View root;
        @NonNull
        public final TextView durationValue;

        QuickParkRow(@NonNull View root) {
            this.root = root;
            this.durationValue = find(root, R.id.duration_value);
        }
    }

    @NonNull
    private final View rootView;
    @NonNull
    public final View toggleView;
    @NonNull
    public final ImageView expandIcon;
    @NonNull
    public final ViewGroup childView;
    @NonNull
    public final Row zoneNameRow;
    @NonNull
    public final Row zoneNumberRow;
    @NonNull
    public final Row spaceOrLpnRow;
    @NonNull
    public final Row endTimeRow;
    @NonNull
    public final QuickParkRow quickParkRow;

    private TimeViewBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.toggleView = find(rootView, R.id.toggle_view);
        this.expandIcon = find(rootView, R.id.expand_icon);
        this.childView = find(rootView, R.id.child_view);
        this.zoneNameRow = new Row(find(rootView, R.id.zone_name_row));
        this.zoneNumberRow = new Row(find(rootView, R.id.zone_number_row));
        this.spaceOrLpnRow = new Row(find(rootView, R.id.space_or_lpn_row));
        this.endTimeRow = new Row(find(rootView, R.id.end_time_row));
        this.quickParkRow = new QuickParkRow(find(rootView, R.id.quick_park_row));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static TimeViewBinding inflate(@NonNull LayoutInflater inflater) {
        return new TimeViewBinding(inflater.inflate(R.layout.time_view, null, false));
    }

    /** The child of this id; a missing one is named in the NullPointerException. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View parent, int id) {
        View view = ViewBindings.findChildViewById(parent, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + parent.getResources().getResourceName(id));
        }
        return (T) view;
    }
}
