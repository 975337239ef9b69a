/*
 * Observes one session resource. Once both its total and its wallet balance are present, it
 * formats them in the session's currency and shows them in the fragment's message. Until then,
 * such as while loading or when there is no wallet, each emission is ignored.
 */
package activesession

import android.content.Context
import androidx.lifecycle.LiveData
import app.format.formatPrice
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.session.Session

class SessionSummaryObserver(
        private val liveData: LiveData<Resource<Session>>,
        private val fragment: ActiveSessionFragment
) : (Resource<Session>) -> Unit {
    override fun invoke(resource: Resource<Session>) {
        val amount = resource.data?.total?.let { formatPrice(it, resource.data!!.currency, fragment.activity as Context) }
        val remaining = resource.data?.wallet?.balance?.let { formatPrice(it, resource.data!!.currency, fragment.activity as Context) }
        if (amount != null && remaining != null) {
            // Removes every observer the fragment registered on this LiveData before the message
            // is shown, so it appears at most once per registration.
            liveData.removeObservers(fragment)
            fragment.showFormattedMessage(R.string.saved_upcoming_session_message, amount, remaining)
        }
    }
}
