/*
 * Checks the parking session reminders under Robolectric against a Backend that the companion
 * starts once for the whole class. The first three tests park a session there and load it through
 * the app's own client and SessionRepository. They hand a reminder built from it to
 * SessionNotificationManager, then read the results from the shadow AlarmManager and
 * NotificationManager, firing alarms and idling the main looper so the resulting notifications are
 * posted. The last three tests drive OnBoardingActivity and PagerActivity, which schedule or
 * cancel the alarms themselves. The token and the saved reminders live in the "parking" shared
 * preferences.
 */
package app.format

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import backend.Backend
import component.SessionsBindings
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.utils.SessionPreferences
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import wa.HttpClientModule
import wa.NetworkModule
import com.google.gson.Gson
import testing.call
import testing.signIn

/**
 * Session reminders: for the signed-in user's session from the backend stand-in, the ongoing
 * notification, the warning alarm before the end and the expiry alarm at the end, and what each
 * alarm posts.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRemindersTest {
    /**
     * One Backend serves every test in the class, so its state is shared across them. Each test
     * opens its own account with a distinct phone number.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = Backend.start(8765)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }

    /**
     * These are getters rather than fields, so each access goes to the application Robolectric
     * holds for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val preferences get() = context.getSharedPreferences("parking", Context.MODE_PRIVATE)
    /**
     * The shadows expose what was scheduled and posted, and they let a test fire an alarm by hand.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Runs before each test. Posting needs the notification permission, and the warning is only
     * expected on the schedule while exact alarms are allowed. The second test turns exact alarms
     * off and back on itself.
     */
    @Before
    fun allowNotificationsAndExactAlarms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Signs in, parks in zone 101 (started 30 minutes ago, 90 bought) and loads the session expiring first. */
    private fun parkedSession(phone: String): Session {
        // The returned token is what park needs, and the client adds it to each request through a
        // TokenRepository that reads the same preferences.
        val token = backend.app.openAccount(phone)
        val tokens = TokenRepository(preferences)
        tokens.setToken(token)
        // Starting 30 minutes back with 90 bought, the session ends about an hour from now, well
        // after the 15-minute warning point.
        backend.sessions.park(token, "101", "app", "REM1", null, -30, 90)
        val network = NetworkModule()
        val http = HttpClientModule()
        // The client and Retrofit come from the app's own modules, so requests carry the same
        // headers and authorization as in the app.
        val client = http.authHeadersClient(
            context, network.cache(RuntimeEnvironment.getApplication()), http.globalHeaderInterceptor(context),
            http.addAuthorizationHeaderInterceptor(tokens), http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(
            context, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(), network.rxJava2CallAdapterFactory(), client
        )
        // A trampoline io scheduler runs the repository's work on the calling thread rather than
        // on a pool.
        val repository = SessionRepository(SessionsBindings.sessionService(retrofit), SchedulerPool(io = Schedulers.trampoline()))
        val session = repository.getSessionExpiringFirst(true, 1440L)
        // The empty observer makes the LiveData active, and idling the main looper lets its value
        // arrive before value is read; the double bang fails the test if none came.
        session.observeForever { }
        shadowOf(Looper.getMainLooper()).idle()
        return session.value!!
    }

    /** The session's reminders with a 15-minute warning, as the active-sessions tab makes them. */
    private fun reminderFor(session: Session): SessionNotification {
        val end = session.endTime!!
        // The warning time goes in as epoch milliseconds: the end less 15 minutes, in seconds,
        // times 1000. For example, an end at 1,000,000 s gives 999,100,000 ms. The 15 that follows
        // is the lead in minutes.
        return SessionNotification(session.id, end, session.zone.timeZone!!, 1000 * end.minusMinutes(15).toEpochSecond(), 15, session.zone.number)
    }

    private fun posted(): List<Notification> = notifications.allNotifications

    /**
     * Title, text and sub-text sit in the extras as CharSequence; toString makes them comparable
     * to plain strings, and a missing key reads as "null".
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun aSessionGetsItsOngoingNotificationAWarningBeforeItsEndAndAnExpiryNotice() {
        val session = parkedSession("+15550300")
        val reminder = reminderFor(session)
        // The end is kept in epoch milliseconds, the unit the shadow's triggerAtMs uses.
        val endMillis = session.endTime!!.toEpochSecond() * 1000

        SessionNotificationManager.showOngoingNotification(context, reminder)
        SessionNotificationManager.scheduleWarning(context, reminder)
        SessionNotificationManager.scheduleExpiry(context, reminder)

        // Until an alarm fires, only the ongoing notification may be posted; single fails if the
        // scheduling calls posted anything else.
        val ongoing = posted().single()
        assertEquals("Parked in zone 101", ongoing.text(Notification.EXTRA_TITLE))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Sorting makes the check independent of scheduling order: the warning 900,000 ms before
        // the end, then the expiry at the end.
        assertEquals(listOf(endMillis - 15 * 60 * 1000, endMillis), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())

        // The earlier of the two alarms is the warning.
        val warning = alarms.scheduledAlarms.minByOrNull { it.triggerAtMs }!!
        alarms.fireAlarm(warning)
        // Idling runs what the fired alarm starts on the main looper, so its notification is
        // posted before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The warning is picked out by its sub-text, because the ongoing notification is still
        // posted at this point.
        val warned = posted().single { it.text(Notification.EXTRA_SUB_TEXT) == "Ending soon" }
        assertTrue(warned.text(Notification.EXTRA_TITLE).startsWith("Your parking ends "))
        assertEquals("Parked in zone 101", warned.text(Notification.EXTRA_TEXT))

        // After the warning has fired, the expiry must be the only alarm left, or single fails.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        // The ongoing notification goes and the expiry notice takes the warning's place.
        val left = posted().single()
        assertEquals("Session ended", left.text(Notification.EXTRA_SUB_TEXT))
        assertTrue(left.text(Notification.EXTRA_TITLE).startsWith("Your parking ended "))
    }

    @Test
    fun withoutExactAlarmsOnlyTheExpiryIsScheduledAndACancelledWarningIsGone() {
        val reminder = reminderFor(parkedSession("+15550301"))
        // Exact alarms are refused only after the session has loaded, so the two schedule calls
        // meet the refusal. The warning is then not scheduled at all, while the expiry still is,
        // leaving just the end time.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        SessionNotificationManager.scheduleWarning(context, reminder)
        SessionNotificationManager.scheduleExpiry(context, reminder)
        assertEquals(listOf(reminder.sessionEndTime.toEpochSecond() * 1000), alarms.scheduledAlarms.map { it.triggerAtMs })

        // With exact alarms allowed again, the same reminder's warning joins the expiry, making
        // two alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SessionNotificationManager.scheduleWarning(context, reminder)
        assertEquals(2, alarms.scheduledAlarms.size)
        // Cancelling with the same reminder has to match both alarms scheduled from it, leaving
        // the schedule empty.
        SessionNotificationManager.cancelWarning(context, reminder)
        SessionNotificationManager.cancelExpiry(context, reminder)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun signingInAgainCancelsThePendingWarnings() {
        val reminder = reminderFor(parkedSession("+15550302"))
        SessionNotificationManager.scheduleWarning(context, reminder)
        // The reminder is saved where the app keeps its scheduled notifications, and the cleared
        // token makes onboarding start as for a signed-out user.
        SessionPreferences(preferences).scheduledNotifications = listOf(reminder)
        TokenRepository(preferences).setToken(null)

        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java).setup()
        // Only the warning was scheduled, so an empty schedule right after setup means onboarding
        // cancelled it.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        onboarding.pause().stop().destroy()
    }

    /** Where the stand-in has the session's end, in epoch milliseconds. */
    private fun endMillis(token: String, id: Long) =
        Gson().fromJson(call(token, "GET", "sessions/$id").second, Session::class.java).endTime!!.toEpochSecond() * 1000

    /** The sessions tab sets an hour-long session's warning at its end less the template's lead (10 minutes); it shows when it fires. */
    @Test
    fun theTabWarnsOfAnHourLongSessionTheTemplatesLeadBeforeItsEnd() {
        val token = signIn(backend, "+15550303")
        // park returns the session id. The end is read back from the backend so the expected time
        // is exact, then the 10-minute lead is taken off; for example, an end at 3,600,000 ms
        // gives 3,000,000 ms.
        val warning = endMillis(token, backend.sessions.park(token, "101", "app", "REM2", null, 0, 60)) - 10 * 60_000
        val tab = Robolectric.buildActivity(PagerActivity::class.java).setup()
        // The tab loads sessions asynchronously, so waitFor keeps checking until an alarm at
        // exactly that time appears.
        waitFor("the warning alarm") { alarms.scheduledAlarms.any { it.triggerAtMs == warning } }

        // Selecting by trigger time avoids firing any other alarm the tab scheduled.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtMs == warning })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posted().any { it.text(Notification.EXTRA_SUB_TEXT) == "Ending soon" })
        tab.pause().stop().destroy()
    }

    /**
     * Beside an hour-long session, one of a day or more keeps its warning (an hour before its end)
     * when the tab reloads; once it has ended, its warning goes at the next reload.
     */
    @Test
    fun aDayLongSessionKeepsItsWarningWhenTheTabReloadsUntilItEnds() {
        val token = signIn(backend, "+15550304")
        backend.sessions.park(token, "101", "app", "REM3", null, 0, 60)
        // This session runs 25 × 60 = 1500 minutes, beside the 60-minute one parked just before
        // it.
        val long = backend.sessions.park(token, "101", "app", "REM4", null, 0, 25 * 60)
        // The lead here is 60 minutes (3,600,000 ms), not the 10 used for the hour-long session.
        val warning = endMillis(token, long) - 60 * 60_000
        val tab = Robolectric.buildActivity(PagerActivity::class.java).setup()
        waitFor("the day-long session's warning") { alarms.scheduledAlarms.any { it.triggerAtMs == warning } }

        // Another such session, parked from another device, shows that the reload is done.
        val other = endMillis(token, backend.sessions.park(token, "101", "app", "REM5", null, 0, 26 * 60)) - 60 * 60_000
        // Pausing and resuming the tab makes it load its sessions again.
        tab.pause().resume()
        waitFor("the other session's warning") { alarms.scheduledAlarms.any { it.triggerAtMs == other } }
        // This is checked only after the new session's warning appears, so the reload has finished
        // and the first warning has survived it.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == warning })

        // Stopping the session on the backend ends it; the next reload must drop its warning and
        // keep the other day-long session's warning.
        call(token, "POST", "sessions/$long/stop")
        tab.pause().resume()
        waitFor("the ended session's warning gone") { alarms.scheduledAlarms.none { it.triggerAtMs == warning } }
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == other })
        tab.pause().stop().destroy()
    }
}
