/*
 * Renders a countdown card from the state's flow. The card slides in when the state turns visible
 * and shows a minutes:seconds timer until expiry, then a final message. It calls onExpired when
 * the state reports expiry.
 */
package app.checkout.countdown

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ui.components.Card
import ui.theme.AppTheme

@Composable
fun CheckoutExpirationCountdown(
    state: CheckoutExpirationCountdownState,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier
) {
    val uiState by state.stateFlow.collectAsStateWithLifecycle()

    // The effect is keyed on isExpired, so it restarts only when that flag flips and not on every
    // tick of remainingSeconds. The callback runs only when the flag is true.
    LaunchedEffect(uiState.isExpired) {
        if (uiState.isExpired) {
            onExpired()
        }
    }
    // The enter animation starts the card offset by its full height, so it slides in from below;
    // visibility follows isVisible.
    AnimatedVisibility(
        modifier = modifier,
        visible = uiState.isVisible,
        enter = slideInVertically { it }
    ) {
        Card(
            CountdownCardStyle.Default,
            {
                if (uiState.isExpired) {
                    Text(
                        text = stringResource(STRING_COUNTDOWN_FINAL),
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(STRING_COUNTDOWN),
                        )
                        // Shows the timer in brackets after the label; for example, 125 remaining
                        // seconds renders " [2:05]".
                        Text(
                            text = " [${uiState.formatTime()}]",
                        )
                    }
                }
            },
            Modifier.padding(AppTheme.dimensions.padding),
        )
    }
}

// String resource ids of the expired message and the countdown label.
private const val STRING_COUNTDOWN_FINAL = 2131951776
private const val STRING_COUNTDOWN = 2131951777
