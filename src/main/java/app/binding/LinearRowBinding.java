/*
 * Binds a LinearLayout row with a title, an inner row layout, an icon and a value text. bind finds
 * four children by id in a fixed order and throws on the first that is absent. footerLayout is not
 * looked up: it is the root itself. No inflate method exists here, so callers pass an already
 * inflated root.
 */
package app.binding;

import io.parking.core.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LinearRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout rowLayout;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView valueText;

  /**
   * Same instance as the root, so any change made through it affects the whole row.
   */
  @NonNull
  public final LinearLayout footerLayout;

  /**
   * Reached only from bind, after all four lookups have returned non-null.
   */
  private LinearRowBinding(@NonNull LinearLayout rootView, @NonNull TextView titleText,
      @NonNull LinearLayout rowLayout, @NonNull ImageView iconImage, @NonNull TextView valueText,
      @NonNull LinearLayout footerLayout) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.rowLayout = rowLayout;
    this.iconImage = iconImage;
    this.valueText = valueText;
    this.footerLayout = footerLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be a LinearLayout whose descendants include row_title_text, row_layout,
   * row_icon_image and row_value_text.
   */
  @NonNull
  public static LinearRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookups run title, row layout, icon, then value text; the earliest missing id is
      // reported.
      id = R.id.row_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.row_layout;
      LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      id = R.id.row_icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.row_value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // findChildViewById never returns rootView itself, so the root is cast directly to serve as
      // footerLayout.
      LinearLayout footerLayout = (LinearLayout) rootView;

      // The root is cast again here; rootView and footerLayout end up as one object.
      return new LinearRowBinding((LinearLayout) rootView, titleText, rowLayout, iconImage,
          valueText, footerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
