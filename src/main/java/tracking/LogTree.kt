package tracking

import javax.inject.Inject
import timber.log.Timber

/** The log tree that start-up plants: every message to the platform log. */
class LogTree @Inject constructor() : Timber.DebugTree()
