/*
 * Helpers that change how a View is presented to accessibility services: posting an announcement,
 * setting the content description after a 700 ms wait, replacing the node's label or role through
 * an AccessibilityDelegateCompat, and making the view focusable. The label and role helpers each
 * install a new delegate on the view, and ViewCompat.setAccessibilityDelegate replaces any earlier
 * one, so whichever of them runs last is the one that applies.
 */
package app.format

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A single top-level slot shared by every view: the suspend announceWithDebounce cancels whatever
 * job is stored here before it launches its own.
 */
private var debounceJob: Job? = null

/** Reads out the view's description once it is laid out. */
fun announceWithDebounce(view: View) { view.post { view.announceForAccessibility(view.contentDescription) } }

suspend fun View.announceWithDebounce(announcement: () -> String) {
    // coroutineScope returns only after the launched child finishes, so the caller stays suspended
    // for the whole 700 ms before the description changes.
    coroutineScope {
        // Cancel previous job if it exists
        debounceJob?.cancel()
        debounceJob = null

        debounceJob = launch {
            // If the job is cancelled during this wait, the description is never set.
            delay(700)
            contentDescription = announcement.invoke()
        }
    }
}

fun View.setAccessibilityLabel(label: String) {
    ViewCompat.setAccessibilityDelegate(
        this,
        object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View, info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.contentDescription = label
            }
        }
    )
}

fun View.setAccessibilityRole(role: String = "button") {
    ViewCompat.setAccessibilityDelegate(
        this,
        object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View, info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The same string goes into both the role description and the class name, so the
                // default sets both to "button".
                info.roleDescription = role
                info.className = role
            }
        }
    )
}

/** Lets accessibility services focus the view and read it as one item. */
fun View.setAccessibilityFocusable() {
    isFocusable = true
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}
