/*
 * Hands out a value once: contentOrNull returns it on the first read and null after that, while
 * peekContent returns it without consuming it.
 */
package app.format

/**
 * Wraps content that is handed out only once; later reads return null.
 */
open class Event<out T>(private val content: T? = null) {
    private var consumed = false

    val contentOrNull: T?
        get() {
            return if (consumed) {
                null
            } else {
                consumed = true
                content
            }
        }

    fun peekContent(): T? = content

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Event<*> -> {
                // If the other event holds null the result is false; otherwise only the contents
                // are compared and the consumed flag plays no part.
                val o = other.peekContent() ?: return false
                o == peekContent()
            }
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        var result = content?.hashCode() ?: 0
        return result
    }
}
