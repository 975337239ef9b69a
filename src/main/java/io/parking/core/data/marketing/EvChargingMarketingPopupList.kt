/*
 * A fixed list of EV-charging marketing popups, built from string and drawable resource ids.
 */
package io.parking.core.data.marketing

import io.parking.core.R

/**
 * The four popups are in display order, and all of them share the seeHow button text. Only the
 * final entry sets isLast.
 */
val evMarketingList = listOf(
    MarketingInfo(R.string.RegoModal6Title, R.string.RegoModal6Desc, R.string.seeHow, R.drawable.ev_plug_icon_mark, false),
    MarketingInfo(
        R.string.EVO6menuChargingHowChargeTitle,
        R.string.RegoModal7Desc,
        R.string.seeHow, R.drawable.ev_check_icon_orange, false
    ),
    MarketingInfo(R.string.RegoModal8Title, R.string.RegoModal8Desc, R.string.seeHow, R.drawable.ev_bill_icon_mark, false),
    MarketingInfo(R.string.adpopoutTitle, R.string.enjoyNewFeature, R.string.seeHow, R.drawable.ev_plug_icon_mark,true)
)
