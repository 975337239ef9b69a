package logging

import com.mapbox.common.CommonSdkLog

/**
 * Passes tag first and message second, the reverse of this function's parameter order.
 */
fun logError(message: String, tag: String? = null) {
    CommonSdkLog.loge(tag, message)
}

/**
 * Logs a debug message
 * @param message text to log
 */
@Suppress("unused")
fun logDebug(message: String, tag: String? = null) {
    CommonSdkLog.logd(tag, message)
}

/**
 * Logs a warning message
 * @param message text to log
 */
@Suppress("unused")
fun logWarning(message: String, tag: String? = null) {
    CommonSdkLog.logw(tag, message)
}

/**
 * Logs an info message
 * @param message text to log
 */
fun logInfo(message: String, tag: String? = null) {
    CommonSdkLog.logi(tag, message)
}
