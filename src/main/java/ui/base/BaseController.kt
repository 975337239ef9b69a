/*
 * Serves as a base screen controller. It sets up analytics and a notification queue when it is
 * created, and it disposes its Rx subscriptions when it is destroyed. onCreate must run before any
 * method that reads analytics or the notification queue. The message and error helpers build a
 * NotificationConfig from a string resource or text and pass it to enqueue, which shows it through
 * the queue. The toolbar and visibility helpers change the bound views directly and also control
 * whether focus and accessibility reach them.
 */
package ui.base

import controller.BusyState
import io.reactivex.disposables.CompositeDisposable
import notification.NotificationConfig
import notification.NotificationQueue
import analytics.AnalyticsTracker
import analytics.AnalyticsTrackerImpl
import androidx.viewbinding.ViewBinding
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import io.parking.core.R

open class BaseController : BusyState() {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analytics: AnalyticsTracker

    /**
     * Subclasses override this to set the screen name that onCreate reports to analytics.
     */
    open val controllerName: String = "base_controller"

    /**
     * Holds the toolbar passed to the most recent bindToolBar call.
     */
    private var toolbar: MaterialToolbar? = null

    /**
     * Disposed in onDestroy. RxJava disposes anything added to a disposed CompositeDisposable
     * right away.
     */
    val disposables = CompositeDisposable()

    /**
     * Hides the soft keyboard for the window that holds this controller's view, with no extra
     * flags.
     */
    fun hideKeyboard() {
        val activity = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Called at the end of bindToolBar. A subclass can override it to keep or rebuild the menu
     * instead of clearing it.
     */
    open fun clearMenu(toolbar: MaterialToolbar) {
        toolbar.menu.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tracker is built first because the next line uses it to record the screen under
        // controllerName.
        analytics = AnalyticsTrackerImpl(activity as Context)
        analytics.trackScreen(activity as Activity, controllerName, null)
        activity?.let {
            notificationQueue = NotificationQueue(it)
        }
    }

    /**
     * Adds every config to the queue, then shows it. Does nothing while there is no activity, and
     * needs onCreate to have created the queue first.
     */
    fun enqueue(vararg configs: NotificationConfig) {
        activity?.let {
            notificationQueue.add(*configs).show()
        }

    }

    /**
     * Uses the error style, just as showError does.
     */
    fun showMessage(@StringRes messageId: Int) {
        enqueue(NotificationConfig.error(resources.getString(messageId)))
    }

    fun showError(errorString: String) {
        enqueue(NotificationConfig.error(errorString))
    }

    fun showError(@StringRes errorId: Int) = showError(resources.getString(errorId))

    /**
     * Formats the resource with the given arguments, for example a "%1$s" pattern with "A1", and
     * uses the plain message style.
     */
    fun showFormattedMessage(@StringRes messageId: Int, vararg formatArgs: Any) {
        enqueue(NotificationConfig.message(resources.getString(messageId, *formatArgs)))
    }

    fun showGenericError() {
        showMessage(R.string.generic_error)
    }

    private lateinit var notificationQueue: NotificationQueue

    /**
     * Subscriptions are disposed after the superclass has finished its own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * Skips clickable and long-clickable views together with their whole subtree. Otherwise it
     * updates the children before their parent, and a focusable view gets AUTO accessibility.
     */
    private fun setFocusableRecursive(view: View, focusable: Boolean) {
        if (!view.isClickable && !view.isLongClickable) {
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setFocusableRecursive(view.getChildAt(i), focusable)
                }
            }
            view.isFocusable = focusable
            view.isFocusableInTouchMode = focusable
            view.importantForAccessibility = if (focusable) {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }

    /**
     * Example: bindToolBar(tb, showBack = true, label = "Pay") sets the title to "Pay", adds a
     * back arrow that calls the activity's onBackPressed, then clears the menu. If hideTitle is
     * true, the current title is left as it is.
     */
    fun bindToolBar(toolbar: MaterialToolbar, showBack: Boolean = false, label: String = "", hideTitle: Boolean = false) {
        this.toolbar = toolbar
        if (!hideTitle) {
            this.toolbar?.setTitle(label)
        }

        if (showBack) {
            val action = resources.getString(R.string.abc_action_bar_up_description)
            val resId = R.drawable.ic_arrow_back_black_24dp
            val navIcon = ContextCompat.getDrawable(activity as Context, resId)
            this.toolbar?.setNavigationIcon(navIcon)
            this.toolbar?.setNavigationContentDescription(action)
            this.toolbar?.setNavigationOnClickListener { activity?.onBackPressed() }
        }

        this.toolbar?.let { clearMenu(it) }
    }

    /**
     * Pan mode moves the window so the focused field stays visible above the keyboard.
     */
    fun adjustSoftInput() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun setRootVisible(binding: ViewBinding, visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.root.visibility = visibility
        binding.root.isFocusable = visible
        binding.root.isFocusableInTouchMode = visible
        binding.root.importantForAccessibility = if (visible) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // When the root is neither clickable nor long-clickable, this pass replaces the root's
        // accessibility value: visible = true ends as AUTO rather than YES.
        setFocusableRecursive(binding.root, visible)
    }
}
