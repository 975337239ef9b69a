/*
 * Maps the type string from a push message's data payload to a constant.
 * findByType("session_ended") gives SESSION_ENDED, null gives UNDEFINED because its type is null,
 * and an unknown string gives null.
 */
package io.parking.core.ui.scenes.pager.notifications

enum class NotificationType(val type: String?) {
    SESSION_ENDED("session_ended"),
    GATED_SESSION_STARTED("gated_session_started"),
    SESSION_STARTED("session_started"),
    UNDEFINED(null);

    companion object {
        fun findByType(type: String?): NotificationType? {
            return entries.firstOrNull { it.type == type }
        }

        fun isSessionEnded(type: NotificationType?): Boolean{
            return type != null && type == SESSION_ENDED
        }
    }
}
