/*
 * Holds the vehicle list layout's ComposeView, EmptyViewRecyclerView and StatusViews under a
 * LinearLayout root. bind fetches each child with findViewById and passes them straight to the
 * private constructor, which stores them.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import io.parking.core.R;
import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

/** View binding of layout fragment_vehicle_list (what the Android build generates from it). */
public final class ViewVehicleListBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final ComposeView composeView;
  @NonNull public final EmptyViewRecyclerView recyclerView;
  @NonNull public final StatusViews statusViews;

  private ViewVehicleListBinding(@NonNull LinearLayout rootView, @NonNull ComposeView composeView,
      @NonNull EmptyViewRecyclerView recyclerView, @NonNull StatusViews statusViews) {
    this.rootView = rootView;
    this.composeView = composeView;
    this.recyclerView = recyclerView;
    this.statusViews = statusViews;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVehicleListBinding bind(@NonNull View rootView) {
    // findViewById searches rootView and its descendants for each id; the argument order matches
    // the constructor, and the root cast needs a LinearLayout or it throws ClassCastException.
    return new ViewVehicleListBinding((LinearLayout) rootView, rootView.findViewById(R.id.compose_view),
        rootView.findViewById(R.id.recycler_view), rootView.findViewById(R.id.status_views));
  }
}
