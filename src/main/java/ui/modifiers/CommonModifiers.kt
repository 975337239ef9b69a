/*
 * Chains the given modifier onto the receiver only when condition is true, otherwise returns the
 * receiver unchanged.
 */
package ui.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Modifier.takeIf(
    condition: Boolean,
    modifier: @Composable Modifier.() -> Modifier,
) = then(
    when {
        condition -> modifier(Modifier)
        else -> Modifier
    }
)
