/*
 * Runs the app's FirebaseMessagingService under Robolectric and calls its callbacks directly, as
 * the messaging library would after the system starts the service. One backend on port 8765 starts
 * before the class's first test and stops after its last, and it serves the account and device
 * record that the token test needs. The message test reads the posted notification back through
 * the NotificationManager shadow and fires its tap intent. The token test stores a sign-in token,
 * an ANDROID_ID and an old messaging token before it creates the service.
 */
package io.parking.core.ui.scenes.pager.notifications

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.core.os.bundleOf
import backend.Backend
import com.google.firebase.messaging.RemoteMessage
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.main.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: the app's messaging service, as the system starts it, given a message and a new token. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aMessageShowsItsNotificationWhoseTapOpensTheApp() {
        // create() runs the service's onCreate before any callback, as a system start does.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()

        // A message as the messaging library hands it over: its notification part and its data.
        service.onMessageReceived(RemoteMessage(bundleOf(
            "gcm.n.e" to "1", "gcm.n.title" to "Parking ended",
            "gcm.n.body" to "Your parking in zone 4410 has ended.", "type" to "session_ended"
        )))

        // single() fails unless the message posted exactly one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Parking ended", shadowOf(notification).contentTitle.toString())
        assertEquals("Your parking in zone 4410 has ended.", shadowOf(notification).contentText.toString())
        // Sending the tap intent records the started activity on the application's shadow, where
        // nextStartedActivity reads it.
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewTokenReplacesTheStoredOneAndGoesToTheDeviceRegistration() {
        val prefs = app.getSharedPreferences("parking", Context.MODE_PRIVATE)
        TokenRepository(prefs).setToken(backend.app.openAccount("+12015550881"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-881")
        val settings = UserSettingsProvider(prefs)
        // An old value is stored first, so the assertion below shows that it was replaced.
        settings.firebaseMessagingToken = "token-1"
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()

        service.onNewToken("token-2")

        assertEquals("token-2", settings.firebaseMessagingToken)
        // The local setting is checked at once, but the backend copy is polled for, under the
        // ANDROID_ID set above.
        waitFor("the token at the backend") { backend.devices.tokenOf("device-881") == "token-2" }
    }
}
