/*
 * Binds one duration counter: seven child views under a LinearLayout root, kept in final fields.
 * Bind looks them up in a fixed order and stops at the first null, so a returned binding always
 * holds every view.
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

/**
 * Binding for rate_picker_counter: one counter of the duration picker (hours or minutes), its value
 * and label between an up and a down button.
 */
public final class RatePickerCounterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The up and down targets are typed as plain View, so any view class in the layout fits them.
   * Their icons are typed ImageView.
   */
  @NonNull
  public final View up;

  @NonNull
  public final View background;

  @NonNull
  public final ImageView upIcon;

  @NonNull
  public final TextView value;

  @NonNull
  public final TextView label;

  @NonNull
  public final View down;

  @NonNull
  public final ImageView downIcon;

  private RatePickerCounterBinding(@NonNull LinearLayout rootView, @NonNull View up,
      @NonNull View background, @NonNull ImageView upIcon, @NonNull TextView value,
      @NonNull TextView label, @NonNull View down, @NonNull ImageView downIcon) {
    this.rootView = rootView;
    this.up = up;
    this.background = background;
    this.upIcon = upIcon;
    this.value = value;
    this.label = label;
    this.down = down;
    this.downIcon = downIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatePickerCounterBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the id that failed.
    int id;
    // A break out of this labeled block skips the return and falls through to the throw. For
    // example, if value is absent, the break at its check leaves id equal to R.id.value, and the
    // message names that id.
    missingId: {
      id = R.id.up;
      View up = ViewBindings.findChildViewById(rootView, id);
      if (up == null) break missingId;
      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) break missingId;
      id = R.id.up_icon;
      ImageView upIcon = ViewBindings.findChildViewById(rootView, id);
      if (upIcon == null) break missingId;
      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) break missingId;
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) break missingId;
      id = R.id.down;
      View down = ViewBindings.findChildViewById(rootView, id);
      if (down == null) break missingId;
      id = R.id.down_icon;
      ImageView downIcon = ViewBindings.findChildViewById(rootView, id);
      if (downIcon == null) break missingId;

      // The cast to LinearLayout happens only after all seven children were found.
      return new RatePickerCounterBinding((LinearLayout) rootView, up, background, upIcon, value,
          label, down, downIcon);
    }
    // getResourceName turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
