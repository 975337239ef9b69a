/*
 * Passes a user's login, profile updates and logout to an IntercomHelper built from the
 * application. Login and update send the same fields, so either call registers the user again.
 * reset only logs out.
 */
package app.format

import android.app.Application
import app.intercom.IntercomHelper
import io.parking.core.data.user.User

class AnalyticsUserTracker(private val app: Application) : UserTracker {

    private val analytics = IntercomHelper(app)

    override fun onUserLogin(user: User) {
        // Users without an id are skipped and nothing is sent.
        user.id?.let {
            val userId = it.toString()
            // Missing names become empty strings and trim removes the joining space, so a user
            // with no names ends up as an empty string, which is sent as null.
            val userName = "${user.firstName ?: ""} ${user.lastName ?: ""}".trim()
            val email = user.email
            val phoneNumber = user.phone

            analytics.registerUser(
                userId,
                userName.ifEmpty { null },
                email,
                phoneNumber
            )
        }
    }

    override fun onUserUpdated(user: User) {
        user.id?.let {
            val userId = it.toString()
            val userName = "${user.firstName ?: ""} ${user.lastName ?: ""}".trim()
            val email = user.email
            val phoneNumber = user.phone

            analytics.registerUser(
                userId,
                userName.ifEmpty { null },
                email,
                phoneNumber
            )
        }
    }

    override fun onUserLogout() {
        analytics.logout()
    }

    override fun reset() = onUserLogout()

}
