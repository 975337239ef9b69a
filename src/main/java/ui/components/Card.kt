package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** How a card looks: its background colour. */
open class CardStyle(val background: Color)

/** A card: [content] on the style's background. */
@Composable
fun Card(style: CardStyle, content: @Composable () -> Unit, modifier: Modifier = Modifier) {
    Box(Modifier.background(style.background).then(modifier)) { content() }
}
