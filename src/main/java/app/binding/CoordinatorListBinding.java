/*
 * Binds a CoordinatorLayout list screen with a collapsing header, status views and a recycler
 * view. bind finds the header's root view and wraps it with CollapsingHeaderBinding.bind. It then
 * finds the two widgets and throws an exception naming the first missing id.
 */
package app.binding;

import io.parking.core.R;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CoordinatorListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A nested binding rather than a view, built from the child found under app_bar_binding.
   */
  @NonNull
  public final CollapsingHeaderBinding appBarBinding;

  @NonNull
  public final StatusViews statusViews;

  @NonNull
  public final EmptyViewRecyclerView recyclerView;

  private CoordinatorListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CollapsingHeaderBinding appBarBinding, @NonNull StatusViews statusViews,
      @NonNull EmptyViewRecyclerView recyclerView) {
    this.rootView = rootView;
    this.appBarBinding = appBarBinding;
    this.statusViews = statusViews;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CoordinatorListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Only the header's root view is checked for null here; the nested bind then checks the
      // header's own children.
      id = R.id.app_bar_binding;
      View appBarBinding = ViewBindings.findChildViewById(rootView, id);
      if (appBarBinding == null) {
        break missingId;
      }
      // Runs before status_views is looked up, so an exception thrown inside the nested bind
      // propagates first and stops this method.
      CollapsingHeaderBinding binding_appBarBinding = CollapsingHeaderBinding.bind(appBarBinding);

      id = R.id.status_views;
      StatusViews statusViews = ViewBindings.findChildViewById(rootView, id);
      if (statusViews == null) {
        break missingId;
      }

      // The id is list_recycler_view while the field is recyclerView.
      id = R.id.list_recycler_view;
      EmptyViewRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CoordinatorLayout.
      return new CoordinatorListBinding((CoordinatorLayout) rootView, binding_appBarBinding,
          statusViews, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
