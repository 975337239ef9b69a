/*
 * Binds an inflated card-entry screen to typed references. The static bind method takes the
 * screen's root view, looks up each child by a fixed resource id and casts it to its widget type.
 * It then passes all of them to the private constructor, which stores them in final fields.
 * Nothing here inflates, so callers must inflate the layout before calling bind. If any lookup
 * returns null, bind stops at that view and throws a NullPointerException naming its resource, so
 * a returned binding never holds a null child.
 */
package app.binding;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mastercard.sonic.widget.SonicView;
import com.visa.SensoryBrandingView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.payment.CreditCardEditText;
import io.parking.core.ui.widgets.payment.ExpirationEditText;

/**
 * Holds the root and every looked-up child as final fields, so after bind returns a caller can
 * reach any widget without searching the view tree again. The object keeps no state besides these
 * references and cannot be changed after construction.
 */
public final class CardFormBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed as RelativeLayout because bind
   * casts the view it was given to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout addressLayout;

  @NonNull
  public final TextInputEditText addressText;

  @NonNull
  public final TextInputLayout addressTextLayout;

  @NonNull
  public final TextInputEditText ccnameText;

  @NonNull
  public final TextInputLayout ccnameTextLayout;

  @NonNull
  public final LinearLayout cerWrapper;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final TextInputLayout creditCardLayout;

  @NonNull
  public final TextView cvvHelpHint;

  /**
   * Declared as CreditCardEditText, while the neighbouring cvvTextInput and cvvTextLayout use the
   * material input types. bind casts to exactly this class, so a layout that puts a different
   * widget at this id fails with ClassCastException during binding.
   */
  @NonNull
  public final CreditCardEditText cvvText;

  @NonNull
  public final HorizontalScrollView cvvTextHorizontalScroll;

  @NonNull
  public final TextInputEditText cvvTextInput;

  @NonNull
  public final TextInputLayout cvvTextLayout;

  @NonNull
  public final TextInputLayout fieldTextLayout1;

  @NonNull
  public final TextInputEditText fieldText1;

  @NonNull
  public final SwitchCompat toggleSwitch;

  @NonNull
  public final RelativeLayout videoLayout;

  @NonNull
  public final VideoView videoView;

  /**
   * Typed as plain View, so bind does no cast for it and any widget at this id is accepted.
   */
  @NonNull
  public final View dividerView;

  @NonNull
  public final LinearLayout expirationRow;

  /**
   * A custom widget type: bind casts to ExpirationEditText, so the layout must declare this class
   * or a subclass at this id.
   */
  @NonNull
  public final ExpirationEditText expirationText;

  @NonNull
  public final TextInputLayout expirationTextLayout;

  @NonNull
  public final LinearLayout fieldRow2;

  @NonNull
  public final TextInputEditText fieldText2;

  @NonNull
  public final TextInputLayout fieldTextLayout2;

  @NonNull
  public final TextInputEditText fieldText3;

  @NonNull
  public final TextInputLayout fieldTextLayout3;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * A widget class from an external library. The cast in bind ties this binding to that class
   * being present at this id in the layout.
   */
  @NonNull
  public final SonicView sonicView;

  @NonNull
  public final TextInputEditText fieldText4;

  @NonNull
  public final TextInputLayout fieldTextLayout4;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final LoadingButton loadingButton;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Also an external widget class, with the same requirement as sonicView: the layout must declare
   * this class or a subclass at this id.
   */
  @NonNull
  public final SensoryBrandingView sensoryBrandingView;

  @NonNull
  public final LinearLayout summaryLayout;

  @NonNull
  public final TextView summaryTitle;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView noteText;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextInputEditText ziptextText;

  @NonNull
  public final TextInputLayout ziptextTextLayout;

  @NonNull
  public final LinearLayout ziptextWrapper;

  @NonNull
  public final Space ziptextSpace;

  private CardFormBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout addressLayout,
      @NonNull TextInputEditText addressText, @NonNull TextInputLayout addressTextLayout,
      @NonNull TextInputEditText ccnameText, @NonNull TextInputLayout ccnameTextLayout,
      @NonNull LinearLayout cerWrapper, @NonNull LinearLayout containerLayout,
      @NonNull TextInputLayout creditCardLayout, @NonNull TextView cvvHelpHint,
      @NonNull CreditCardEditText cvvText, @NonNull HorizontalScrollView cvvTextHorizontalScroll,
      @NonNull TextInputEditText cvvTextInput, @NonNull TextInputLayout cvvTextLayout,
      @NonNull TextInputLayout fieldTextLayout1, @NonNull TextInputEditText fieldText1,
      @NonNull SwitchCompat toggleSwitch, @NonNull RelativeLayout videoLayout,
      @NonNull VideoView videoView, @NonNull View dividerView, @NonNull LinearLayout expirationRow,
      @NonNull ExpirationEditText expirationText, @NonNull TextInputLayout expirationTextLayout,
      @NonNull LinearLayout fieldRow2, @NonNull TextInputEditText fieldText2,
      @NonNull TextInputLayout fieldTextLayout2, @NonNull TextInputEditText fieldText3,
      @NonNull TextInputLayout fieldTextLayout3, @NonNull ProgressBar progressBar,
      @NonNull SonicView sonicView, @NonNull TextInputEditText fieldText4,
      @NonNull TextInputLayout fieldTextLayout4, @NonNull TextView labelText,
      @NonNull LoadingButton loadingButton, @NonNull ScrollView scrollView,
      @NonNull SensoryBrandingView sensoryBrandingView, @NonNull LinearLayout summaryLayout,
      @NonNull TextView summaryTitle, @NonNull TextView summaryText, @NonNull TextView noteText,
      @NonNull LinearLayout headerLayout, @NonNull TextView headerText,
      @NonNull TextView textTitle, @NonNull MaterialToolbar toolbar,
      @NonNull TextInputEditText ziptextText, @NonNull TextInputLayout ziptextTextLayout,
      @NonNull LinearLayout ziptextWrapper, @NonNull Space ziptextSpace) {
    // Several parameters share a type, such as the TextInputEditText and TextInputLayout pairs. A
    // swapped argument in bind's call would therefore still compile but wire the wrong view to a
    // field, so that call must keep this parameter order.
    this.rootView = rootView;
    this.addressLayout = addressLayout;
    this.addressText = addressText;
    this.addressTextLayout = addressTextLayout;
    this.ccnameText = ccnameText;
    this.ccnameTextLayout = ccnameTextLayout;
    this.cerWrapper = cerWrapper;
    this.containerLayout = containerLayout;
    this.creditCardLayout = creditCardLayout;
    this.cvvHelpHint = cvvHelpHint;
    this.cvvText = cvvText;
    this.cvvTextHorizontalScroll = cvvTextHorizontalScroll;
    this.cvvTextInput = cvvTextInput;
    this.cvvTextLayout = cvvTextLayout;
    this.fieldTextLayout1 = fieldTextLayout1;
    this.fieldText1 = fieldText1;
    this.toggleSwitch = toggleSwitch;
    this.videoLayout = videoLayout;
    this.videoView = videoView;
    this.dividerView = dividerView;
    this.expirationRow = expirationRow;
    this.expirationText = expirationText;
    this.expirationTextLayout = expirationTextLayout;
    this.fieldRow2 = fieldRow2;
    this.fieldText2 = fieldText2;
    this.fieldTextLayout2 = fieldTextLayout2;
    this.fieldText3 = fieldText3;
    this.fieldTextLayout3 = fieldTextLayout3;
    this.progressBar = progressBar;
    this.sonicView = sonicView;
    this.fieldText4 = fieldText4;
    this.fieldTextLayout4 = fieldTextLayout4;
    this.labelText = labelText;
    this.loadingButton = loadingButton;
    this.scrollView = scrollView;
    this.sensoryBrandingView = sensoryBrandingView;
    this.summaryLayout = summaryLayout;
    this.summaryTitle = summaryTitle;
    this.summaryText = summaryText;
    this.noteText = noteText;
    this.headerLayout = headerLayout;
    this.headerText = headerText;
    this.textTitle = textTitle;
    this.toolbar = toolbar;
    this.ziptextText = ziptextText;
    this.ziptextTextLayout = ziptextTextLayout;
    this.ziptextWrapper = ziptextWrapper;
    this.ziptextSpace = ziptextSpace;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFormBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by resource name.
    int id;
    // The labeled block gives every failed lookup one exit. A break skips the return and falls
    // through to the error path with id still set to the failing view, while full success returns
    // from inside the block.
    missingId: {
      // Worked case: if this lookup succeeds but the next returns null, id holds 2131361890 at the
      // break, so the exception names that resource rather than this one.
      id = 2131361809;
      // ViewBindings.findChildViewById searches the views under rootView and returns null when
      // none has this id. The cast applies to whatever view it finds.
      LinearLayout addressLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = 2131361890;
      TextInputEditText addressText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = 2131361891;
      TextInputLayout addressTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (addressTextLayout == null) {
        break missingId;
      }

      id = 2131361892;
      TextInputEditText ccnameText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (ccnameText == null) {
        break missingId;
      }

      id = 2131361893;
      TextInputLayout ccnameTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (ccnameTextLayout == null) {
        break missingId;
      }

      id = 2131361969;
      LinearLayout cerWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (cerWrapper == null) {
        break missingId;
      }

      id = 2131362012;
      LinearLayout containerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = 2131362016;
      TextInputLayout creditCardLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (creditCardLayout == null) {
        break missingId;
      }

      id = 2131362017;
      TextView cvvHelpHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (cvvHelpHint == null) {
        break missingId;
      }

      id = 2131362019;
      CreditCardEditText cvvText = (CreditCardEditText) ViewBindings.findChildViewById(rootView, id);
      if (cvvText == null) {
        break missingId;
      }

      id = 2131362020;
      // The horizontal scroll container and the cvv field inside it are looked up separately by
      // their own ids, so either one missing stops binding.
      HorizontalScrollView cvvTextHorizontalScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (cvvTextHorizontalScroll == null) {
        break missingId;
      }

      id = 2131362064;
      TextInputEditText cvvTextInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (cvvTextInput == null) {
        break missingId;
      }

      id = 2131362065;
      TextInputLayout cvvTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (cvvTextLayout == null) {
        break missingId;
      }

      id = 2131362132;
      TextInputLayout fieldTextLayout1 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldTextLayout1 == null) {
        break missingId;
      }

      id = 2131362133;
      TextInputEditText fieldText1 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (fieldText1 == null) {
        break missingId;
      }

      id = 2131362141;
      SwitchCompat toggleSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      id = 2131362168;
      RelativeLayout videoLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = 2131362169;
      VideoView videoView = (VideoView) ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = 2131362252;
      // No cast here, since the field is a plain View, so only a missing view can fail this step.
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = 2131362317;
      LinearLayout expirationRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (expirationRow == null) {
        break missingId;
      }

      id = 2131362320;
      ExpirationEditText expirationText = (ExpirationEditText) ViewBindings.findChildViewById(rootView, id);
      if (expirationText == null) {
        break missingId;
      }

      id = 2131362321;
      TextInputLayout expirationTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (expirationTextLayout == null) {
        break missingId;
      }

      id = 2131362347;
      LinearLayout fieldRow2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldRow2 == null) {
        break missingId;
      }

      id = 2131362348;
      TextInputEditText fieldText2 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (fieldText2 == null) {
        break missingId;
      }

      id = 2131362350;
      TextInputLayout fieldTextLayout2 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldTextLayout2 == null) {
        break missingId;
      }

      id = 2131362524;
      TextInputEditText fieldText3 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (fieldText3 == null) {
        break missingId;
      }

      id = 2131362526;
      TextInputLayout fieldTextLayout3 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldTextLayout3 == null) {
        break missingId;
      }

      id = 2131362564;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = 2131362589;
      // Casting to the external widget class means the layout cannot replace this view with
      // another type without this binding failing.
      SonicView sonicView = (SonicView) ViewBindings.findChildViewById(rootView, id);
      if (sonicView == null) {
        break missingId;
      }

      id = 2131362693;
      TextInputEditText fieldText4 = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (fieldText4 == null) {
        break missingId;
      }

      id = 2131362695;
      TextInputLayout fieldTextLayout4 = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (fieldTextLayout4 == null) {
        break missingId;
      }

      id = 2131362776;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = 2131362902;
      LoadingButton loadingButton = (LoadingButton) ViewBindings.findChildViewById(rootView, id);
      if (loadingButton == null) {
        break missingId;
      }

      id = 2131362918;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = 2131362950;
      SensoryBrandingView sensoryBrandingView = (SensoryBrandingView) ViewBindings.findChildViewById(rootView, id);
      if (sensoryBrandingView == null) {
        break missingId;
      }

      id = 2131363022;
      LinearLayout summaryLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (summaryLayout == null) {
        break missingId;
      }

      id = 2131363023;
      TextView summaryTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryTitle == null) {
        break missingId;
      }

      id = 2131363024;
      TextView summaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = 2131363044;
      TextView noteText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = 2131363054;
      LinearLayout headerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = 2131363055;
      TextView headerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = 2131363104;
      TextView textTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = 2131363115;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = 2131363246;
      TextInputEditText ziptextText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (ziptextText == null) {
        break missingId;
      }

      id = 2131363247;
      TextInputLayout ziptextTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (ziptextTextLayout == null) {
        break missingId;
      }

      id = 2131363248;
      LinearLayout ziptextWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (ziptextWrapper == null) {
        break missingId;
      }

      id = 2131363249;
      // Last lookup. Reaching the return below means every id in the sequence resolved, so no
      // field of the new binding is null.
      Space ziptextSpace = (Space) ViewBindings.findChildViewById(rootView, id);
      if (ziptextSpace == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, after all children were found. A root of
      // another type therefore passes every lookup and then fails with ClassCastException instead
      // of the missing-view message. The arguments must follow the constructor's parameter order
      // exactly.
      return new CardFormBinding((RelativeLayout) rootView, addressLayout, addressText,
          addressTextLayout, ccnameText, ccnameTextLayout, cerWrapper, containerLayout,
          creditCardLayout, cvvHelpHint, cvvText, cvvTextHorizontalScroll, cvvTextInput,
          cvvTextLayout, fieldTextLayout1, fieldText1, toggleSwitch, videoLayout, videoView,
          dividerView, expirationRow, expirationText, expirationTextLayout, fieldRow2, fieldText2,
          fieldTextLayout2, fieldText3, fieldTextLayout3, progressBar, sonicView, fieldText4,
          fieldTextLayout4, labelText, loadingButton, scrollView, sensoryBrandingView,
          summaryLayout, summaryTitle, summaryText, noteText, headerLayout, headerText, textTitle,
          toolbar, ziptextText, ziptextTextLayout, ziptextWrapper, ziptextSpace);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message. The String local shares the label's name, which Java allows because
    // labels live in their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null lets callers rely on a non-null binding. The message
    // carries only the first missing view's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
