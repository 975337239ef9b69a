package app.checkout.countdown

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Duration.Companion.seconds

/**
 * Countdown state for the expiration banner. Thread-safe updates via atomic CAS on StateFlow.
 * Call [start] to show the banner after [delaySeconds] and run the countdown from [countdownSeconds];
 * uiState.isExpired becomes true when finished.
 */
class CheckoutExpirationCountdownState(
    private val delaySeconds: Int,
    private val countdownSeconds: Int,
    isVisible: Boolean = false,
) {

    private val _uiState: MutableStateFlow<CheckoutExpirationCountdownUiState> =
        MutableStateFlow(CheckoutExpirationCountdownUiState(isVisible = isVisible))

    val stateFlow: StateFlow<CheckoutExpirationCountdownUiState> = _uiState.asStateFlow()

    /**
     * Resets to a hidden, unexpired state first, so a repeated call restarts from scratch.
     * Cancelling the caller's coroutine stops the countdown without setting isExpired.
     */
    suspend fun start() {
        _uiState.update {
            CheckoutExpirationCountdownUiState(
                isVisible = false
            )
        }
        delay(delaySeconds.seconds)
        // The full count shows first; the loop then ticks countdownSeconds - 1 down to 0, so 3
        // shows 3, 2, 1, 0. At zero or below the loop is empty.
        _uiState.update {
            it.copy(
                remainingSeconds = countdownSeconds,
                isVisible = true
            )
        }

        (countdownSeconds - 1 downTo 0).forEach { remaining ->
            delay(1.seconds)
            _uiState.update { it.copy(remainingSeconds = remaining) }
        }
        _uiState.update { it.copy(isExpired = true) }
    }
}
