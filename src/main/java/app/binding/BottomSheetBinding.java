/*
 * Holds typed references to the eleven views of layout poi_bottom_sheet, under a CoordinatorLayout
 * root. inflate inflates the layout unattached, adds it to the parent when asked and passes it to
 * bind. bind looks up the ids in a fixed order and stops at the first missing one with a
 * NullPointerException naming it. It then casts each found view, by its index, to the type of its
 * field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

/** The map's place (POI) sheet: its header, texts, actions and map legend. */
public final class BottomSheetBinding implements ViewBinding {

    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final View bottomSheet;

    @NonNull
    public final View headerLayout;

    @NonNull
    public final TextView nameText;

    @NonNull
    public final TextView addressText;

    @NonNull
    public final TextView spacesText;

    @NonNull
    public final Button navigateButton;

    @NonNull
    public final View closeButton;

    @NonNull
    public final Button bookNowButton;

    @NonNull
    public final Button secondaryBookNowButton;

    @NonNull
    public final View legendContainer;

    @NonNull
    public final RecyclerView legendList;

    private BottomSheetBinding(@NonNull CoordinatorLayout rootView, @NonNull View bottomSheet,
            @NonNull View headerLayout, @NonNull TextView nameText, @NonNull TextView addressText,
            @NonNull TextView spacesText, @NonNull Button navigateButton, @NonNull View closeButton,
            @NonNull Button bookNowButton, @NonNull Button secondaryBookNowButton,
            @NonNull View legendContainer, @NonNull RecyclerView legendList) {
        this.rootView = rootView;
        this.bottomSheet = bottomSheet;
        this.headerLayout = headerLayout;
        this.nameText = nameText;
        this.addressText = addressText;
        this.spacesText = spacesText;
        this.navigateButton = navigateButton;
        this.closeButton = closeButton;
        this.bookNowButton = bookNowButton;
        this.secondaryBookNowButton = secondaryBookNowButton;
        this.legendContainer = legendContainer;
        this.legendList = legendList;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.poi_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetBinding bind(@NonNull View view) {
        // The constructor call below reads views by index in this array's order, so inserting or
        // moving an id here means shifting every later index there.
        int[] ids = {R.id.bottom_sheet, R.id.header_layout, R.id.name_text, R.id.address_text,
                R.id.spaces_text, R.id.navigate_button, R.id.close_button, R.id.book_now_button,
                R.id.secondary_book_now_button, R.id.legend_container, R.id.legend_list};
        View[] views = new View[ids.length];
        // Once every id is found, views holds no null, so each view passed to the constructor is
        // non-null, as its annotation states.
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(view, ids[i]);
            if (views[i] == null) {
                // Only the first missing id is reported; the ids after it are not looked up.
                throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(ids[i])));
            }
        }
        // Indices 2 to 4 are cast to TextView, 5, 7 and 8 to Button, and 10 to RecyclerView.
        // Indices 1, 6 and 9 stay plain View. A view of another type at one of the cast positions
        // throws ClassCastException here.
        return new BottomSheetBinding((CoordinatorLayout) view, views[0], views[1], (TextView) views[2],
                (TextView) views[3], (TextView) views[4], (Button) views[5], views[6], (Button) views[7],
                (Button) views[8], views[9], (RecyclerView) views[10]);
    }
}
