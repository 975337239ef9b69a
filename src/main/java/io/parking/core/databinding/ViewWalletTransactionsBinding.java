/*
 * Holds the wallet transactions layout's views: an app bar wrapper, an EmptyViewRecyclerView and
 * StatusViews. Unlike the other bindings, the private constructor does the lookups itself, and
 * AppBarBinding then searches inside the app bar FrameLayout for its toolbar, so the toolbar is
 * found within that subtree rather than the whole layout.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;
import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

/** Typed references to the views of a wallet's transactions layout (view_wallet_transactions). */
public final class ViewWalletTransactionsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppBarBinding appBarBinding;
    public final EmptyViewRecyclerView recyclerView;
    public final StatusViews statusViews;

    private ViewWalletTransactionsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The result of findViewById feeds AppBarBinding's FrameLayout parameter, so the
        // app_bar_layout view must be a FrameLayout.
        appBarBinding = new AppBarBinding(rootView.findViewById(R.id.app_bar_layout));
        recyclerView = rootView.findViewById(R.id.wallet_transactions_list);
        statusViews = rootView.findViewById(R.id.statusViews);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ViewWalletTransactionsBinding bind(View rootView) {
        return new ViewWalletTransactionsBinding((LinearLayout) rootView);
    }

    /** The screen's app bar, with its toolbar. */
    public static final class AppBarBinding {
        private final FrameLayout root;
        public final Toolbar toolbar;

        AppBarBinding(FrameLayout root) {
            this.root = root;
            toolbar = root.findViewById(R.id.toolbar);
        }

        public FrameLayout getRoot() {
            return root;
        }
    }
}
