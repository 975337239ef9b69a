/*
 * Shows feature introductions in a swipeable bottom sheet over the active session screen.
 * showMarketingPopup builds the sheet and connects its carousel to a MarketingPagerAdapter stored
 * on the fragment. It leaves the dismiss and next-button behaviour to its two callers. Both
 * callers move forward one page per next tap. On the last page they close the sheet and open
 * ControllerActivity, with extras that select the EV charging or the gated parking controller. The
 * gated variant also records in preferences which user ids have already been shown it.
 */
package app.marketing

import activesession.ActiveSessionFragment
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import io.parking.core.R
import io.parking.core.data.marketing.MarketingInfo
import io.parking.core.data.marketing.evMarketingList
import io.parking.core.data.marketing.gatedMarketingList
import io.parking.core.data.user.UserIds
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.utils.PreferenceStore

private fun ActiveSessionFragment.showMarketingPopup(
    marketingInfos: List<MarketingInfo>,
    onDismiss: () -> Unit,
    onNext: (ViewPager, Dialog) -> Unit,
) {
    // Nothing is shown once the fragment has no activity.
    val activity = activity ?: return
    val popup = BottomSheetDialog(activity)
    val popupView = layoutInflater.inflate(R.layout.marketing_popup_layout, null)
    val carousel: ViewPager = popupView.findViewById<ViewPager>(R.id.carousel)!!
    val skip: View = popupView.findViewById<MaterialButton>(R.id.skip_button)!!
    val close: ImageView = popupView.findViewById<ImageView>(R.id.close_icon)!!
    val next: MaterialButton = popupView.findViewById<MaterialButton>(R.id.next_button)!!
    val dots = popupView.findViewById<DotsIndicator>(R.id.dots_indicator)!!

    // The close icon stays hidden, so the skip button and the dialog's own dismissal are the ways
    // out.
    close.setVisibility(View.GONE)

    marketingAdapter = MarketingPagerAdapter(activity)
    carousel.setClipToPadding(false)
    carousel.setPadding(0, 0, 0, 0)
    carousel.setPageMargin(
        carousel.getResources().getDimension(R.dimen.bottom_sheet_spacing).toInt()
    )
    carousel.setAdapter(marketingAdapter)
    dots.setViewPager(carousel)
    // Items are loaded after the adapter and the dots are attached, so the list reaches the pager
    // through notifyDataSetChanged.
    marketingAdapter?.updateItems(marketingInfos)

    carousel.addOnPageChangeListener(
        object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // With three items, only position 2 gets the get-started label, and every other
                // page reads as next.
                if (position == marketingInfos.lastIndex) {
                    next.setText(getString(R.string.marketing_get_started))
                } else {
                    next.setText(getString(R.string.marketing_checkbox_next))
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageScrollStateChanged(state: Int) = Unit
        }
    )

    // Every dismissal reaches onDismiss through this listener, including the one onNext performs
    // on the last page.
    popup.setOnDismissListener {
        onDismiss.invoke()
    }

    // Skip calls onDismiss directly and then closes the sheet.
    skip.setOnClickListener {
        onDismiss.invoke()
        popup.dismiss()
    }

    next.setOnClickListener {
        onNext.invoke(carousel, popup)
    }

    popup.setContentView(popupView)
    popup.show()
}

fun ActiveSessionFragment.showEvChargingMarketingPopup() {
    val activity = activity ?: return
    showMarketingPopup(
        marketingInfos = evMarketingList,
        onDismiss = {},
        onNext = next@{ carousel, dialog ->
            if (carousel.currentItem != evMarketingList.lastIndex) {
                carousel.currentItem = carousel.currentItem + 1
                return@next
            }

            dialog.dismiss()
            startActivity(
                Intent(activity, ControllerActivity::class.java)
                    .putExtra(
                        "BUNDLE_IS_OPEN_SESSION",
                        viewModel.state.value?.sessions?.isNotEmpty(),
                    ).putExtra(
                        "BUNDLE_ENABLE_EV_CHARGING_CLICKED",
                        true,
                    ).putExtra(
                        "CONTROLLER_KEY",
                        ControllerActivity.Companion.ControllerKey.EV_CHARGING_CONTROLLER,
                    )
            )
        }
    )
}

fun ActiveSessionFragment.showObriNixMarketingPopup(skipIfListed: Boolean = false) {
    val activity = activity ?: return
    // Read once here, and the same snapshot is reused by onDismiss later.
    val userIds = PreferenceStore(sharedPreferences).getMarketingShownUserIds()
    // Without a known user id, nothing is shown.
    val userId = viewModel.state.value?.user?.id ?: return
    val isListed = userIds.any { it.id == userId }
    // With the default false, the popup shows even for users already listed, and only skipIfListed
    // = true suppresses it.
    if (skipIfListed && isListed) {
        return
    }

    showMarketingPopup(
        marketingInfos = gatedMarketingList,
        onDismiss = onDismiss@{
            // Checked against the snapshot read above, so an id that is already stored is not
            // appended again.
            if (userIds.any { it.id == userId }) {
                return@onDismiss
            }

            // Stores the earlier list plus this user's id, so a later call with skipIfListed =
            // true returns early for them.
            PreferenceStore(sharedPreferences).setMarketingShownUserIds(userIds + UserIds(id = userId))
        },
        onNext = next@{ carousel, dialog ->
            if (carousel.currentItem != gatedMarketingList.lastIndex) {
                carousel.currentItem = carousel.currentItem + 1
                return@next
            }

            dialog.dismiss()
            startActivity(
                Intent(activity, ControllerActivity::class.java)
                    .putExtra(
                        "BUNDLE_IS_OPEN_SESSION",
                        viewModel.state.value?.sessions?.isNotEmpty(),
                    ).putExtra(
                        "BUNDLE_ENABLE_GATED_PARKING_CLICKED",
                        true,
                    ).putExtra(
                        "CONTROLLER_KEY",
                        ControllerActivity.Companion.ControllerKey.GATED_PARKING_CONTROLLER,
                    )
            )
        }
    )
}
