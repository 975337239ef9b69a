package notification

/** One in-app notification: its text and whether it is shown as an error or a plain message. */
data class NotificationConfig(val text: String, val type: Type) {

    enum class Type { ERROR, MESSAGE }

    companion object {
        fun error(text: String) = NotificationConfig(text, Type.ERROR)

        fun message(text: String) = NotificationConfig(text, Type.MESSAGE)
    }
}
