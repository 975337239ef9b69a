/*
 * Binds a FrameLayout that holds a card with a close button, an action button, an image and a
 * title. inflate builds the view tree from frame_card_button and calls bind. bind resolves five
 * children by id in a fixed order and throws on the first missing one. Field names differ from
 * some ids, so cardView comes from banner_card and iconImage from leading_image.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FrameCardButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up under the banner_card id.
   */
  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button actionButton;

  /**
   * Looked up under the leading_image id.
   */
  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView titleText;

  private FrameCardButtonBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView cardView, @NonNull ImageButton closeButton,
      @NonNull Button actionButton, @NonNull ImageView iconImage, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.closeButton = closeButton;
    this.actionButton = actionButton;
    this.iconImage = iconImage;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent only contributes layout parameters while inflating. If attachToRoot is true it must be
   * non-null, because addView is then called on it.
   */
  @NonNull
  public static FrameCardButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflates without attaching, so the attachToRoot check below is the only place the view joins
    // parent.
    View root = inflater.inflate(R.layout.frame_card_button, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameCardButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order is banner_card, close_button, action_button, leading_image, title_text. This
      // order decides which id the exception names.
      id = R.id.banner_card;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.action_button;
      // Typed as a plain Button; any Button subclass placed under action_button is accepted.
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.leading_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new FrameCardButtonBinding((FrameLayout) rootView, cardView, closeButton, actionButton,
          iconImage, titleText);
    }
    // The resource name replaces the integer id, which gives a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
