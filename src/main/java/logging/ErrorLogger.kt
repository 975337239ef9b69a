package logging

/** Logs errors that the app recovers from. */
object ErrorLogger {
    fun log(e: Throwable) = Logger.logException(e, e.message ?: "error")

    fun log(message: String) = Logger.error(message)
}
