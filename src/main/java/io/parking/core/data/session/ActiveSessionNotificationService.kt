/*
 * Keeps a foreground notification showing the active parking session that expires first, and
 * refreshes it every second until that session ends. onStartCommand starts observing with a fetch,
 * posts an empty notification under the shared id, and listens for authorization events so that
 * UNAUTHORIZED tears the service down. Each session emission clears the running countdown, then
 * either leaves foreground mode on null or displays the session. Display enters foreground once,
 * tracked by started, and once settings load it runs a one-second interval that re-posts the
 * notification and passes the warning threshold to SessionAlarmManager. When the countdown
 * completes, observe(false) runs again so the next session takes over.
 */
package io.parking.core.data.session

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.veldavik.mobile.R
import dagger.android.AndroidInjection
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.reObserve
import io.parking.core.settings.AppSettingsRepository
import io.parking.core.ui.addTo
import io.parking.core.ui.formatDate
import io.parking.core.ui.formatting.DateTimeFormatter
import io.parking.core.utils.Clock
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ActiveSessionNotificationService: LifecycleService() {
    companion object{
        /**
         * The same id goes to startForeground and to notificationManager.notify, so each tick
         * replaces the foreground notification instead of adding a second one.
         */
        const val PERSISTENT_NOTIFICATION_ID: Int = 28202
    }
    @Inject lateinit var schedulers: SchedulerPool
    @Inject lateinit var sessionRepository: SessionRepository
    @Inject lateinit var appSettingsRepository: AppSettingsRepository
    @Inject lateinit var authorizationEventProvider: AuthorizationEventProvider

    /**
     * Replaced on every onStartCommand and disposed in onDestroy.
     */
    private var authEventDisposable: Disposable? = null
    /**
     * Stops startForeground from being called again on every emission for a session; stop() resets
     * it so the next session enters foreground mode again.
     */
    private var started: Boolean = false
    /**
     * Holds the countdown subscriptions; it is cleared rather than disposed, so it stays usable
     * for the next session.
     */
    private val timerDisposable = CompositeDisposable()
    private lateinit var notificationManager: NotificationManager
    private lateinit var activeSessionObserver: Observer<Session?>
    /**
     * Set in onCreate: the created persistent channel id from Android O on, where channels exist,
     * otherwise a blank id.
     */
    private lateinit var persistentChannelId: String

    /**
     * Binds this service as context and MainActivity as the tap target; sticky becomes setOngoing
     * on the notification.
     */
    private fun buildActiveSessionNotification(channelId: String,
                                               title: String,
                                               text: String,
                                               header: String,
                                               sticky: Boolean = false) =
            SessionNotificationBuilder.build(this,
                     channelId,
                                             io.parking.core.ui.activities.main.MainActivity::class.java,
                                             title,
                                             text,
                                             header,
                                             sticky)

    /**
     * Built once in onCreate and passed to every observe call.
     */
    private fun getActiveSessionObserver(): Observer<Session?> {
        return Observer {
            // Clearing first means a timer started for an earlier session never keeps posting
            // after the session changes or disappears.
            timerDisposable.clear()
            // Null means no session to show: foreground mode ends and the notification is removed,
            // but the service itself keeps running.
            if (it == null) stop()
            else {
                Timber.d("${ActiveSessionNotificationService::class.java.name} Got a result: $it")
                displayNotificationForSession(it)
            }
        }
    }

    /**
     * The first session after a start or a stop puts the service into the foreground with a
     * non-ongoing notification; later calls only restart the countdown.
     */
    private fun displayNotificationForSession(session: Session) {
        if (!started) {
            Timber.d("${ActiveSessionNotificationService::class.java.name} Starting foreground service")

            // The title is formatDate's text for the end time relative to Clock.now(), a space,
            // then the formatted end time.
            val timeRemaining =
                    "${formatDate(Clock.now(), this, session.endTime)} ${DateTimeFormatter.format(session.endTime, this)}"
            val sessionNumber = resources.getString(R.string.session_notification_parked_in, session.zone.number)
            val typeString = resources.getString(R.string.session_notification_subtext_active).toUpperCase(Locale.getDefault())
            // Uses the same id as the empty notification posted in onStartCommand, so that one is
            // replaced rather than joined.
            startForeground(PERSISTENT_NOTIFICATION_ID,
                            buildActiveSessionNotification(persistentChannelId,
                                                           timeRemaining,
                                                           sessionNumber,
                                                           typeString))
            started = true
        }
        // The countdown waits until the settings carry data, so no per-second updates happen
        // before settings have loaded.
        appSettingsRepository.observeSettings().reObserve(this, Observer {
            if (it?.data != null) {
                val appSettings = it.data
                // Ticks at once and then every second. The countdown completes at the first tick
                // where timeRemaining() is no longer positive, so updates stop once the session ends.
                timerDisposable.addTo(
                        Observable.interval(0, 1, TimeUnit.SECONDS)
                                .map { session.timeRemaining() }
                                .takeWhile { it > 0 }
                                .subscribeOn(schedulers.computation)
                                .doOnSubscribe{ Timber.d("${javaClass.name} Starting notification countdown")}
                                .doOnDispose { Timber.d("${javaClass.name} Disposing of current timer") }
                                .observeOn(schedulers.mainThread)
                                .subscribe({
                                               // Each tick recomputes the text and posts it as
                                               // ongoing, unlike the first foreground notification.
                                               updatePersistentNotification(session)
                                               // Each tick pushes the current warning threshold so
                                               // that alarms scheduled later use it; the !! rests
                                               // on the data check above.
                                               SessionAlarmManager.setThreshold(appSettings!!.warningThreshold)
                                           }, {
                                               // Errors are only logged: the countdown ends and no
                                               // re-observe follows, so the notification stays as
                                               // last posted.
                                               Timber.d("${javaClass.name} Error: $it")

                                               it.printStackTrace()
                                           }, {
                                               Timber.d("${javaClass.name} Session isExpired. Notifying user and " +
                                                        "re-observing...")
                                               // Reached when timeRemaining() is no longer
                                               // positive; observing again without a fetch lets the
                                               // observer show the next expiring session or stop.
                                               observe(false)
                                           })
                )
            }
        })
    }

    /**
     * Clearing the timer here keeps later ticks from posting the notification again after
     * stopForeground(true) removed it.
     */
    private fun stop() {
        Timber.d("${ActiveSessionNotificationService::class.java.name} Stopping foreground service")
        started = false
        timerDisposable.clear()
        stopForeground(true)
    }

    /**
     * Uses the same text as the first foreground notification, recomputed each tick so the
     * relative date part follows Clock.now().
     */
    private fun updatePersistentNotification(session: Session) {
        val timeRemaining =
                "${formatDate(Clock.now(), this, session.endTime)} ${DateTimeFormatter.format(session.endTime, this)}"
        val sessionNumber = resources.getString(R.string.session_notification_parked_in, session.zone.number)
        val typeString =
                resources.getString(R.string.session_notification_subtext_active).toUpperCase(Locale.getDefault())
        notificationManager.notify(PERSISTENT_NOTIFICATION_ID,
                                   buildActiveSessionNotification(persistentChannelId,
                                                                  timeRemaining,
                                                                  sessionNumber,
                                                                  typeString,
                                                                  true))
    }

    /**
     * shouldFetch is handed to the repository: true from onStartCommand, false after a countdown
     * completes.
     */
    fun observe(shouldFetch: Boolean) {
        Timber.d("${ActiveSessionNotificationService::class.java.name} Observing active sessions")
        sessionRepository.getSessionExpiringFirst(shouldFetch).reObserve(this@ActiveSessionNotificationService,
                                                                         activeSessionObserver)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("${ActiveSessionNotificationService::class.java.name} Service created")
        // Injection must come before anything reads the injected fields; onCreate runs before
        // onStartCommand, which calls observe.
        AndroidInjection.inject(this)

        notificationManager  = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        activeSessionObserver = getActiveSessionObserver()

        // Notification channels exist only from Android O; the warning channel is made here too,
        // alongside the persistent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            persistentChannelId = SessionNotificationBuilder.createChannel(this,
                                                     SessionNotificationBuilder.SESSION_PERSISTENCE_TYPE,
                                                     "Active session progress")
            // The returned id is ignored here; SessionAlarmManager creates this channel again and
            // uses the id itself.
            SessionNotificationBuilder.createChannel(this,
                                                     SessionNotificationBuilder.SESSION_WARNING_TYPE,
                                                     "Active session warnings")
        }
        else persistentChannelId = ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both the auth subscription and any running countdown end with the service.
        authEventDisposable?.dispose()
        timerDisposable.clear()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This can run more than once; each call observes again with a fetch and posts the empty
        // notification again.
        Timber.d("${ActiveSessionNotificationService::class.java.name} Service started")
        observe(true)

        // Empty title, text and header put the service in the foreground at once, before any
        // session has arrived.
        startForeground(PERSISTENT_NOTIFICATION_ID,
                        buildActiveSessionNotification(persistentChannelId, "", "", ""))

        // Disposing the previous subscription keeps repeated start commands from stacking auth
        // listeners.
        authEventDisposable?.dispose()
        authEventDisposable = authorizationEventProvider.toFlowable().subscribe {
            // Only UNAUTHORIZED acts: the notification is removed and the service stops itself;
            // other events are ignored.
            if (it == AuthorizationEventProvider.Event.UNAUTHORIZED) {
                stopForeground(true)
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Only foreground mode and the timer end here; stopSelf is not called.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Timber.d("${ActiveSessionNotificationService::class.java.name} Task removed. Stopping...")
        stop()
    }
}
