package events

import androidx.lifecycle.MutableLiveData
import io.parking.core.ui.scenes.pager.notifications.NotificationType

/** The last push notification received (title, body, type), for screens that react to it in-app. */
object NotificationObserverData {
    val data = MutableLiveData<Triple<String, String, NotificationType?>?>()
}
