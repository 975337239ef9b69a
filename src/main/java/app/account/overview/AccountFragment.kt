/*
 * Shows the account menu screen: a Compose top bar above a RecyclerView list of menu entries drawn
 * by HomeMenuAdapter. When the view is created, the adapter is built from flags cached in
 * AccountViewModel. If those flags are still unknown, the settings resource is observed, and
 * applyConfig stores each feature flag in the view model and inserts the matching entries. Taps
 * reach handleItemSelection through the adapter's observable. Each tap logs an analytics event,
 * then either opens an external link or starts ControllerActivity with the chosen controller key.
 * The root view is visible only between onResume and onPause.
 */
package app.account.overview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.LinearRecyclerComposeBinding
import app.format.showConfirmDialog
import analytics.AnalyticsTracker
import app.ui.switches.AppTopBar
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey as ControllerType
import javax.inject.Inject
import ui.base.BaseController
import ui.theme.PassTheme

class AccountFragment : BaseController() {

	@Inject
	lateinit var viewModelFactory: ViewModelProvider.Factory

	@Inject
	lateinit var analyticsTracker: AnalyticsTracker

	@Inject
	lateinit var viewModel: AccountViewModel

	private lateinit var accountBinding: LinearRecyclerComposeBinding
	private lateinit var adapter: HomeMenuAdapter
	/**
	 * Returned as controllerName, the screen name this controller reports.
	 */
	private var analyticsScreenName = "myaccount"

	/**
	 * Kept as a field so the same observer instance is handed to reObserve each time the adapter
	 * is set up.
	 */
	private val resourceObserver =
		Observer { resource: Resource<AppConfig> ->
			applyConfig(resource)
		}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		// The root starts hidden and is shown only once onResume runs.
		accountBinding =
			LinearRecyclerComposeBinding.inflate(inflater, container, false)
		setRootVisible(accountBinding, false)
		return accountBinding.root
	}

	override fun onResume() {
		super.onResume()
		setRootVisible(accountBinding, true)
	}

	override fun onPause() {
		super.onPause()
		setRootVisible(accountBinding, false)
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?,
	) {
		super.onViewCreated(view, savedInstanceState)
		// Disposing with the view tree lifecycle stops the top bar composition from outliving the
		// fragment's view.
		accountBinding.composeView.apply {
			setViewCompositionStrategy(
				ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
			)
			setContent {
				PassTheme {
					AppTopBar(modifier = Modifier,
						applyStatusPadding = true,
						background = "",
						onBack = { activity?.onBackPressed() }
					)
				}
			}
		}

		// This must run before observing accountActive, because that observer writes to the
		// lateinit adapter.
		setupRecycler()
		viewModel.accountActive.observe(viewLifecycleOwner) {
			// The account state is pushed into the adapter and every row is redrawn.
			adapter.isObriNixEnabled = it!!
			adapter.notifyDataSetChanged()
		}
	}

	override val controllerName: String get() = analyticsScreenName

	/**
	 * Only SUCCESS is acted on; loading and error results leave the menu unchanged. Each flag is
	 * stored in the view model even when false, but an entry is inserted only when its flag is
	 * true. The block order sets positions: ObriNix goes in at 4, then licence plate at 5, then EV
	 * charging at 6 or the end. Curbside and resources are then appended, and dynamic links are
	 * added last.
	 */
	private fun applyConfig(resource: Resource<AppConfig>) {
		when (resource.status) {
			Status.SUCCESS -> {
				resource.data?.featureFlags?.obriNixEnabled?.also { flag ->
					viewModel.showObriNix = flag

					if (flag) {
						adapter.menuItems.apply {
							add(4, adapter.obriNixItem)
							adapter.menuItems = this
						}
						adapter.notifyDataSetChanged()
					}
				}

				resource.data?.featureFlags?.licencePlateEntryEnabled?.also { flag ->
					viewModel.showLicencePlate = flag
					if (flag) {
						adapter.menuItems.apply {
							add(5, adapter.licencePlateItem)
							adapter.menuItems = this
						}
						adapter.notifyDataSetChanged()
					}
				}

				resource.data?.featureFlags?.evChargingEnabled?.also { flag ->
					viewModel.showEvCharging = flag
					if (flag) {
						adapter.menuItems.apply {
							// The index is clamped to the list size so it never goes past the end.
							// For example, with 5 items the entry goes in at 5 and is appended;
							// with 8 items it goes in at 6.
							add(minOf(6, size), adapter.evChargingItem)
							adapter.menuItems = this
						}
						adapter.notifyDataSetChanged()
					}
				}

				resource.data?.featureFlags?.curbsideSOSEnabled?.also { flag ->
					viewModel.showCurbsideSos = flag
					if (flag) {
						adapter.menuItems.apply {
							add(adapter.curbsideSosItem)
							adapter.menuItems = this
						}
						adapter.notifyDataSetChanged()
					}
				}

				resource.data?.isInAppLinksEnabled?.also { flag ->
					viewModel.showResources = flag
					if (flag) {
						adapter.menuItems.apply {
							add(adapter.resourcesItem)
							adapter.menuItems = this
						}
						adapter.notifyDataSetChanged()
					}
				}

				resource.data?.dynamicMenuLinks?.also { dynamicMenuLinks ->
					val items = dynamicMenuLinks.filter { !it.name.isNullOrBlank() && !it.link.isNullOrBlank()}
					viewModel.dynamicMenuLinks = items
					if (viewModel.dynamicMenuLinks.isNotEmpty()){
						adapter.menuItems
							.addAll(items.map { promotion ->
								HomeMenuAdapter.MenuItem(
									promotion.name!!,
									HomeMenuAdapter.Event(
										HomeMenuAdapter.MenuEventType.DYNAMIC_LINK,
										promotion.link))})
						adapter.notifyDataSetChanged()
					}
				}
			}

			else -> {}
		}
	}

	/**
	 * Payloads that are not HomeMenuAdapter.Event are ignored.
	 */
	private fun handleItemSelection(event: Any) {
		if (event !is HomeMenuAdapter.Event) {
			return
		}
		// The external-link types map to EMPTY_CONTROLLER. Their key is never used, because the
		// branches below open a browser intent for them instead.
		val controllerType = when (event.type) {
			HomeMenuAdapter.MenuEventType.ACCOUNT -> {
				analytics.logEvent("account_profile", null)
				ControllerType.ACCOUNT_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.PAYMENT -> {
				analytics.logEvent("account_payments", null)
				ControllerType.PAYMENT_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.VEHICLES -> {
				analytics.logEvent("account_vehicles", null)
				ControllerType.VEHICLES_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.SUPPORT -> {
				analytics.logEvent("account_support", null)
				ControllerType.SUPPORT_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.RESOURCES -> {
				analytics.logEvent("account_resources", null)
				ControllerType.RESOURCES_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.PARKING_HISTORY -> {
				analytics.logEvent("account_parking_history", null)
				ControllerType.PARKING_HISTORY_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.GATED_PARKING -> {
				analytics.logEvent("account_gated_parking", null)
				ControllerType.GATED_PARKING_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.LICENCE_PLATE_ENTRY -> {
				analytics.logEvent("account_licence_plate_entry", null)
				ControllerType.LICENCE_PLATE_ENTRY_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.EV_CHARGING -> {
				analytics.logEvent("account_ev_charging", null)
				ControllerType.EV_CHARGING_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.CURBSIDE_SOS -> {
				analytics.logEvent("account_curbside_sos", null)
				ControllerType.EMPTY_CONTROLLER
			}

			HomeMenuAdapter.MenuEventType.DYNAMIC_LINK -> {
				analytics.logEvent("account_open_dynamic_menu_link", null)
				ControllerType.EMPTY_CONTROLLER
			}
		}

		// The curbside entry first asks for confirmation. Only after the user confirms is the
		// second event logged and the fixed URL opened. If no app can handle the view intent, a
		// generic error is shown.
		if (event.type == HomeMenuAdapter.MenuEventType.CURBSIDE_SOS) {
			context?.let { context ->
				showConfirmDialog(context) {
					try {
						analytics.logEvent("account_curbside_sos_open_link", null)
						val uri = Uri.parse("https://www.curbsidesos.com/rescue?referralcode=Passport")
						val intent = Intent(Intent.ACTION_VIEW, uri)
						startActivity(intent)
					} catch (e: ActivityNotFoundException) {
						this.showGenericError()
					}
				}
			}
		} else if (event.type == HomeMenuAdapter.MenuEventType.DYNAMIC_LINK) {
			(event.data as? String)?.also { link ->
				try {
					// The link comes from event.data and is opened only when that data is a
					// String; otherwise the tap does nothing after logging.
					startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
				} catch (e: ActivityNotFoundException) {
					this.showGenericError()
				}
			}
		} else {
			// Every other type opens ControllerActivity. The selected key goes in CONTROLLER_KEY,
			// and the view model's live values go in as extras, defaulting to false while they are
			// unset.
			startActivity(
				Intent(activity, ControllerActivity::class.java)
					.putExtra("BUNDLE_IS_OPEN_SESSION", viewModel.accountActive.value ?: false)
					.putExtra("BUNDLE_IS_OPEN_SESSION", viewModel.sessionActive.value ?: false)
					.putExtra("CONTROLLER_KEY", controllerType))
		}
	}

	private fun setupRecycler() {
		setupAdapter()
		accountBinding.recyclerView.layoutManager = LinearLayoutManager(activity)
		accountBinding.recyclerView.adapter = adapter
	}

	private fun setupAdapter() {
		// Load the settings only while the menu flags are still unknown
		if (viewModel.showResources == null || viewModel.showObriNix == null){
			viewModel.settingsResource.reObserve(this, resourceObserver)
		}
		// The adapter is built with the first locale of the current configuration.
		val currentLocale = ConfigurationCompat.getLocales(resources.configuration).get(0)
		adapter =
			currentLocale?.let {
				HomeMenuAdapter(it,
					activity as Context,
					viewModel.showResources,
					viewModel.showObriNix,
					viewModel.showLicencePlate,
					viewModel.showEvCharging,
					viewModel.showCurbsideSos,
					viewModel.dynamicMenuLinks
				)
			}!!

		// The subscription is stored in disposables. Errors from the stream are only written to
		// the crash log, and the user sees nothing.
		disposables.add(
			adapter.observable.subscribe(
				{ handleItemSelection(it!!) }
			) { error ->
				FirebaseCrashlytics.getInstance().log(error.message ?: error.toString())
			}
		)
	}
}
