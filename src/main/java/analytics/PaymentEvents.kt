package analytics

import androidx.core.os.bundleOf
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.Transaction

/** An event about a server answer: its message and error code. */
fun AnalyticsTracker.logResourceEvent(name: String, resource: Resource<*>) =
    logEvent(name, bundleOf("message" to resource.message, "code" to resource.error?.code))

/** A payment of a session: the transaction's quote and amount. */
fun AnalyticsTracker.logTransaction(session: Session, transaction: Transaction) =
    logEvent("purchase", bundleOf("session_id" to session.id, "quote_id" to transaction.quoteId, "value" to transaction.amount))
