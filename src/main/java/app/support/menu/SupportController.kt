/*
 * Shows a support menu whose items each log an analytics event and then open the Intercom help
 * center or messenger, an external browser, an in-app document, the phone dialer or the
 * report-a-problem screen. onAttach sets up a Compose top bar and then calls bindViewModel, which
 * observes the config and terms LiveData from SupportViewModel and subscribes to the adapter's
 * throttled selection stream. The config observer copies flags, URLs and the phone number into
 * fields that the selection handler reads only at tap time. Until a config has loaded
 * successfully, terms and privacy use the API documents or the bundled HTML pages.
 */
package app.support.menu

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.Analytics
import dialogs.AlertDialogBuilder
import documents.ContentController
import documents.withChangeHandlers
import extensions.safeAdd
import navigation.MainNavigationEventHandler
import app.support.menu.SupportMenuAdapter.SupportMenuEvent
import app.ui.switches.NavigationTopBar
import com.bluelinelabs.conductor.RouterTransaction
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomSpace
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.data.InAppLink
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.databinding.ViewSupportBinding
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import ui.base.BaseFragment
import ui.theme.PassTheme

class SupportController : BaseFragment() {

    override val screenName = "support"

    @Inject
    lateinit var viewModel: SupportViewModel
    /**
     * Null until bindViewModel creates it, so configObserver's safe call skips menu updates that
     * arrive before the adapter exists.
     */
    private var termsAdapter: SupportMenuAdapter? = null
    /**
     * When true and the matching URL is non-empty, terms and privacy open in an external app
     * instead of in-app content.
     */
    private var hasExternalLinks = false

    /**
     * Written by configObserver on each successful config and read when a menu item is tapped.
     */
    private var privacyUrl: String? = null
    private var termsUrl: String? = null
    private var phoneNumber: String? = null

    private val extras = HashMap<String, Any>()
    private var inAppLinks: List<InAppLink> = listOf()

    /**
     * Pushes a ContentController for the given document text with the shared change handlers; null
     * content does nothing, so a tap before terms data loads leaves the screen unchanged.
     */
    private fun pushContentScreen(content: String?) {
        content?.let { c ->
            val controllerWithTag = RouterTransaction.with(ContentController.newInstance(c)).withChangeHandlers()
            router.pushController(controllerWithTag)
        }
    }

    /**
     * Only SUCCESS emissions change state, so loading and error emissions keep the previous
     * values.
     */
    private val configObserver = Observer<Resource<AppConfig>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                val data = resource.data
                viewModel.chatEnabled = data?.isIntercomEnabled
                viewModel.termsAccepted = data?.isHelpshiftContactUsEnabled
                // A null chatEnabled counts as true, but termsAccepted counts only when exactly
                // true; for example, with null data the adapter gets (true, false).
                termsAdapter?.updateMenuItems(viewModel.chatEnabled ?: true, viewModel.termsAccepted == true)
                hasExternalLinks = data?.agreementsFlags?.agreementsFlagsEnabled ?: false
                // The URLs are overwritten even with null, while in-app links and the phone number
                // below keep their earlier values when the new config omits them.
                privacyUrl = data?.agreementsFlags?.privacyPolicyLink
                termsUrl = data?.agreementsFlags?.termsAndConditionsLink
                data?.inAppLinks?.let { inAppLinks = it }
                data?.contactUsPhoneNumber?.let { phoneNumber = it }
            }
            else -> Unit
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_support, container, false)

    @Inject
    lateinit var navigationEventHandler: MainNavigationEventHandler

    private val supportBinding by viewBinding(ViewSupportBinding::bind)

    /**
     * Seeds the view model flags from any config already cached, so the adapter starts with
     * current values before the observer delivers anything. It runs on every attach.
     */
    private fun bindViewModel() {
        val data = viewModel.settingsLiveData.value?.data
        viewModel.chatEnabled = data?.isIntercomEnabled
        viewModel.termsAccepted = data?.isHelpshiftContactUsEnabled
        // The observer may fire as soon as it is registered, before the adapter is built below;
        // the seeding above covers that case.
        viewModel.settingsLiveData.reObserve(this, configObserver)

        // Observed only to keep the terms documents loaded
        viewModel.termsLiveData.reObserve(this) { }

        // Built with the seeded flags; configObserver later refreshes them through
        // updateMenuItems.
        termsAdapter = SupportMenuAdapter(
                activity as Context,
                viewModel.chatEnabled,
                viewModel.termsAccepted,
                viewModel.operatorPreferences.isOperatorMenuEnabled()
        )
        supportBinding.recyclerView.layoutManager = LinearLayoutManager(activity)
        supportBinding.recyclerView.adapter = termsAdapter

        // An error from the selection stream is only printed.
        disposables.safeAdd(
                termsAdapter?.throttledSelections?.subscribe(
                        {
                            run {
                                // Read at tap time, so the most recent document list is used; it
                                // is null while terms have not loaded.
                                val data = viewModel.termsLiveData.value?.data
                                when (it) {
                                    SupportMenuEvent.FAQ -> {
                                        analytics().logEvent("account_faq")
                                        Intercom.client().present(IntercomSpace.HelpCenter)
                                    }
                                    SupportMenuEvent.TERMS -> {
                                        analytics().logEvent("account_terms_selected")
                                        // The external link is used only when the flag is on and
                                        // the URL is non-empty; if no app can open it, a generic
                                        // error is shown.
                                        if (hasExternalLinks && !termsUrl.isNullOrEmpty()) {
                                            try {
                                                val url = Uri.parse(termsUrl)
                                                val action = Intent(Intent.ACTION_VIEW, url)
                                                startActivity(action)
                                            } catch (e: ActivityNotFoundException) {
                                                showGenericError()
                                            }
                                        } else {
                                            // There are three outcomes. With a loaded list and no
                                            // "Terms of Service" entry, the bundled terms.html is
                                            // shown. With one or more matches, the first match's
                                            // content is pushed. With data still null, terms is
                                            // null and pushContentScreen(null) does nothing.
                                            val terms = data?.filter { terms: TermsAndConditions -> terms.type == "Terms of Service" }
                                            if (terms != null && terms.isEmpty()) {
                                                // if no url and no terms found from API
                                                navigationEventHandler.showHtmlDocument(router, "terms.html")
                                            } else {
                                                pushContentScreen(terms
                                                        ?.firstOrNull()
                                                        ?.content)
                                            }

                                        }
                                    }
                                    SupportMenuEvent.PRIVACY -> {
                                        analytics().logEvent("account_privacy_policy_selected")
                                        if (hasExternalLinks && !privacyUrl.isNullOrEmpty()) {
                                            try {
                                                val url = Uri.parse(privacyUrl)
                                                val action = Intent(Intent.ACTION_VIEW, url)
                                                startActivity(action)
                                            } catch (e: ActivityNotFoundException) {
                                                showGenericError()
                                            }
                                        } else {
                                            // Same three-way choice as terms, matched on "Privacy
                                            // Policy" and falling back to privacy.html.
                                            val termsConditions = data?.filter { terms: TermsAndConditions -> terms.type == "Privacy Policy" }
                                            if (termsConditions != null && termsConditions.isEmpty()) {
                                                // if no in-app url and no terms found from API
                                                navigationEventHandler.showHtmlDocument(router, "privacy.html")
                                            } else {
                                                pushContentScreen(termsConditions?.firstOrNull()?.content)
                                            }
                                        }
                                    }
                                    SupportMenuEvent.CONTACT_US -> {
                                        analytics().logEvent("account_contact_us")
                                        // Opens the Intercom messenger with no space given, unlike
                                        // the FAQ item's HelpCenter.
                                        Intercom.client().present()
                                    }
                                    SupportMenuEvent.CALL_US -> {
                                        analytics().logEvent("account_call_us")
                                        // Any exception from building or starting the dial intent
                                        // goes to the catch, which shows the number formatted for
                                        // the "US" region in a dialog instead.
                                        try {
                                            val dialIntent = Intent(Intent.ACTION_DIAL)
                                            val dialData = "tel:" + phoneNumber
                                            dialIntent.data = Uri.parse(dialData)
                                            startActivity(dialIntent)
                                        } catch (e: Exception) {
                                            val title = getString(R.string.customer_service_no_phone_title)
                                            val formattedPhone = PhoneNumberUtils.formatNumber(phoneNumber, "US")

                                            // Requires the controller to be attached to an
                                            // activity when the dial fails.
                                            AlertDialogBuilder(activity!!)
                                                    .setTitle(title)
                                                    .setMessage(formattedPhone)
                                                    .setPositiveButton(R.string.customer_service_no_phone_confirm) { di: DialogInterface, _ ->
                                                        di.dismiss()
                                                    }
                                                    .show()
                                        }
                                    }
                                    SupportMenuEvent.REPORT_A_PROBLEM -> {
                                        analytics().logEvent("account_report_problem")
                                        // The report screen is pushed on this controller's router.
                                        navigationEventHandler.showReportProblem(router)
                                    }
                                }
                            }
                        },
                        { obj: Throwable -> obj.printStackTrace() }
                )
        )
    }

    /**
     * The composition is disposed when the view tree lifecycle is destroyed, and its back arrow
     * calls onBackPressed. Binding happens after the top bar is set, on every attach.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        supportBinding.composeView.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                PassTheme {
                    NavigationTopBar(
                            modifier = Modifier,
                            showNavigationIcon = true,
                            title = activity?.getString(R.string.support_title) ?: "",
                            onNavBackClick = ::onBackPressed
                    )
                }
            }
        }

        bindViewModel()
    }

    /**
     * Registers this screen with Analytics at creation.
     */
    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
    }
}
