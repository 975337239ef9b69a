package navigation

import android.content.Intent
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.setupprofile.SetUpProfileActivity
import javax.inject.Inject
import login.code.EnterCodeController
import onboarding.GetStartedEmailController
import onboarding.GetStartedPhoneController
import pin.PinEntryController
import pin.PinViewModel

/** Navigation through sign-in: get started, the code, the PIN, then the app's main screen. */
class NavigationEventHandler @Inject constructor(
    private val authClient: AuthClient,
    private val mainNavigationEventHandler: MainNavigationEventHandler
) {

    /**
     * Opens code entry for [value]. A login (the user accepted the terms before) has not asked for
     * the code yet, so it is requested here.
     */
    fun navigateToVerification(
        router: Router,
        value: String,
        iso: String?,
        isLogin: Boolean,
        method: AuthService.Method = AuthService.Method.PHONE
    ) {
        val credential = if (method == AuthService.Method.PHONE && iso != null) "+$value" else value
        if (isLogin) authClient.requestCode(method, credential).observeForever {}
        router.pushController(
            RouterTransaction.with(EnterCodeController.newInstance(value, iso, method))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    fun navigateToEmailLogin(router: Router) {
        router.pushController(RouterTransaction.with(GetStartedEmailController.newInstance(false)))
    }

    /** Back to the phone number or email entry, to change it. */
    fun goToCredentialEntry(router: Router) {
        router.popCurrentController()
    }

    /**
     * Opens the PIN screen for the credential; [isExisting]: the account has a PIN already;
     * [animate]: pushed with a slide (not when the app starts on it).
     */
    fun navigateToPin(
        router: Router,
        method: AuthService.Method,
        credential: String,
        token: String?,
        isExisting: Boolean = false,
        animate: Boolean = true,
        fromAutoLogin: Boolean = false,
        mode: PinViewModel.PinMode
    ) {
        val transaction = RouterTransaction.with(PinEntryController.newInstance(method, credential, token, fromAutoLogin, mode))
        router.pushController(
            if (animate) transaction.pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()) else transaction
        )
    }

    /** The PIN screen as onboarding opens it when it starts on the PIN: as [navigateToPin]. */
    fun showPin(
        router: Router, method: AuthService.Method, credential: String, token: String?, isExisting: Boolean, animate: Boolean,
        fromAutoLogin: Boolean, mode: PinViewModel.PinMode
    ) = navigateToPin(router, method, credential, token, isExisting, animate, fromAutoLogin, mode)

    fun toEmailLogin(router: Router) = router.setRoot(RouterTransaction.with(GetStartedEmailController.newInstance(false)))

    fun toPhoneLogin(router: Router) = router.setRoot(RouterTransaction.with(GetStartedPhoneController.newInstance(false)))

    fun toVoiceLogin(router: Router) = toPhoneLogin(router)

    /** Signed in: the app's main screen, on the main thread. */
    fun toHome(router: Router) {
        router.activity?.let { activity -> activity.runOnUiThread { mainNavigationEventHandler.openMain(activity) } }
    }

    /** A new PIN is set; the user is signed in and sets up the profile (SetUpProfileActivity) before home. */
    fun toPinConfirmed(router: Router) {
        router.activity?.let { activity ->
            activity.runOnUiThread {
                activity.startActivity(Intent(activity, SetUpProfileActivity::class.java))
                activity.finish()
            }
        }
    }

    /** The profile set-up is saved with a verified phone: onboarding goes on, to the app's main screen. */
    @Suppress("UNUSED_PARAMETER")
    fun navigateFromProfile(router: Router, from: Controller, animate: Boolean) = toHome(router)

    /** A card is added during onboarding's set-up: onboarding goes on, to the app's main screen. */
    @Suppress("UNUSED_PARAMETER")
    fun navigateAfterCardAdded(router: Router, from: Controller, animate: Boolean) = toHome(router)

    /** The profile set-up is saved: the app's main screen. */
    fun navigateToHome(router: Router) = toHome(router)

    fun showMain(router: Router) = toHome(router)
}
