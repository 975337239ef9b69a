package app.search.logging

/** Logs a search warning; the message is built only when it is logged. */
inline fun logWarning(message: () -> String) {
    logging.logWarning(message(), "SearchSdk")
}
