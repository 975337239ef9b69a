package ui.base

/** Something that happened to a screen's state, with what it carries; a reducer works out the next state from it. */
abstract class Action<out T>(val value: T?) {
    /** The same value, under the name that session detail's reducer reads. */
    val payload: T? get() = value
}
