/*
 * Binds the session detail screen as a tree of small holders rather than flat fields. The
 * constructor finds the top-level views and builds Header, ZoneInfo and SessionDetails. Each of
 * these searches only under its own root view and builds its own parts in turn. Every lookup goes
 * through find, which ViewSessionTimeHeaderBinding also calls, so a missing id anywhere in the
 * tree throws from the constructor and no partial binding is returned. There is no inflate:
 * callers pass an already inflated root to bind.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.details.DetailsView;
import io.parking.core.ui.widgets.payment.PaymentSelector;

/** Typed references to the views of the session detail screen (view_history_detail) and of its parts. */
public final class ViewHistoryDetailBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final SwipeRefreshLayout refresh;
    public final NestedScrollView scrollView;
    public final Header viewDetailsHeader;
    public final ZoneInfo zoneInfo;
    public final SessionDetails sessionDetails;
    public final LoadingButton parkHereAgainButton;

    /**
     * The root cast runs first, so a wrong root class fails before any child lookup. The other
     * fields follow in declaration order, so the first missing id in that order is the one
     * reported.
     */
    private ViewHistoryDetailBinding(View root) {
        rootView = (LinearLayout) root;
        toolbar = find(root, R.id.toolbar);
        refresh = find(root, R.id.refresh);
        scrollView = find(root, R.id.scroll_view);
        // The header view is found under the screen root, and Header then searches under that
        // view, so ids such as history_item are matched only inside the header.
        viewDetailsHeader = new Header(find(root, R.id.view_details_header));
        zoneInfo = new ZoneInfo(find(root, R.id.zone_info));
        sessionDetails = new SessionDetails(find(root, R.id.session_details));
        parkHereAgainButton = find(root, R.id.park_here_again_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewHistoryDetailBinding bind(View rootView) {
        return new ViewHistoryDetailBinding(rootView);
    }

    /** Finds a child by id; a missing one throws NullPointerException naming it. */
    static <T extends View> T find(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        return view;
    }

    /** The header: a running session's end time, or an ended or open session's summary; the charging note; the action tiles. */
    public static final class Header {
        public final View root;
        public final HistoryItem historyItem;
        public final ViewSessionTimeHeaderBinding timeHeader;
        /**
         * Wrapped in Part because nothing inside it is looked up; only its root view is kept.
         */
        public final Part chargingHeader;
        public final RecyclerView carousel;

        Header(View root) {
            this.root = root;
            // HistoryItem and the time header binding are built inside Header's constructor, so
            // their lookups run before charging_header and carousel are checked.
            historyItem = new HistoryItem(find(root, R.id.history_item));
            timeHeader = ViewSessionTimeHeaderBinding.bind(find(root, R.id.time_header));
            chargingHeader = new Part(find(root, R.id.charging_header));
            carousel = find(root, R.id.carousel);
        }
    }

    /** Where and when a session was: zone, address, start, day, last update. */
    public static final class HistoryItem {
        public final View root;
        public final TextView locationName, locationAddress, start, date, updatedAt, locationZone;

        HistoryItem(View root) {
            this.root = root;
            locationName = find(root, R.id.location_name);
            locationAddress = find(root, R.id.location_address);
            start = find(root, R.id.start);
            date = find(root, R.id.date);
            updatedAt = find(root, R.id.updated_at);
            locationZone = find(root, R.id.location_zone);
        }
    }

    /** The summary, how the session was paid, and its payments one by one. */
    public static final class SessionDetails {
        public final View root;
        public final ValidationFooter validationFooter;
        public final PaymentSelector paymentSelector;
        public final DetailsView detailsView;
        public final LinearLayout transactionsContainer;

        SessionDetails(View root) {
            this.root = root;
            validationFooter = new ValidationFooter(find(root, R.id.validation_footer));
            paymentSelector = find(root, R.id.payment_selector);
            detailsView = find(root, R.id.details_view);
            transactionsContainer = find(root, R.id.transactions_container);
        }
    }

    /**
     * Holds the validation footer's root and its add_validation_button, found under that root
     * only.
     */
    public static final class ValidationFooter {
        public final View root;
        public final Button addValidationButton;

        ValidationFooter(View root) {
            this.root = root;
            addValidationButton = find(root, R.id.add_validation_button);
        }
    }

    /**
     * Holds the zone info root and its single info text, found under that root only.
     */
    public static final class ZoneInfo {
        public final View root;
        public final TextView info;

        ZoneInfo(View root) {
            this.root = root;
            info = find(root, R.id.info);
        }
    }

    /** A part the screen only shows or hides. */
    public static final class Part {
        public final View root;

        Part(View root) {
            this.root = root;
        }
    }
}
