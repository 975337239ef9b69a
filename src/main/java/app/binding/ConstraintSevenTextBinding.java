/*
 * Binds a ConstraintLayout that holds a header text, a card and five further text views. inflate
 * builds the layout from constraint_7_texts and then defers to bind. bind resolves all seven
 * children by id in a fixed order and throws on the first missing one. The root is never looked
 * up, only cast.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConstraintSevenTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleText;

  /**
   * Found by the info_card id, so it is a child view and not the root.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final TextView fifthText;

  private ConstraintSevenTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView titleText, @NonNull CardView cardView, @NonNull TextView firstText,
      @NonNull TextView secondText, @NonNull TextView thirdText, @NonNull TextView fourthText,
      @NonNull TextView fifthText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.cardView = cardView;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false, so parent only supplies layout parameters. When attachToRoot
   * is true the view is added afterwards, which means parent must be non-null in that case.
   */
  @NonNull
  public static ConstraintSevenTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Passing false here prevents the inflater from attaching the view itself. The attaching then
    // happens in one place, just below.
    View root = inflater.inflate(R.layout.constraint_7_texts, parent, false);
    // With attachToRoot true, parent.addView is called on parent, so a null parent is not allowed
    // here.
    if (attachToRoot) {
      parent.addView(root);
    }
    // Validates the freshly inflated tree, so a layout that lacks any of the seven ids fails at
    // inflate time.
    return bind(root);
  }

  @NonNull
  public static ConstraintSevenTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order of checks: header title, card, then first through fifth text. The earliest absent id
      // in this order is the one reported.
      id = R.id.header_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.info_card;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = R.id.fourth_text;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = R.id.fifth_text;
      TextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated or supplied root is not a ConstraintLayout.
      return new ConstraintSevenTextBinding((ConstraintLayout) rootView, titleText, cardView,
          firstText, secondText, thirdText, fourthText, fifthText);
    }
    // Turns the integer id of the missing view into its resource name, which makes the exception
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
