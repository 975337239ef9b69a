package app.notification

/**
 * A notification over a screen: a message, or a layout ([style]) such as a hint; [tag] names it so
 * it can be taken away again.
 */
data class ShowLoadingState(val style: Int? = null, val tag: String? = null, val message: String? = null) {
    companion object {
        fun fromMessage(message: String) = ShowLoadingState(message = message)
    }
}
