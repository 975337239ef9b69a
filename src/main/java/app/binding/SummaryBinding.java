/*
 * Binds the summary layout, rooted at a ConstraintLayout, to typed fields for title and subtitle
 * texts, three LinearLayout rows, four value TextViews, an icon, and a nested ListItemBinding over
 * the included summary_row. bind looks views up in a fixed order and builds the holder only when
 * every one exists. The first absent view ends binding with a NullPointerException naming its
 * resource. The content field is the root itself, and only bind is offered, so the caller inflates
 * the layout.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.R;

public final class SummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ConstraintLayout content;

  /**
   * Bound from R.id.row1. rowTwo and rowThree come from R.id.row2 and R.id.row3.
   */
  @NonNull
  public final LinearLayout row1;

  @NonNull
  public final TextView valueOne;

  @NonNull
  public final TextView valueTwo;

  @NonNull
  public final TextView valueThree;

  @NonNull
  public final TextView valueFour;

  /**
   * A binding over the included summary_row view rather than the view itself.
   */
  @NonNull
  public final ListItemBinding summaryRow;

  @NonNull
  public final LinearLayout rowTwo;

  @NonNull
  public final LinearLayout rowThree;

  @NonNull
  public final ImageView icon;

  private SummaryBinding(@NonNull ConstraintLayout rootView, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull ConstraintLayout content,
      @NonNull LinearLayout row1, @NonNull TextView valueOne, @NonNull TextView valueTwo,
      @NonNull TextView valueThree, @NonNull TextView valueFour,
      @NonNull ListItemBinding summaryRow, @NonNull LinearLayout rowTwo,
      @NonNull LinearLayout rowThree, @NonNull ImageView icon) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.content = content;
    this.row1 = row1;
    this.valueOne = valueOne;
    this.valueTwo = valueTwo;
    this.valueThree = valueThree;
    this.valueFour = valueFour;
    this.summaryRow = summaryRow;
    this.rowTwo = rowTwo;
    this.rowThree = rowThree;
    this.icon = icon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding bind(@NonNull View rootView) {
    // Holds the id of each lookup in turn, so that after a break it names the view that was not
    // found.
    int id;
    missingId: {
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Cast after the title and subtitle lookups, so a wrong root type shows up as
      // ClassCastException only when both of those were found.
      ConstraintLayout content = (ConstraintLayout) rootView;

      id = R.id.row1;
      LinearLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      // The four value lookups run in order. For example, if value_three and value_four are both
      // absent, id stops at R.id.value_three and only that view is reported.
      id = R.id.value_one;
      TextView valueOne = ViewBindings.findChildViewById(rootView, id);
      if (valueOne == null) {
        break missingId;
      }

      id = R.id.value_two;
      TextView valueTwo = ViewBindings.findChildViewById(rootView, id);
      if (valueTwo == null) {
        break missingId;
      }

      id = R.id.value_three;
      TextView valueThree = ViewBindings.findChildViewById(rootView, id);
      if (valueThree == null) {
        break missingId;
      }

      id = R.id.value_four;
      TextView valueFour = ViewBindings.findChildViewById(rootView, id);
      if (valueFour == null) {
        break missingId;
      }

      id = R.id.summary_row;
      View summaryRow = ViewBindings.findChildViewById(rootView, id);
      if (summaryRow == null) {
        break missingId;
      }
      // The found row is wrapped so callers reach its children through summaryRow. The holder
      // never stores the raw view.
      ListItemBinding binding_summaryRow = ListItemBinding.bind(summaryRow);

      id = R.id.row2;
      LinearLayout rowTwo = ViewBindings.findChildViewById(rootView, id);
      if (rowTwo == null) {
        break missingId;
      }

      id = R.id.row3;
      LinearLayout rowThree = ViewBindings.findChildViewById(rootView, id);
      if (rowThree == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // rootView and content are the same instance, since both come from casting the argument.
      return new SummaryBinding((ConstraintLayout) rootView, titleText, subtitleText, content, row1,
          valueOne, valueTwo, valueThree, valueFour, binding_summaryRow, rowTwo, rowThree, icon);
    }
    // No assignment follows the break, so id still names the lookup that failed, and
    // getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
