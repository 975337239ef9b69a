package messages

/** A message shown to the user over the screen: an error, or news such as a success. */
data class UiMessage(val text: String, val isError: Boolean) {
    companion object {
        fun error(text: String) = UiMessage(text, true)
        fun success(text: String) = UiMessage(text, false)
        fun of(text: String) = UiMessage(text, false)
        fun create(text: String) = error(text)
        fun newInstance(text: String) = error(text)
    }

    object Factory {
        fun create(text: String) = error(text)
    }
}
