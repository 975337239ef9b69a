/*
 * Binds a button-bar layout rooted at a ConstraintLayout to typed fields for two AlphaButtons, a
 * MaterialButton and three ProgressBars. bind builds the holder only when every one of these is
 * found. The root itself also serves as the container field, so container and getRoot() return the
 * same object. A missing view ends binding with a NullPointerException naming that view's
 * resource, and a root of another type fails with a ClassCastException.
 */
package app.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.parking.core.R;
import io.parking.core.ui.widgets.AlphaButton;

public final class ButtonBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ProgressBar progressOne;

  @NonNull
  public final AlphaButton buttonOne;

  @NonNull
  public final ProgressBar progressTwo;

  @NonNull
  public final MaterialButton materialButton;

  @NonNull
  public final ProgressBar progressThree;

  @NonNull
  public final AlphaButton buttonTwo;

  private ButtonBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ProgressBar progressOne,
      @NonNull AlphaButton buttonOne, @NonNull ProgressBar progressTwo,
      @NonNull MaterialButton materialButton, @NonNull ProgressBar progressThree,
      @NonNull AlphaButton buttonTwo) {
    this.rootView = rootView;
    this.container = container;
    this.progressOne = progressOne;
    this.buttonOne = buttonOne;
    this.progressTwo = progressTwo;
    this.materialButton = materialButton;
    this.progressThree = progressThree;
    this.buttonTwo = buttonTwo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonBarBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break out of the block it still names the
    // view that was absent, and the error path below reports that view.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException even when every child exists.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.progress_one;
      // Lookups run in field order and stop at the first null, so only the first absent view is
      // reported. For example, with progress_two missing, id is left at R.id.progress_two and the
      // later views are never searched.
      ProgressBar progressOne = ViewBindings.findChildViewById(rootView, id);
      if (progressOne == null) {
        break missingId;
      }

      id = R.id.button_one;
      AlphaButton buttonOne = ViewBindings.findChildViewById(rootView, id);
      if (buttonOne == null) {
        break missingId;
      }

      id = R.id.progress_two;
      ProgressBar progressTwo = ViewBindings.findChildViewById(rootView, id);
      if (progressTwo == null) {
        break missingId;
      }

      id = R.id.materialButton;
      MaterialButton materialButton = ViewBindings.findChildViewById(rootView, id);
      if (materialButton == null) {
        break missingId;
      }

      id = R.id.progress_three;
      ProgressBar progressThree = ViewBindings.findChildViewById(rootView, id);
      if (progressThree == null) {
        break missingId;
      }

      id = R.id.button_two;
      AlphaButton buttonTwo = ViewBindings.findChildViewById(rootView, id);
      if (buttonTwo == null) {
        break missingId;
      }

      return new ButtonBarBinding((ConstraintLayout) rootView, container, progressOne, buttonOne,
          progressTwo, materialButton, progressThree, buttonTwo);
    }
    // Turns the numeric id into its package:type/entry resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
