/*
 * Binds the detail layout to typed fields, starting from either an inflated view or an existing
 * one. An ImageView and a title TextView must be present. A NestedScrollView and a divider are
 * also looked up but may be null, so callers must null-check scrollView and divider before use. A
 * missing required view ends binding with a NullPointerException naming its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

public final class DetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView titleText;

  /**
   * Null when the bound layout has no scroll_view, since bind does not fail when it is absent.
   */
  @Nullable
  public final NestedScrollView scrollView;

  @Nullable
  public final View divider;

  private DetailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView image,
      @NonNull TextView titleText, @Nullable NestedScrollView scrollView, @Nullable View divider) {
    this.rootView = rootView;
    this.image = image;
    this.titleText = titleText;
    this.scrollView = scrollView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent without attaching lets parent supply layout params. Attaching with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.detail_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Not required; these views may be absent from the layout.
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, R.id.scroll_view);

      // These two lookups never break out and do not assign id, so id keeps R.id.detail_title. The
      // error path below can therefore only report image or detail_title.
      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      // The root is cast after the required lookups, so a root of the wrong type throws
      // ClassCastException here.
      return new DetailBinding((ConstraintLayout) rootView, image, titleText, scrollView, divider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
