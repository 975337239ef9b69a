/*
 * Get-started page settings from JSON: a switch for new content, off by default, plus optional
 * title and info text.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class GetStartedFlags(
    @SerializedName("get_started_new_content_enabled")
    val getStartedNewContentEnabled: Boolean = false,

    @SerializedName("get_started_page_title")
    val getStartedPageTitle: String? = null,

    @SerializedName("get_started_page_info")
    val getStartedPageInfo: String? = null,
)
