/*
 * Shows a dialog that cannot be dismissed by tapping outside whenever the shared notification
 * stream carries a session-ended message while the lifecycle owner is active; other types are
 * ignored. Pressing OK sets the stream to null, and the null check skips null, so the same message
 * is not shown again.
 */
package io.parking.core.ui.scenes.pager.notifications

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import dialogs.AlertDialogBuilder
import events.NotificationObserverData
import io.parking.core.R
import io.parking.core.data.getDistinct

fun observeNotifications(lifecycleOwner: LifecycleOwner, context: Context) {
    NotificationObserverData.data.getDistinct().observe(lifecycleOwner) { data ->
        if (data?.third != null && NotificationType.isSessionEnded(data.third)) {
            AlertDialogBuilder(context)
                .setTitle(data.first)
                .setMessage(data.second)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    NotificationObserverData.data.value = null
                    dialog.dismiss()
                }.show()
        }
    }
}
