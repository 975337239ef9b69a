package extensions

import android.app.Activity
import android.widget.VideoView
import androidx.core.view.isVisible
import com.visa.SensoryBrandingView
import io.parking.core.data.payments.cards.Card

/** Plays the card brand's sensory branding for the saved [card], then [onDone]. */
@Suppress("UNUSED_PARAMETER")
fun SensoryBrandingView.playSensoryBranding(activity: Activity?, card: Card?, onDone: () -> Unit) {
    isVisible = true
    play { onDone() }
}

/** Plays the Discover / Diners branding video, then [onDone]; the app ships no video, so it goes on at once. */
@Suppress("UNUSED_PARAMETER")
fun VideoView.playDiscoverBranding(activity: Activity?, onDone: () -> Unit) {
    onDone()
}
