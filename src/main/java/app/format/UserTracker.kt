package app.format

import io.parking.core.data.user.User

/**
 * Receives login, profile update and logout events about the user.
 */
interface UserTracker {
    fun onUserLogin(user: User)
    fun onUserUpdated(user: User)
    fun onUserLogout()

    /** Forgets the user, as when sign-in starts again. */
    fun reset()
}
