/*
 * Shows the resources screen as a fragment. On view creation it builds the Compose toolbar, then
 * observes the view model's config. Each time the loaded config carries inAppLinks, it builds a
 * new adapter, attaches it to the list and subscribes to its clicked URLs. Each click logs an
 * analytics event and then opens either the parking app or the URL in a browser-style handler,
 * with server errors routed to handleServerError. Subscriptions go into disposables from
 * BaseFragment.
 */
package ui.resources

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.Analytics
import app.format.openParkingApp
import app.format.openUrl
import extensions.addDisposable
import app.ui.switches.AppTopBar
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.InAppLink
import io.parking.core.databinding.ViewResourcesBinding
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import ui.base.BaseFragment
import ui.theme.PassTheme

open class ResourcesController : BaseFragment() {

    @Inject
    lateinit var preferences: AppPreferences

    @Inject
    lateinit var viewModel: ResourcesViewModel

    /**
     * Screen identifier used by the base fragment.
     */
    override var screenName = "other_parking_resources"

    private val resourcesBinding by viewBinding(ViewResourcesBinding::bind)
    private lateinit var resourcesAdapter: ResourcesAdapter

    private fun observeResources() {
        // Updates are ignored when the resource has no data or the config has no inAppLinks, so
        // loading and error states leave the list untouched.
        viewModel.resources.observe(this) { data ->
            data.data?.let {
                it.inAppLinks?.let { links -> showResources(links) }
            }
        }
    }

    private fun showResources(links: List<InAppLink>) {
        // A new adapter is made on each emission instead of updating the old one.
        resourcesAdapter = ResourcesAdapter().apply { setLinks(links) }
        resourcesBinding.list.layoutManager = LinearLayoutManager(activity)
        resourcesBinding.list.adapter = resourcesAdapter
        // Subscription ties click handling to this fragment's disposables.
        disposables.addDisposable(resourcesAdapter.observable.subscribe {
            analytics().logEvent("resources_link_click")
            // Only matches when the preference flag is on; otherwise every URL goes to openUrl.
            if (checkParkChicagoLink(it)) {
                openParkingApp(activity as Context)
            } else {
                openUrl(this, it, ::handleServerError)
            }
        })
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar()
        observeResources()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Unregisters this fragment from Analytics when the view goes away.
        Analytics.unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_resources, container, false)
    }

    private fun setupToolbar() {
        resourcesBinding.toolbar.apply {
            // Disposes the composition when the view detaches or leaves a pool, so the toolbar
            // content does not outlive the view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                PassTheme {
                    AppTopBar(
                        modifier = Modifier,
                        showBackButton = true,
                        title = activity?.getString(R.string.resources_screen_title).orEmpty(),
                        onBack = ::onBackPressed
                    )
                }
            }
        }
    }

    private fun checkParkChicagoLink(link: String): Boolean {
        return if (preferences.isParkChicagoEnabled) {
            // Plain substring test on the URL against a fixed package-name string.
            link.contains("com.veldavik.mobile.parkchicagoavailability")
        } else false
    }
}
