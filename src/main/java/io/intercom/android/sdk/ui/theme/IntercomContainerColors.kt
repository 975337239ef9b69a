package io.intercom.android.sdk.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic palette for container (fill) colours, including accent backgrounds.
 */
@Immutable
data class IntercomContainerColors(
    val neutral: Color,
    val emphasis: Color,
    val alt: Color,
    val red: Color,
    val blue: Color,
    val green: Color,
    val black: Color
)
