/*
 * Stand-in for Mapbox Common (com.mapbox.common, from the Mapbox Maps SDK v11, not served here):
 * the access-token holder, the SDK log and the handle of a subscription.
 */
package com.mapbox.common

import android.util.Log

object MapboxOptions {
    var accessToken: String? = null
}

object CommonSdkLog {
    @JvmStatic fun loge(tag: String?, message: String) { Log.e(tag ?: "Mapbox", message) }
    @JvmStatic fun logd(tag: String?, message: String) { Log.d(tag ?: "Mapbox", message) }
    @JvmStatic fun logw(tag: String?, message: String) { Log.w(tag ?: "Mapbox", message) }
    @JvmStatic fun logi(tag: String?, message: String) { Log.i(tag ?: "Mapbox", message) }
}

/** Ends a subscription. */
fun interface Cancelable {
    fun cancel()
}
