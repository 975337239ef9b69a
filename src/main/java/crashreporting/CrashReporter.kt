package crashreporting

import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject

/** Reports a handled problem to the crash log, with the keys that place it. */
class CrashReporter @Inject constructor() {
    fun logException(e: Throwable, vararg keys: Pair<String, String>) {
        FirebaseCrashlytics.getInstance().log("${e.message} " + keys.joinToString { "${it.first}=${it.second}" })
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
