package ui.base

/** Something that happened to a screen's state, with its value; a reducer works out the next state from it. */
abstract class Action<out T>(val value: T)
