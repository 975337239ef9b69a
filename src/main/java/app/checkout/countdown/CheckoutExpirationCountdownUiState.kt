/*
 * Holds one countdown snapshot and formats its remaining seconds as minutes and seconds.
 */
package app.checkout.countdown

data class CheckoutExpirationCountdownUiState(
    val remainingSeconds: Int = 0,
    val isVisible: Boolean = false,
    val isExpired: Boolean = false,
) {
    val minutes: Int get() = remainingSeconds / 60
    val seconds: Int get() = remainingSeconds % 60

    /**
     * Seconds are padded to two digits, so 65 gives "1:05".
     */
    fun formatTime(): String = "%d:%02d".format(minutes, seconds)
}
