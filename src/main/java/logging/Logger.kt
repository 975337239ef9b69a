/*
 * Every call is forwarded to Timber, so nothing is logged until plant adds a tree; the tagged
 * calls set a Timber tag that applies only to the next log call.
 */
package logging

import timber.log.Timber

/**
 * The app's one logger: Timber underneath, with the tree that start-up plants.
 */
object Logger {
    fun plant(tree: Timber.Tree) = Timber.plant(tree)

    fun d(message: String) = Timber.d(message)

    fun i(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun error(message: String) = Timber.e(message)

    fun error(e: Throwable, tag: String, message: String) = Timber.tag(tag).e(e, message)

    fun log(tag: String, message: String) = Timber.tag(tag).d(message)

    fun logException(e: Throwable, message: String) = Timber.e(e, message)

    fun logException(e: Throwable) = Timber.e(e)

    /**
     * The message is built with String.format before logging, so format needs a placeholder for
     * each arg; too few args throw instead of logging.
     */
    fun logError(e: Throwable, tag: String, format: String, vararg args: Any?) = error(e, tag, format.format(*args))
}

fun logMessage(message: String) = Logger.d(message)
