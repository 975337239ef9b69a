/*
 * Binds a CoordinatorLayout screen made of a spacer, a card, three buttons, a floating action
 * button and two relative layouts. inflate builds the view tree from coordinator_buttons and calls
 * bind. bind resolves eight children by id in a fixed order, throws on the first that is absent
 * and casts the root to CoordinatorLayout. Each public field is final and non-null once a binding
 * has been returned.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CoordinatorButtonsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A Space child; the id lookup requires it even though it has no content.
   */
  @NonNull
  public final Space spacer;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final RelativeLayout firstLayout;

  @NonNull
  public final RelativeLayout secondLayout;

  @NonNull
  public final MaterialButton tertiaryButton;

  /**
   * Only bind calls this, and only after all eight lookups have succeeded.
   */
  private CoordinatorButtonsBinding(@NonNull CoordinatorLayout rootView, @NonNull Space spacer,
      @NonNull MaterialCardView cardView, @NonNull MaterialButton primaryButton,
      @NonNull MaterialButton secondaryButton, @NonNull FloatingActionButton fab,
      @NonNull RelativeLayout firstLayout, @NonNull RelativeLayout secondLayout,
      @NonNull MaterialButton tertiaryButton) {
    this.rootView = rootView;
    this.spacer = spacer;
    this.cardView = cardView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.fab = fab;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.tertiaryButton = tertiaryButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * parent is used for layout parameters during inflation. It is only attached to when
   * attachToRoot is true, and in that case it must not be null.
   */
  @NonNull
  public static CoordinatorButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflates detached (false) so that attaching is decided only by the attachToRoot check below.
    View root = inflater.inflate(R.layout.coordinator_buttons, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    // Any id missing from the inflated layout makes this throw, so inflate never returns a partial
    // binding.
    return bind(root);
  }

  @NonNull
  public static CoordinatorButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run spacer, card_view, primary, secondary, fab, first_layout, second_layout,
      // tertiary. The exception names the first gap in that order.
      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.card_view;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.primary_button;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.first_layout;
      RelativeLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.second_layout;
      RelativeLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.tertiary_button;
      MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryButton == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root of the wrong type is reported only when every
      // child is present.
      return new CoordinatorButtonsBinding((CoordinatorLayout) rootView, spacer, cardView,
          primaryButton, secondaryButton, fab, firstLayout, secondLayout, tertiaryButton);
    }
    // For example, when only fab is missing, the four earlier lookups pass and the message carries
    // the resource name of fab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
