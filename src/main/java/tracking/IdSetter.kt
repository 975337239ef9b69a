package tracking

import android.app.Application
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject

/** Gives analytics the ids that tie its events to this install. */
class IdSetter @Inject constructor(private val application: Application) {
    fun setIds() {
        FirebaseAnalytics.getInstance(application).setUserProperty(
            "device_id", Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        )
    }
}
