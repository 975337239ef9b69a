package app.checkout.countdown

import androidx.compose.ui.graphics.Color
import ui.components.CardStyle

/** The checkout countdown's card: a warning background. */
object CountdownCardStyle {
    val Default = CardStyle(Color(0xFFFFE0B2))
}
