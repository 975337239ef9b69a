/*
 * Defines the theme's text styles, each built on defaultTextStyle so none adds font padding. As a
 * data class, callers can copy it and override a single style.
 */
package ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * largeBoldText defaults from the largeText parameter, so a custom largeText also changes the size
 * and family of the bold variant.
 */
data class PassTypography(
    val regularText: TextStyle = defaultTextStyle.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    ),
    val headerText: TextStyle = defaultTextStyle.copy(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif
    ),
    val largeText: TextStyle = defaultTextStyle.copy(
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif
    ),
    val largeBoldText: TextStyle = largeText.copy(fontWeight = FontWeight.Bold)
)
