/*
 * Binds the payment layout, rooted at a RelativeLayout, to fifteen public fields covering a pager
 * with its dots indicator, loading and fee widgets, a payment selector, header and footer rows,
 * and text and image views. bind looks each view up in a fixed order and builds the holder only
 * when all of them are found. The first miss ends binding with a NullPointerException naming that
 * view's resource. The container field is the root itself. summaryHeader holds a LinearRowBinding
 * built over the included row, not the raw view. Only bind is offered, so the caller supplies an
 * already inflated view.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.parking.core.R;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.fees.FeeView;
import io.parking.core.ui.widgets.payment.PaymentSelector;

public final class PaymentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final LoadingButton loadingButton;

  /**
   * Same instance as the private root. bind fills it by casting rootView, not by a lookup.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final WormDotsIndicator dotsIndicator;

  @NonNull
  public final FeeView feeView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final PaymentSelector paymentSelector;

  /**
   * Wraps the included summary_header view, so its own children are reached through this binding.
   */
  @NonNull
  public final LinearRowBinding summaryHeader;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView amount;

  @NonNull
  public final TextView subtitle;

  private PaymentBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager pager,
      @NonNull ComposeView composeView, @NonNull LoadingButton loadingButton,
      @NonNull RelativeLayout container, @NonNull WormDotsIndicator dotsIndicator,
      @NonNull FeeView feeView, @NonNull LinearLayout header, @NonNull TextView title,
      @NonNull LinearLayout footer, @NonNull ProgressBar progress,
      @NonNull PaymentSelector paymentSelector, @NonNull LinearRowBinding summaryHeader,
      @NonNull ImageView logo, @NonNull TextView amount, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.pager = pager;
    this.composeView = composeView;
    this.loadingButton = loadingButton;
    this.container = container;
    this.dotsIndicator = dotsIndicator;
    this.feeView = feeView;
    this.header = header;
    this.title = title;
    this.footer = footer;
    this.progress = progress;
    this.paymentSelector = paymentSelector;
    this.summaryHeader = summaryHeader;
    this.logo = logo;
    this.amount = amount;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup, so that after a break it names the absent view for the
    // message below.
    int id;
    missingId: {
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.loading_button;
      LoadingButton loadingButton = ViewBindings.findChildViewById(rootView, id);
      if (loadingButton == null) {
        break missingId;
      }

      // The cast comes after three lookups. If pager, compose_view or loading_button is missing,
      // the caller sees the NullPointerException. Only a root that passes those lookups but is not
      // a RelativeLayout fails with ClassCastException here.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.dots_indicator;
      WormDotsIndicator dotsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }

      id = R.id.fee_view;
      FeeView feeView = ViewBindings.findChildViewById(rootView, id);
      if (feeView == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.payment_selector;
      PaymentSelector paymentSelector = ViewBindings.findChildViewById(rootView, id);
      if (paymentSelector == null) {
        break missingId;
      }

      id = R.id.summary_header;
      // Typed as a plain View because only its binding is kept. A null result still aborts
      // binding, like the other required views.
      View summaryHeader = ViewBindings.findChildViewById(rootView, id);
      if (summaryHeader == null) {
        break missingId;
      }
      // The nested binding, not the raw view, goes into the holder, so callers reach the row's
      // children through summaryHeader.
      LinearRowBinding binding_summaryHeader = LinearRowBinding.bind(summaryHeader);

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so rootView and container end up as the
      // same instance.
      return new PaymentBinding((RelativeLayout) rootView, pager, composeView, loadingButton,
          container, dotsIndicator, feeView, header, title, footer, progress, paymentSelector,
          binding_summaryHeader, logo, amount, subtitle);
    }
    // No assignment follows the break, so id is the one whose lookup returned null. For example, a
    // missing logo is reported as R.id.logo even though every earlier view was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
