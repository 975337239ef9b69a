package io.intercom.android.sdk.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic palette for border colours.
 */
@Immutable
data class IntercomBorderColors(
    val neutral: Color,
    val emphasis: Color
)
