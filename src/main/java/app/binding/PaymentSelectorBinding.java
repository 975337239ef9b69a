/*
 * Binds an inflated payment-selection screen to typed references by looking up each child of the
 * given root by a fixed resource id. For four included sub-layouts, bind hands the found view to
 * that sub-layout's own bind method and stores the nested binding instead of the raw view. All
 * lookups run in one pass inside a labeled block, and the first null stops the pass with a
 * NullPointerException naming that resource. Several ids, including those for cerWrapper,
 * containerLayout, headerLayout, headerText, textTitle and the toolbar, are the same values
 * CardFormBinding uses, so both screens expect these views under shared ids.
 */
package app.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.parking.core.ui.widgets.payment.PaymentSelectorAutoReload;
import io.parking.core.ui.widgets.payment.PaymentSelectorOpenSession;

/**
 * Stores each found child, or the nested binding of an included sub-layout, in a final field.
 * After construction the object only hands out these references.
 */
public final class PaymentSelectorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PaymentSelectorAutoReload reloadSelector;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final SwitchCompat switchReload;

  @NonNull
  public final LinearLayout cerWrapper;

  @NonNull
  public final TextView balanceLabel;

  @NonNull
  public final LinearLayout containerLayout;

  /**
   * Holds a nested binding built from the included view, not the view itself. Its children are
   * reached through that object.
   */
  @NonNull
  public final SelectorOptionsBinding includedOptions;

  @NonNull
  public final LinearLayout optionsLayout;

  @NonNull
  public final ImageButton optionsButton;

  @NonNull
  public final RelativeLayout optionsContainer;

  @NonNull
  public final MaterialButton addButton;

  @NonNull
  public final TextView addLink;

  @NonNull
  public final ImageView availableIcon;

  @NonNull
  public final ImageButton infoButton;

  /**
   * Nested binding for another included sub-layout, built by SelectorDetailsBinding.bind from the
   * view found at its include id.
   */
  @NonNull
  public final SelectorDetailsBinding includedDetails;

  @NonNull
  public final TextView textAvailable;

  /**
   * Nested binding built by SelectorSummaryBinding.bind from the view found at its include id.
   */
  @NonNull
  public final SelectorSummaryBinding includedSummary;

  @NonNull
  public final TextView currentTextLabel;

  @NonNull
  public final MaterialButton actionButton1;

  @NonNull
  public final MaterialButton actionButton2;

  @NonNull
  public final LinearLayout sessionLayout;

  @NonNull
  public final LinearLayout sessionOptionsLayout;

  @NonNull
  public final PaymentSelectorOpenSession openSessionSelector;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView textTitle;

  /**
   * Looked up with the same id value that CardFormBinding stores in its toolbar field, here under
   * a different field name.
   */
  @NonNull
  public final MaterialToolbar toolbarPayselector;

  @NonNull
  public final TextView textManage;

  /**
   * Nested binding built by FooterBinding.bind from the included view.
   */
  @NonNull
  public final FooterBinding includedFooterPayselector;

  /**
   * Private, so instances come only from bind, after every lookup has passed its null check.
   * Nested bindings arrive already built, never as raw views.
   */
  private PaymentSelectorBinding(@NonNull RelativeLayout rootView,
      @NonNull PaymentSelectorAutoReload reloadSelector, @NonNull ProgressBar progressCircular,
      @NonNull SwitchCompat switchReload, @NonNull LinearLayout cerWrapper,
      @NonNull TextView balanceLabel, @NonNull LinearLayout containerLayout,
      @NonNull SelectorOptionsBinding includedOptions, @NonNull LinearLayout optionsLayout,
      @NonNull ImageButton optionsButton, @NonNull RelativeLayout optionsContainer,
      @NonNull MaterialButton addButton, @NonNull TextView addLink,
      @NonNull ImageView availableIcon, @NonNull ImageButton infoButton,
      @NonNull SelectorDetailsBinding includedDetails, @NonNull TextView textAvailable,
      @NonNull SelectorSummaryBinding includedSummary, @NonNull TextView currentTextLabel,
      @NonNull MaterialButton actionButton1, @NonNull MaterialButton actionButton2,
      @NonNull LinearLayout sessionLayout, @NonNull LinearLayout sessionOptionsLayout,
      @NonNull PaymentSelectorOpenSession openSessionSelector, @NonNull LinearLayout headerLayout,
      @NonNull TextView headerText, @NonNull TextView textTitle,
      @NonNull MaterialToolbar toolbarPayselector, @NonNull TextView textManage,
      @NonNull FooterBinding includedFooterPayselector) {
    // Many parameters share a type, such as the MaterialButton, TextView and LinearLayout groups,
    // so a reordered argument in bind's call would compile but wire the wrong view. That call must
    // match this parameter order.
    this.rootView = rootView;
    this.reloadSelector = reloadSelector;
    this.progressCircular = progressCircular;
    this.switchReload = switchReload;
    this.cerWrapper = cerWrapper;
    this.balanceLabel = balanceLabel;
    this.containerLayout = containerLayout;
    this.includedOptions = includedOptions;
    this.optionsLayout = optionsLayout;
    this.optionsButton = optionsButton;
    this.optionsContainer = optionsContainer;
    this.addButton = addButton;
    this.addLink = addLink;
    this.availableIcon = availableIcon;
    this.infoButton = infoButton;
    this.includedDetails = includedDetails;
    this.textAvailable = textAvailable;
    this.includedSummary = includedSummary;
    this.currentTextLabel = currentTextLabel;
    this.actionButton1 = actionButton1;
    this.actionButton2 = actionButton2;
    this.sessionLayout = sessionLayout;
    this.sessionOptionsLayout = sessionOptionsLayout;
    this.openSessionSelector = openSessionSelector;
    this.headerLayout = headerLayout;
    this.headerText = headerText;
    this.textTitle = textTitle;
    this.toolbarPayselector = toolbarPayselector;
    this.textManage = textManage;
    this.includedFooterPayselector = includedFooterPayselector;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSelectorBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by resource name.
    int id;
    // Every break leaves id holding the failing lookup's value. For example, if reloadSelector is
    // found but progressCircular is not, id is 2131361926 when control reaches the error path.
    missingId: {
      id = 2131361925;
      PaymentSelectorAutoReload reloadSelector = (PaymentSelectorAutoReload) ViewBindings.findChildViewById(rootView, id);
      if (reloadSelector == null) {
        break missingId;
      }

      id = 2131361926;
      ProgressBar progressCircular = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = 2131361928;
      SwitchCompat switchReload = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (switchReload == null) {
        break missingId;
      }

      // Same id value that CardFormBinding looks up for its cerWrapper field.
      id = 2131361969;
      LinearLayout cerWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (cerWrapper == null) {
        break missingId;
      }

      id = 2131361974;
      TextView balanceLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (balanceLabel == null) {
        break missingId;
      }

      id = 2131362012;
      LinearLayout containerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = 2131362156;
      // Fetched as plain View with no cast, since only its own binding class needs the concrete
      // types inside it.
      View includedOptions = ViewBindings.findChildViewById(rootView, id);
      if (includedOptions == null) {
        break missingId;
      }
      // The nested bind runs right after the null check and before any later id is looked up.
      // Anything it throws leaves this method before the remaining views are checked.
      SelectorOptionsBinding binding_includedOptions = SelectorOptionsBinding.bind(includedOptions);

      id = 2131362179;
      LinearLayout optionsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = 2131362181;
      ImageButton optionsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (optionsButton == null) {
        break missingId;
      }

      id = 2131362182;
      RelativeLayout optionsContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      id = 2131362340;
      MaterialButton addButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = 2131362405;
      TextView addLink = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (addLink == null) {
        break missingId;
      }

      id = 2131362443;
      ImageView availableIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (availableIcon == null) {
        break missingId;
      }

      id = 2131362457;
      ImageButton infoButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = 2131362462;
      View includedDetails = ViewBindings.findChildViewById(rootView, id);
      if (includedDetails == null) {
        break missingId;
      }
      // Same pattern as the options include: the view is checked for null, then wrapped by its own
      // binding class.
      SelectorDetailsBinding binding_includedDetails = SelectorDetailsBinding.bind(includedDetails);

      id = 2131362464;
      TextView textAvailable = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textAvailable == null) {
        break missingId;
      }

      id = 2131362563;
      View includedSummary = ViewBindings.findChildViewById(rootView, id);
      if (includedSummary == null) {
        break missingId;
      }
      // The nested binding replaces the raw view in the constructor call, so the view itself is
      // not kept as a separate field.
      SelectorSummaryBinding binding_includedSummary = SelectorSummaryBinding.bind(includedSummary);

      id = 2131362568;
      TextView currentTextLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (currentTextLabel == null) {
        break missingId;
      }

      id = 2131362692;
      MaterialButton actionButton1 = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (actionButton1 == null) {
        break missingId;
      }

      id = 2131362748;
      MaterialButton actionButton2 = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (actionButton2 == null) {
        break missingId;
      }

      id = 2131362774;
      LinearLayout sessionLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sessionLayout == null) {
        break missingId;
      }

      id = 2131362775;
      LinearLayout sessionOptionsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sessionOptionsLayout == null) {
        break missingId;
      }

      id = 2131362780;
      // Cast to a custom widget class, so the layout must declare this class or a subclass at this
      // id.
      PaymentSelectorOpenSession openSessionSelector =
          (PaymentSelectorOpenSession) ViewBindings.findChildViewById(rootView, id);
      if (openSessionSelector == null) {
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
      MaterialToolbar toolbarPayselector = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbarPayselector == null) {
        break missingId;
      }

      id = 2131363171;
      TextView textManage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textManage == null) {
        break missingId;
      }

      id = 2131363174;
      View includedFooterPayselector = ViewBindings.findChildViewById(rootView, id);
      if (includedFooterPayselector == null) {
        break missingId;
      }
      // Last nested bind. Reaching the return below means every lookup and every nested bind
      // completed.
      FooterBinding binding_includedFooterPayselector = FooterBinding.bind(includedFooterPayselector);

      // The root is cast only here, after all lookups. A root that is not a RelativeLayout passes
      // every child check and then throws ClassCastException. Nested bindings, not their raw
      // views, fill the four included-layout slots.
      return new PaymentSelectorBinding((RelativeLayout) rootView, reloadSelector,
          progressCircular, switchReload, cerWrapper, balanceLabel, containerLayout,
          binding_includedOptions, optionsLayout, optionsButton, optionsContainer, addButton,
          addLink, availableIcon, infoButton, binding_includedDetails, textAvailable,
          binding_includedSummary, currentTextLabel, actionButton1, actionButton2, sessionLayout,
          sessionOptionsLayout, openSessionSelector, headerLayout, headerText, textTitle,
          toolbarPayselector, textManage, binding_includedFooterPayselector);
    }
    // Reached only through a break. getResourceName turns id into its full resource name for the
    // message. The local shares the label's name, which Java allows.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly bound screen.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
