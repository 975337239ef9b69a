/*
 * Binds the rate picker's LinearLayout root to two ComposeViews, the dial and button containers, a
 * ShortcutPicker and two nested counter bindings. Inflate builds rate_picker_v3 and passes its
 * root to bind. Bind resolves seven children in order, then binds the hours and minutes views
 * through RatePickerCounterBinding.bind, so a missing view can be reported from either level.
 */
package app.binding;

import io.parking.core.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker;

/**
 * Binding for rate_picker_v3: the duration picker's style chooser, its dial, its hour and minute
 * counters and its shortcuts.
 */
public final class RatePickerV3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ComposeView typeSelectorCompose;

  @NonNull
  public final View ratePickerDial;

  @NonNull
  public final ComposeView dialCompose;

  @NonNull
  public final View ratepickerButtons;

  /**
   * Hours and minutes are bound to the same counter class. Each counter is bound against its own
   * root, so the same child ids resolve to different views.
   */
  @NonNull
  public final RatePickerCounterBinding hours;

  @NonNull
  public final RatePickerCounterBinding minutes;

  @NonNull
  public final ShortcutPicker shortcutPicker;

  private RatePickerV3Binding(@NonNull LinearLayout rootView,
      @NonNull ComposeView typeSelectorCompose, @NonNull View ratePickerDial,
      @NonNull ComposeView dialCompose, @NonNull View ratepickerButtons,
      @NonNull RatePickerCounterBinding hours, @NonNull RatePickerCounterBinding minutes,
      @NonNull ShortcutPicker shortcutPicker) {
    this.rootView = rootView;
    this.typeSelectorCompose = typeSelectorCompose;
    this.ratePickerDial = ratePickerDial;
    this.dialCompose = dialCompose;
    this.ratepickerButtons = ratepickerButtons;
    this.hours = hours;
    this.minutes = minutes;
    this.shortcutPicker = shortcutPicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatePickerV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the picker itself. The manual addView attaches it
    // on request, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.rate_picker_v3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatePickerV3Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.type_selector_compose;
      ComposeView typeSelectorCompose = ViewBindings.findChildViewById(rootView, id);
      if (typeSelectorCompose == null) break missingId;
      id = R.id.rate_picker_dial;
      View ratePickerDial = ViewBindings.findChildViewById(rootView, id);
      if (ratePickerDial == null) break missingId;
      id = R.id.dial_compose;
      ComposeView dialCompose = ViewBindings.findChildViewById(rootView, id);
      if (dialCompose == null) break missingId;
      id = R.id.ratepicker_buttons;
      View ratepickerButtons = ViewBindings.findChildViewById(rootView, id);
      if (ratepickerButtons == null) break missingId;
      id = R.id.hours;
      // Hours and minutes are found here as plain Views. Their own children are checked only
      // later, when the constructor arguments are built.
      View hours = ViewBindings.findChildViewById(rootView, id);
      if (hours == null) break missingId;
      id = R.id.minutes;
      View minutes = ViewBindings.findChildViewById(rootView, id);
      if (minutes == null) break missingId;
      id = R.id.shortcut_picker;
      ShortcutPicker shortcutPicker = ViewBindings.findChildViewById(rootView, id);
      if (shortcutPicker == null) break missingId;

      // Arguments are evaluated left to right, so hours is bound before minutes. A missing child
      // in hours, such as R.id.up, throws with that id before minutes is examined.
      return new RatePickerV3Binding((LinearLayout) rootView, typeSelectorCompose, ratePickerDial,
          dialCompose, ratepickerButtons, RatePickerCounterBinding.bind(hours),
          RatePickerCounterBinding.bind(minutes), shortcutPicker);
    }
    // Only the seven direct lookups reach this point. A failure inside a counter throws from
    // RatePickerCounterBinding.bind instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
