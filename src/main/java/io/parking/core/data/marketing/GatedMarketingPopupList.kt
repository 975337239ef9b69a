/*
 * A fixed list of marketing popups for gated parking, built from resource ids.
 */
package io.parking.core.data.marketing

import io.parking.core.R

/**
 * This list reuses two titles and one icon from the EV list. The last entry, about push
 * notifications, is the only one with isLast set.
 */
val gatedMarketingList = listOf(
    MarketingInfo(R.string.RegoModal1Title, R.string.RegoModal1Desc, R.string.seeHow, R.drawable.ic_move_in, false),
    MarketingInfo(R.string.EVO6menuChargingHowChargeTitle, R.string.RegoModal2Desc, R.string.seeHow, R.drawable.ic_service_description, false),
    MarketingInfo(R.string.RegoModal8Title, R.string.RegoModal3Desc, R.string.seeHow, R.drawable.ev_bill_icon_mark, false),
    MarketingInfo(R.string.mediaTabPush, R.string.pushDescription, R.string.seeHow, R.drawable.ic_notification_black,true)
)
