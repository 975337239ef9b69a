/*
 * Holds typed references to layout fragment_find_parking: a toolbar and its title, grouped in the
 * nested ToolbarLayoutBinding, plus the map container and the bottom-sheet container. inflate
 * inflates the layout unattached, attaches it by hand when asked and calls bind. bind finds the
 * four views one after another and throws with the resource name of the first one not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.parking.core.R;

/** The find-parking tab: its toolbar, the map's container and the detail sheets' container. */
public final class FragmentFindParkingBinding implements ViewBinding {

    /** The tab's toolbar and its title. */
    public static final class ToolbarLayoutBinding {
        @NonNull
        public final MaterialToolbar toolbar;

        @NonNull
        public final TextView toolbarTitle;

        /**
         * This constructor is package-private, so it is built within this package; here bind
         * builds it from the toolbar and title it has just found.
         */
        ToolbarLayoutBinding(@NonNull MaterialToolbar toolbar, @NonNull TextView toolbarTitle) {
            this.toolbar = toolbar;
            this.toolbarTitle = toolbarTitle;
        }
    }

    @NonNull
    private final View rootView;

    @NonNull
    public final ToolbarLayoutBinding toolbarLayout;

    @NonNull
    public final FrameLayout mapContainer;

    @NonNull
    public final FrameLayout bottomSheetContainer;

    private FragmentFindParkingBinding(@NonNull View rootView, @NonNull ToolbarLayoutBinding toolbarLayout,
            @NonNull FrameLayout mapContainer, @NonNull FrameLayout bottomSheetContainer) {
        this.rootView = rootView;
        this.toolbarLayout = toolbarLayout;
        this.mapContainer = mapContainer;
        this.bottomSheetContainer = bottomSheetContainer;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentFindParkingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_find_parking, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentFindParkingBinding bind(@NonNull View view) {
        // id is set before each lookup and left unchanged after a miss, so the exception after the
        // nested checks names the missing view. For example, a missing map_container leaves id at
        // R.id.map_container.
        int id = R.id.find_parking_toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(view, id);
        if (toolbar != null) {
            id = R.id.find_parking_toolbar_title;
            TextView title = ViewBindings.findChildViewById(view, id);
            if (title != null) {
                id = R.id.map_container;
                FrameLayout map = ViewBindings.findChildViewById(view, id);
                if (map != null) {
                    id = R.id.find_parking_bottom_sheet_container;
                    FrameLayout sheets = ViewBindings.findChildViewById(view, id);
                    if (sheets != null) {
                        // The toolbar and title are wrapped together in one ToolbarLayoutBinding,
                        // and the root is kept as a plain View with no cast.
                        return new FragmentFindParkingBinding(view, new ToolbarLayoutBinding(toolbar, title), map, sheets);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
