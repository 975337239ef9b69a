/*
 * Callers queue configs with add, which returns the queue so calls can chain, then call show. Each
 * dismissal clears the showing flag and calls show again, so the queue drains itself one snackbar
 * at a time.
 */
package notification

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * In-app notifications of one activity, shown one after another at the bottom of its content;
 * errors on a red background.
 */
class NotificationQueue(private val activity: Activity) {

    private val pending = ArrayDeque<NotificationConfig>()
    private var showing = false

    fun add(vararg configs: NotificationConfig): NotificationQueue {
        pending.addAll(configs)
        return this
    }

    fun show() {
        // While a snackbar is on screen this does nothing; configs added meanwhile are shown when
        // it is dismissed.
        if (showing) return
        // An empty queue returns here, leaving showing false.
        val config = pending.removeFirstOrNull() ?: return
        showing = true
        val snackbar = Snackbar.make(activity.findViewById<View>(android.R.id.content)!!, config.text, Snackbar.LENGTH_LONG)
        if (config.type == NotificationConfig.Type.ERROR) {
            snackbar.view.setBackgroundColor(Color.rgb(0xB0, 0x00, 0x20))
        }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                showing = false
                show()
            }
        })
        snackbar.show()
    }
}
