/*
 * Shows the legal documents a user must accept, switching one scene container between a welcome
 * scene, a terms scene and a privacy scene. The view model's view state chooses the screen.
 * onCreated registers stateObserver, which swaps scenes on each state change. onAttach observes
 * the config and the documents, and rebuilds the current scene whenever documents arrive. Document
 * content is rendered in a WebView, with bundled asset files used when content is missing. The
 * accept button moves from terms to privacy, or records acceptance and then opens get-started or
 * hands off to the navigation handler.
 */
package terms

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Scene
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.LoginType
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.config.AppPreferences
import java.io.IOException
import javax.inject.Inject
import onboarding.GetStartedEmailController
import onboarding.GetStartedPhoneController
import ui.base.BaseFragment
import extensions.addDisposable
import extensions.go
import extensions.throttledClicks
import navigation.MainNavigationEventHandler
import analytics.Analytics
import logging.ErrorLogger
import documents.DocumentNavigator
import documents.DocumentRequest
import terms.TermsViewModel.DocumentAcceptViewState

/**
 * The args bundle carries fbAvailable and getStartedType, which newInstance writes and
 * navigateToGetStarted reads back.
 */
class TermsAndConditionsController(args: Bundle) : BaseFragment(args) {

    @Inject
    lateinit var navigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var viewModel: TermsViewModel

    /**
     * Only a successful config changes the link settings, so loading or error emissions keep the
     * previous values. A success without agreementsFlags turns external links off and clears both
     * URLs.
     */
    private val configObserver = Observer<Resource<AppConfig>> {
        when (it.status) {
            Status.SUCCESS -> {
                externalLinksEnabled = it.data?.agreementsFlags?.agreementsFlagsEnabled ?: false
                privacyPolicyUrl = it.data?.agreementsFlags?.privacyPolicyLink
                termsUrl = it.data?.agreementsFlags?.termsAndConditionsLink
            }
            else -> Unit
        }
    }
    /**
     * Fires on every view state change, including ones that arrive before onAttach has built the
     * view fields.
     */
    private val stateObserver = Observer<TermsViewModel.DocumentAcceptViewState> {
        onStateChanged(it)
    }

    private lateinit var titleTextView: TextView
    private lateinit var acceptButton: LoadingButton

    override val screenName = "login_terms_and_conditions"
    /**
     * When this is true and the matching URL is non-empty, a link tap opens that URL in another
     * app instead of the in-app document viewer.
     */
    private var externalLinksEnabled = false
    private var privacyPolicyUrl: String? = null
    private var termsUrl: String? = null
    /**
     * Holds the state last rendered by the documents observer.
     */
    private var currentState: DocumentAcceptViewState? = null

    companion object {
        /**
         * getStartedType is later parsed with LoginType.valueOf, so it must match a LoginType
         * constant name for navigation to resolve.
         */
        fun newInstance(fbAvailable: Boolean = false, getStartedType: String = "") =
            TermsAndConditionsController(Bundle().also {
                it.putBoolean("fbAvailable", fbAvailable)
                it.putString("getStartedType", getStartedType)
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.layout_terms_accept, container, false)

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The toolbar starts hidden, and only the privacy screen shows it.
        val toolbar = view
            .findViewById<MaterialToolbar>(R.id.toolbar)!!
            .also { setupToolbar(it, true) }.also { it.visibility = View.GONE }

        // Link settings stay at their defaults until this config succeeds.
        viewModel.getConfig().reObserve(this, configObserver)
        titleTextView = view.findViewById<TextView>(R.id.documents_title)!!
        acceptButton = view.findViewById<LoadingButton>(R.id.documents_accept)!!

        viewModel.addLegalDocuments(view)

        // An empty list is ignored and leaves the current scene untouched. A null list is not
        // empty, so it still runs and sets an empty term list.
        viewModel.getDocuments().reObserve(this, Observer { resource ->
            if (resource.data?.isEmpty() == true) {
                return@Observer
            }

            viewModel.setTerms(resource.data?.toMutableList() ?: arrayListOf())

            bindAcceptButton(view)

            // Re-renders whichever screen is current using the fresh documents; switches between
            // screens are left to onStateChanged.
            when (viewModel.getViewState().value?.screen) {
                DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                    val scene = createScene(R.layout.layout_welcome_to_parking)
                    // For example, on the first emission after attach currentState is null, so the
                    // transition plays; a later emission on the same welcome screen only rebinds
                    // the links.
                    if (viewModel.getViewState().value?.screen != currentState?.screen) {
                        scene.go(activity, null)
                    }
                    attachLinks(scene)
                }
                // Unlike the welcome case, the terms and privacy scenes replay their transition
                // and reload the document on every emission.
                DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                    val scene = createScene(R.layout.layout_terms)
                    scene.go(activity, null)
                    loadDocument(scene, "Terms of Service", "terms.html")
                }
                DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                    toolbar.visibility = View.VISIBLE
                    val scene = createScene(R.layout.layout_privacy)
                    scene.go(activity, null)
                    loadDocument(scene, "Privacy Policy", "privacy.html")
                }
                else -> { }
            }
            // Kept for the comparison above. onDestroyView resets it to null, so the next view replays the
            // welcome scene.
            currentState = viewModel.getViewState().value
        })
    }

    /**
     * Does nothing when getStartedType is absent. EMAIL opens the email get-started screen and any
     * other LoginType opens the phone one. setRoot replaces the whole back stack.
     */
    private fun navigateToGetStarted() {
        args.getString("getStartedType")?.let {
            val fbAvailable = args.getBoolean("fbAvailable")
            val controller = if (LoginType.valueOf(it) == LoginType.EMAIL) {
                GetStartedEmailController.newInstance(fbAvailable)
            } else {
                GetStartedPhoneController.newInstance(fbAvailable)
            }
            router.setRoot(RouterTransaction.with(controller))
        }
    }

    /**
     * Accepts every loaded document by id in a single call, then lets the navigation handler move
     * on. That hand-off is skipped when the controller has no activity.
     */
    private fun acceptTerms() {
        val ids = ArrayList<String>()
        viewModel.getTerms().forEach { terms: TermsAndConditions -> ids.add(terms.id) }

        viewModel.acceptDocuments(ids)

        activity?.let { act: Activity -> navigationEventHandler.onDocumentsAccepted(act) }
    }

    /**
     * Finds the button through the given view, not through the acceptButton field. If the button
     * or its inner button is missing, null is passed to addDisposable.
     */
    private fun bindAcceptButton(view: View) {
        disposables.addDisposable(
            view.findViewById<LoadingButton>(R.id.documents_accept)?.button?.let {
                it.throttledClicks()?.subscribe { _ -> handleAcceptClick() }
            }
        )
    }

    /**
     * Picks the step from the current screen. Terms goes on to privacy unless privacy is already
     * accepted, while the welcome and privacy screens finish the flow.
     */
    private fun handleAcceptClick() {
        when (viewModel.getViewState().value?.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN,
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                analytics().logEvent("login_terms_and_conditions_accept")
                // This branch calls neither acceptDocuments nor the navigation handler; it only
                // stores the flag locally and routes.
                if (viewModel.getPreferences().isGetStartedFlow()) {
                    // Kept on the device until sign-in, which then offers the profile set-up.
                    AppPreferences(viewModel.getSharedPreferences()).setTermsAccepted(true)
                    navigateToGetStarted()
                } else {
                    acceptTerms()
                }
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                // Stored before privacy is shown; going back from privacy clears it again.
                AppPreferences(viewModel.getSharedPreferences()).setTermsAccepted(true)
                if (viewModel.getPreferences().isPrivacyPolicyAccepted()) {
                    acceptTerms()
                } else {
                    viewModel.showPrivacyPolicyScreen()
                }
            }
            else -> { }
        }
    }

    /**
     * Requires an attached view that contains scene_container, plus an activity; otherwise the !!
     * throws.
     */
    private fun createScene(layoutRes: Int): Scene =
        Scene.getSceneForLayout(view?.findViewById<ViewGroup>(R.id.scene_container)!!, layoutRes, activity!!)

    /**
     * A direction of 1 asks canScrollVertically whether content remains below the visible area.
     */
    private enum class ScrollDirection(val direction: Int) {
        Downwards(1)
    }

    private fun loadDocument(scene: Scene, type: String, fileName: String) {
        val webView = scene.sceneRoot.findViewById<WebView>(R.id.terms_web_view)
        webView?.isHorizontalScrollBarEnabled = false

        // Below API 23 no listener is attached here, so nothing in this method enables the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The button is enabled only while the view sits at the bottom, so scrolling back up
            // disables it again.
            webView?.setOnScrollChangeListener { _, _, _, _, _ ->
                acceptButton.isEnabled = !webView.canScrollVertically(ScrollDirection.Downwards.direction)
            }
            // A document that fits without scrolling never fires a scroll event, so check once loaded.
            webView?.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        // post runs the check after layout, so canScrollVertically sees the
                        // rendered content height.
                        view.post {
                            if (!view.canScrollVertically(ScrollDirection.Downwards.direction)) {
                                acceptButton.isEnabled = true
                            }
                        }
                    }
                }
            }
        }

        // Server content of the matching type takes priority. The asset file is loaded only when
        // no document of that type exists or its content is null.
        viewModel.getTerms().firstOrNull { it.type == type }?.content?.let {
            webView?.loadDataWithBaseURL(
                null,
                it,
                "text/html; charset=utf-8",
                null,
                null
            )
        } ?: run {
            try {
                webView?.loadUrl("file:///android_asset/$fileName")
            } catch (e: IOException) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Attaches each link according to the document type, so a link whose document is not loaded
     * gets no listener. attachLinks is called only from the documents observer, never from
     * onStateChanged.
     */
    private fun attachLinks(scene: Scene) {

        viewModel.getTerms().forEach {
            when (it.type) {
                "Privacy Policy" -> scene.sceneRoot.findViewById<AlphaButton>(R.id.login_privacy_policy)?.setOnClickListener { view ->
                    onPrivacyLinkClicked(it, view)
                }
                "Terms of Service" -> scene.sceneRoot.findViewById<AlphaButton>(R.id.login_terms_and_conditions)?.setOnClickListener { view ->
                    onTermsLinkClicked(it, view)
                }
                else -> {
                }
            }
        }
        // The accept area appears only when the view model flag is set.
        scene.sceneRoot.findViewById<View>(R.id.terms_accept_layout)!!
            .visibility = if (viewModel.isFlagSet()) {
            View.VISIBLE
        } else {
            View.GONE
        }

    }

    /**
     * An external URL takes priority. If no app can open it, onActivityNotFound runs and the
     * in-app viewer is not tried. Otherwise the document content is shown, or terms.html when that
     * content is null.
     */
    private fun onTermsLinkClicked(conditions: TermsAndConditions, view: View?) {
        analytics().logEvent("login_terms_selected")
        if (externalLinksEnabled && !termsUrl.isNullOrEmpty()) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)))
                return
            } catch (e: ActivityNotFoundException) {
                onActivityNotFound()
                return
            }
        }
        val request = conditions.content?.let { DocumentRequest.create(content = it) }
            ?: DocumentRequest.create(assetName = "terms.html")
        DocumentNavigator.show(router, request)
    }

    /**
     * Follows the same order as the terms link: the external URL first, then the content, then
     * privacy.html.
     */
    private fun onPrivacyLinkClicked(conditions: TermsAndConditions, view: View?) {
        analytics().logEvent("login_privacy_policy_selected")
        if (externalLinksEnabled && !privacyPolicyUrl.isNullOrEmpty()) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)))
                return
            } catch (e: ActivityNotFoundException) {
                onActivityNotFound()
                return
            }
        }
        val request = conditions.content?.let { DocumentRequest.create(content = it) }
            ?: DocumentRequest.create(assetName = "privacy.html")
        DocumentNavigator.show(router, request)
    }

    /**
     * Each state change swaps the scene with its transition. The enter actions refill the title,
     * the button and the document once the new layout is in place. The welcome scene has no enter
     * action.
     */
    private fun onStateChanged(it: DocumentAcceptViewState) {
        when (it.screen) {
            DocumentScreen.DEFAULT_DOCUMENTS_SCREEN -> {
                val scene = createScene(R.layout.layout_welcome_to_parking)
                scene.go(activity, null)
            }
            DocumentScreen.TERMS_AND_CONDITIONS_SCREEN -> {
                toolbarView()?.visibility = View.GONE
                val scene = createScene(R.layout.layout_terms)
                scene.setEnterAction {
                    applyTermsScene(
                        scene
                    )
                }
                scene.go(activity, null)
            }
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                toolbarView()?.visibility = View.VISIBLE
                val scene = createScene(R.layout.layout_privacy)
                scene.setEnterAction {
                    applyPrivacyScene(
                        scene
                    )
                }
                scene.go(activity, null)
            }
        }
    }

    /**
     * Disables the button until the document has been scrolled to its end or fits without
     * scrolling. The document loads only when the button exists, because loadDocument's listeners
     * write to it.
     */
    private fun applyTermsScene(scene: Scene) {
        // stateObserver is registered in onCreated, but these fields are assigned only in onAttach. The
        // scene may therefore apply before they exist.
        if (::titleTextView.isInitialized) {
            titleTextView.setText(R.string.terms_title)
        }
        if (::acceptButton.isInitialized) {
            acceptButton.setButtonText(getString(R.string.terms_conditions_accept))
            acceptButton.isEnabled = false
            loadDocument(scene, "Terms of Service", "terms.html")
        }
    }

    /**
     * Mirrors applyTermsScene, using the privacy strings and the privacy document.
     */
    private fun applyPrivacyScene(scene: Scene) {
        if (::titleTextView.isInitialized) {
            titleTextView.setText(R.string.privacy_policy_title)
        }
        if (::acceptButton.isInitialized) {
            acceptButton.setButtonText(getString(R.string.privacy_policy_accept))
            acceptButton.isEnabled = false
            loadDocument(scene, "Privacy Policy", "privacy.html")
        }
    }

    /**
     * The view state is observed with the controller as owner, once per controller rather than
     * once per view.
     */
    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
        viewModel.getViewState().observe(this, stateObserver)
    }

    /**
     * Only the privacy screen handles back: it revokes the stored terms acceptance and returns to
     * terms. Every other screen does nothing here.
     */
    override fun onBackPressed() {
        when (viewModel.getViewState().value?.screen) {
            DocumentScreen.PRIVACY_POLICY_SCREEN -> {
                AppPreferences(viewModel.getSharedPreferences()).setTermsAccepted(false)
                viewModel.showTermsScreen()
            }
            else -> { }
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        currentState = null
    }
}
