package ui.base

import analytics.AnalyticsTracker
import analytics.AnalyticsTrackerImpl
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import banner.Banner
import com.google.android.material.snackbar.Snackbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller
import com.mastercard.sonic.SonicController
import com.mastercard.sonic.SonicMerchant
import di.Injector
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import messages.UiMessage
import snackbar.SnackbarBuilder
import snackbar.SnackbarMessage

/**
 * Base of the app's Conductor screens. It injects the screen when it first gets a context, before
 * [onCreated]; it is a LifecycleOwner (created with the screen, started while its view is
 * attached) so screens observe LiveData with `this`; its subscriptions end in onDestroy.
 */
abstract class BaseFragment : Controller, LifecycleOwner {

    constructor() : super()

    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var tokenRepository: TokenRepository

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    val disposables = CompositeDisposable()

    /** The screen's name in analytics. */
    open val screenName: String = ""

    private var injected = false
    private var toolbar: Toolbar? = null
    private var tracker: AnalyticsTracker? = null

    init {
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }
        })
    }

    /** Inflates the screen's layout; [onViewCreated] follows once the view is the controller's. */
    protected abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        onCreateView(inflater, container)

    /** Called once, after injection, when the screen first has its activity. */
    open fun onCreated() {}

    open fun onViewCreated(view: View) {}

    /** The toolbar's back arrow; the activity's back by default. */
    open fun onBackPressed() {
        activity?.onBackPressed()
    }

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        if (!injected) {
            injected = true
            Injector.inject(this)
            registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            onCreated()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDetach(view: View) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onDetach(view)
    }

    override fun onDestroy() {
        if (injected) registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        disposables.dispose()
        super.onDestroy()
    }

    fun analytics(): AnalyticsTracker =
        tracker ?: AnalyticsTrackerImpl(activity!!).also { tracker = it }

    /** Plays Mastercard's brand animation after a Mastercard is saved or pays, for the app as merchant. */
    val sonicController by lazy { SonicController() }

    val sonicMerchant: SonicMerchant
        get() = SonicMerchant(getString(R.string.app_name))

    open fun setupToolbar(toolbar: Toolbar, showBack: Boolean = false) {
        this.toolbar = toolbar
        if (showBack) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }
    }

    /** Opened from active sessions, the screen is its activity's own: back closes the activity. */
    fun showToolbar(toolbar: Toolbar, showBack: Boolean, fromActiveSessions: Boolean) {
        setupToolbar(toolbar, showBack)
        if (showBack && fromActiveSessions) toolbar.setNavigationOnClickListener { activity?.finish() }
    }

    /** Checkout's toolbar: its back arrow ([addToolbarArrow]) as [showToolbar]'s. */
    fun setupToolbar(toolbar: Toolbar, addToolbarArrow: Boolean, fromActiveSessionsFragment: Boolean) =
        showToolbar(toolbar, addToolbarArrow, fromActiveSessionsFragment)

    fun toolbarView(): Toolbar? = toolbar

    fun initToolbar(toolbar: Toolbar, enableToggle: Boolean) = setupToolbar(toolbar, enableToggle)

    fun getString(@StringRes resId: Int): String = resources!!.getString(resId)

    fun showToast(@StringRes resId: Int) {
        activity?.let { Toast.makeText(it, resId, Toast.LENGTH_LONG).show() }
    }

    fun showError(@StringRes resId: Int) = showToast(resId)

    fun showToast(text: String) {
        activity?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() }
    }

    fun showError(message: String) = showToast(message)

    fun showErrorString(@StringRes resId: Int) = showError(resId)

    /** An error or alert the checkout and wallet screens hand over: shown as [showError]. */
    fun showErrorDialog(message: UiMessage) = showError(message.text)

    fun showAlert(message: UiMessage) = showError(message.text)

    fun showDialog(message: UiMessage) = showError(message.text)

    fun showMessage(message: String) = showToast(message)

    fun showSnackMessage(message: SnackbarMessage) {
        activity?.let { SnackbarBuilder(it).message(message).show() }
    }

    fun showSuccess(@StringRes resId: Int, vararg formatArgs: Any) =
        showSnackMessage(SnackbarMessage.fromText(resources!!.getString(resId, *formatArgs)))

    /** Leaves this screen: it is popped off its router. */
    fun closeController() {
        router.popController(this)
    }

    fun showGenericError() = showError(R.string.error_generic)

    /** A server call failed, or nothing could open what it gave. */
    fun handleServerError() = showGenericError()

    fun showMessage(@StringRes resId: Int) = showToast(resId)

    /** Tells accessibility services what the screen shows now (an error, the loaded list). */
    fun setState(@StringRes resId: Int) {
        view?.announceForAccessibility(getString(resId))
    }

    /** The screen's data could not be loaded. */
    fun onLoadError() = showGenericError()

    /** No app can open a link. */
    fun onActivityNotFound() = showError(R.string.error_no_app_for_link)

    /** Ends the session: the token is dropped and the screen's stack goes back to its first screen. */
    fun logout() {
        tokenRepository.setToken(null)
        router.popToRoot()
    }

    private var stateRestored = false

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        stateRestored = true
    }

    /** The view was recreated with the state saved from an earlier one (its fields keep their input). */
    fun isStateRestored(): Boolean = stateRestored

    fun hideKeyboard() {
        val view = view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shows each banner over the screen for its time, in its colours; a tap runs its listener. */
    fun showBanners(vararg banners: Banner) {
        val view = view ?: return
        banners.forEach { banner ->
            val snackbar = Snackbar.make(view, banner.message, banner.durationMillis.toInt())
            snackbar.view.setBackgroundResource(banner.background)
            snackbar.setTextColor(ContextCompat.getColor(view.context, banner.textColor))
            banner.showCloseButton?.let { snackbar.setActionTextColor(ContextCompat.getColor(view.context, it)) }
            snackbar.setAction(android.R.string.ok) { banner.listener(snackbar) }
            snackbar.show()
        }
    }

    /** The generic error, as a dialog. */
    fun showErrorDialog() {
        activity?.let {
            dialogs.AlertDialogBuilder(it)
                .setMessage(R.string.error_generic)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
