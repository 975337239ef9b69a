package ui.base

/** What a screen's reducer is asked to do, with what it carries. */
open class Action<out T>(val payload: T?)
