/*
 * Wraps a card layout whose root is a CardView and hands out typed references to its child views.
 * bind looks up twelve children by id, in a fixed order, and stops at the first one that is absent
 * by throwing an exception that names that id. cardView is not looked up: it is the root itself.
 * No inflate method exists here, so callers inflate the layout elsewhere and pass its root to
 * bind.
 */
package app.binding;

import io.parking.core.R;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardDetailBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final AppCompatImageView actionImage;

  @NonNull
  public final FrameLayout badgeFrame;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView labelText;

  /**
   * Same instance as the root, because bind casts rootView rather than searching for a child with
   * this type.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView footerText;

  /**
   * Stores the references without checks; it is private and only reached from bind after every
   * lookup has returned non-null.
   */
  private CardDetailBinding(@NonNull CardView rootView, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull LinearLayout container,
      @NonNull ImageView iconImage, @NonNull AppCompatImageView actionImage,
      @NonNull FrameLayout badgeFrame, @NonNull ImageView thumbnail,
      @NonNull ConstraintLayout contentLayout, @NonNull TextView labelText,
      @NonNull CardView cardView, @NonNull TextView valueText, @NonNull ImageView statusIcon,
      @NonNull TextView footerText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.container = container;
    this.iconImage = iconImage;
    this.actionImage = actionImage;
    this.badgeFrame = badgeFrame;
    this.thumbnail = thumbnail;
    this.contentLayout = contentLayout;
    this.labelText = labelText;
    this.cardView = cardView;
    this.valueText = valueText;
    this.statusIcon = statusIcon;
    this.footerText = footerText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * rootView must be a ViewGroup that holds all twelve ids among its descendants, and it must be a
   * CardView; otherwise this throws NullPointerException for a missing id or ClassCastException
   * for the wrong root type.
   */
  @NonNull
  public static CardDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookups run in this order, so when several views are absent the exception names the
      // earliest one in this sequence.
      id = R.id.card_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.action_image;
      AppCompatImageView actionImage = ViewBindings.findChildViewById(rootView, id);
      if (actionImage == null) {
        break missingId;
      }

      id = R.id.badge_frame;
      FrameLayout badgeFrame = ViewBindings.findChildViewById(rootView, id);
      if (badgeFrame == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // findChildViewById searches only inside rootView's children and never matches rootView
      // itself, so the root is cast directly instead of looked up.
      CardView cardView = (CardView) rootView;

      id = R.id.value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Casts the same object a second time; both the root and cardView fields end up pointing to
      // it.
      return new CardDetailBinding((CardView) rootView, titleText, subtitleText, container,
          iconImage, actionImage, badgeFrame, thumbnail, contentLayout, labelText, cardView,
          valueText, statusIcon, footerText);
    }
    // getResourceName gives the full "package:type/entry" form, so the message carries the id's
    // name and not just its integer.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if card_title_text is found but subtitle_text is not, the message ends with the
    // resource name of subtitle_text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
