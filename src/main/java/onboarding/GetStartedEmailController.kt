/*
 * Email sign-in screen: clicks on the continue button check the trimmed address, then either open
 * code entry through the navigation handler or mark the field with an error.
 */
package onboarding

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import extensions.clicks
import extensions.plusAssign
import io.parking.core.R
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject
import navigation.NavigationEventHandler
import ui.base.BaseFragment

/** Getting started with an email: the code is sent there, then code entry opens. */
class GetStartedEmailController(args: Bundle) : BaseFragment(args) {

    @Inject
    lateinit var navigationHandler: NavigationEventHandler

    override val screenName = "login_screen_email"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_get_started_email, container, false)

    override fun onViewCreated(view: View) {
        // The back arrow shows only when another screen sits below this one in the router.
        setupToolbar(view.findViewById<Toolbar>(R.id.toolbar)!!, showBack = router.backstackSize > 1)
        val emailField = view.findViewById<EditText>(R.id.email_edit_text)!!
        disposables += view.findViewById<LoadingButton>(R.id.continue_button)!!.button?.clicks()?.subscribe {
            val email = emailField.text.toString().trim()
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                analytics().logEvent("login_type_email")
                // isLogin = true makes the handler request the code here; with a null iso and the
                // EMAIL method, the address is sent as typed, with no "+" prefix.
                navigationHandler.navigateToVerification(router, email, null, isLogin = true, method = AuthService.Method.EMAIL)
            } else {
                // An invalid address keeps the user on this screen, with the error on the field.
                emailField.error = getString(R.string.get_started_email_invalid)
            }
        }
    }

    companion object {
        /**
         * The flag is stored in the arguments under "fbAvailable"; every NavigationEventHandler
         * call shown passes false.
         */
        fun newInstance(fbAvailable: Boolean) = GetStartedEmailController(Bundle().apply {
            putBoolean("fbAvailable", fbAvailable)
        })
    }
}
