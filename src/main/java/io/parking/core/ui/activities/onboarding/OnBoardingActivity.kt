/*
 * Reads launch extras, attaches a Conductor router and lets the view model's authenticated stream
 * decide the root. When authenticated, it goes to main, unless the onboarding flow is on and the
 * user's settings show onboarding not completed; in that case onboarding restarts along with the
 * auth screen. When not authenticated and no root is set yet, it cancels scheduled session
 * warnings and sets an auth root. With the terms flow on, that root is the terms controller;
 * otherwise it is an email or phone get-started controller chosen by login type. With skipToPin
 * set, the PIN screen is pushed over that root using the extras' auth method, login id and token.
 */
package io.parking.core.ui.activities.onboarding

import android.os.Bundle
import android.view.MenuItem
import app.binding.RouterFrameAltBinding
import app.format.SessionNotificationManager
import app.format.UserTracker
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import io.parking.core.config.AppPreferences
import io.parking.core.config.LoginType
import io.parking.core.data.auth.AuthService
import io.parking.core.data.reObserve
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.utils.SessionPreferences
import onboarding.GetStartedEmailController
import onboarding.GetStartedPhoneController
import pin.PinViewModel
import terms.TermsAndConditionsController
import javax.inject.Inject
import navigation.NavigationEventHandler
import ui.base.BaseActivity
import welcome.OnBoardingViewModel

class OnBoardingActivity : BaseActivity() {

    @Inject
    lateinit var userSettings: UserSettingsProvider
    @Inject
    lateinit var preferences: AppPreferences
    private lateinit var activityOnboardingBinding: RouterFrameAltBinding

    private var facebookAvailable: Boolean = false
    private var skipToPin = false

    lateinit var router: Router
    @Inject
    lateinit var onBoardingViewModel: OnBoardingViewModel
    @Inject
    lateinit var intercomHelper: UserTracker
    @Inject
    lateinit var navigationHandler: NavigationEventHandler

    private var screenName = "onboarding"

    private var authMethod: String? = ""
    private var loginId: String? = ""
    private var token: String? = ""

    override fun getScreenName(): String {
        return screenName
    }

    override fun onBackPressed() {
        if (router.handleBack().not()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.run {
            // The boolean extras default to false. getStringExtra returns null for a missing key,
            // so the empty-string initial values are replaced by null when an extra is absent.
            facebookAvailable = getBooleanExtra("fbAvailable", false)
            skipToPin = getBooleanExtra("skipToPin", false)
            authMethod = getStringExtra("authMethod")
            loginId = getStringExtra("loginId")
            token = getStringExtra("token")
        }

        activityOnboardingBinding = RouterFrameAltBinding.inflate(layoutInflater)
        setContentView(activityOnboardingBinding.root)

        router = Conductor.attachRouter(this, activityOnboardingBinding.root, savedInstanceState)

        onBoardingViewModel.authenticated().reObserve(this) { authenticated: Boolean ->
            handleAuthState(authenticated)
        }
    }

    private fun handleAuthState(authenticated: Boolean) {
        when {
            authenticated -> observeOnboardingCompletion()
            // When the user is not authenticated but a root already exists, for example after
            // restoration, nothing changes and the current stack is kept.
            router.hasRootController().not() -> {
                showPendingNotifications()
                proceedToAuth()
            }
        }
    }

    /**
     * Cancels the warning for every notification listed in the session preferences' scheduled set.
     */
    private fun showPendingNotifications() {
        SessionPreferences(storage()).scheduledNotifications.forEach { notification ->
            SessionNotificationManager.cancelWarning(this, notification)
        }
    }

    private fun observeOnboardingCompletion() {
        if (preferences.onboardingFlowEnabled()) {
            val userId = onBoardingViewModel.userId()
            // Null ids are skipped, so the decision waits for the first non-null user id.
            userId.observe(this) {
                if (null != it) {
                    val onboardingCompleted = userSettings.getOnboardingFlowCompleted(it)
                    if (onboardingCompleted) {
                        navigationHandler.showMain(router)
                    } else {
                        onBoardingViewModel.startOnboarding()
                        proceedToAuth()
                    }
                }
            }
        } else {
            // With the onboarding flow off, completion is not checked and main is shown straight
            // away.
            navigationHandler.showMain(router)
        }
    }

    private fun proceedToAuth() {
        navigateToAuthScreen()
    }

    private fun navigateToAuthScreen() {
        // The terms flow preference takes precedence over login type. Without it, EMAIL selects
        // the email controller and any other login type selects the phone controller.
        val controller = when {
            preferences.termsFlowEnabled() -> {
                TermsAndConditionsController.newInstance(
                    facebookAvailable,
                    onBoardingViewModel.loginType().toString()
                )
            }
            else -> when (onBoardingViewModel.loginType()) {
                LoginType.EMAIL -> GetStartedEmailController.newInstance(facebookAvailable)
                else -> GetStartedPhoneController.newInstance(facebookAvailable)
            }
        }

        router.setRoot(RouterTransaction.with(controller))
        // The tracker is reset once the auth root is in place, on both the unauthenticated path
        // and the onboarding-restart path.
        intercomHelper.reset()

        when {
            skipToPin -> {
                // Only the exact text "PHONE" maps to the phone method; any other value, including
                // null, maps to EMAIL. A null login id is passed as an empty string, while the
                // token is passed through even if null.
                navigationHandler.showPin(
                    router,
                    when (authMethod) {
                        "PHONE" -> AuthService.Method.PHONE
                        else -> AuthService.Method.EMAIL
                    },
                    loginId ?: "",
                    token,
                    true,
                    false,
                    true,
                    PinViewModel.PinMode.Enter
                )
            }
        }
    }

    /**
     * Returns true for every item, so non-home items are also reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            router.popCurrentController()
        }

        return true
    }
}
