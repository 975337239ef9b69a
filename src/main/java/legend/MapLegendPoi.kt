package legend

import app.config.LocalizedMessage

/**
 * One map legend entry from remote config: its localized titles, its type and the pin icon shown.
 */
data class MapLegendPoi(
    val titles: List<LocalizedMessage> = emptyList(),
    val type: String = "",
    var iconRes: Int = 0
)
