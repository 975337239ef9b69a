/*
 * Shows the user's vehicles with loading, empty, error and loaded states, under a Compose toolbar
 * whose add button opens vehicle details with no id. On creation it binds to the activity-scoped
 * shared view model, whose dialog events can force a retry. On attach it builds the adapter and
 * recycler, then observes the view model's vehicle resource. Tapping a row or the add button
 * navigates to details, carrying the view model's auto-reload flag. A refresh reloads the
 * repository and re-registers the observer on the replaced LiveData.
 */
package app.vehiclelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.IconButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.Analytics
import com.bluelinelabs.conductor.Controller
import app.ui.switches.ScreenScaffold
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.databinding.ViewVehicleListBinding
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.viewBinding
import navigation.MainNavigationEventHandler
import ui.base.BaseFragment
import javax.inject.Inject
import ui.theme.PassTheme

class VehicleListController : BaseFragment(), StatusViews.RefreshHandler {
    override val screenName = "vehicles"

    @Inject
    lateinit var viewModel: VehicleListViewModel
    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel
    lateinit var adapter: VehicleListAdapter
    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    private val vehicleListBinding by viewBinding(ViewVehicleListBinding::bind)

    init {
        // Because the view is kept across detach, onAttach can run again on the same view, and
        // each run rebuilds the adapter and its selection subscription.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_vehicle_list, container, false)
    }

    private fun retryOnError() {
        // A null value or any non-ERROR status does nothing, so a forced event never reloads data
        // that has already loaded.
        if (viewModel.vehicles.value?.status == Status.ERROR) {
            onRefresh()
        }
    }

    private fun observeSelections() {
        // The subscription goes into disposables, so it is released along with the controller's
        // other subscriptions.
        adapter = VehicleListAdapter()

        disposables.add(adapter.observable.subscribe { vehicle ->
            navigationHandler.navigate(
                    navController = router,
                    selectedVehicleEvent = MainNavigationEventHandler.Event.VehicleDetails(
                            vehicleId = vehicle.id,
                            autoReloadEnabled = viewModel.autoReloadEnabled
                    )
            )
        })
    }

    /**
     * Shows the given vehicles and sets the status view to empty or loaded.
     */
    private fun showVehicles(vehicles: List<Vehicle>) {
        vehicleListBinding.recyclerView.visibility = View.VISIBLE
        adapter.submitList(vehicles)

        // An empty list shows the EMPTY state while the recycler stays visible.
        if (vehicles.isEmpty()) {
            vehicleListBinding.statusViews.state = StatusViews.State.EMPTY
        } else {
            vehicleListBinding.statusViews.state = StatusViews.State.SUCCESS_LOAD
        }
    }

    private fun setupView(binding: ViewVehicleListBinding) {
        observeSelections()
        setupRecycler(binding)
    }

    private fun setupRecycler(binding: ViewVehicleListBinding) {
        val layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        binding.recyclerView.emptyView = binding.statusViews

        // Tapping retry on the status views calls onRefresh.
        binding.statusViews.setRefreshHandler(this)
    }

    /**
     * When [refreshObserver] emits true, check if the [vehicles] status is an ERROR and retry.
     */
    private val refreshObserver = Observer<Boolean> { forced ->
        if (forced) {
            retryOnError()
            // The event is reset to false, so the next delivery is ignored by the forced check
            // above.
            vehicleSharedViewModel.dialogEvents.value = (false)
        }
    }

    private val resourceObserver = Observer<Resource<List<Vehicle>>> { resource ->
        when (resource.status) {
            Status.LOADING -> vehicleListBinding.statusViews.state = StatusViews.State.LOADING
            // A SUCCESS with null data leaves the current state unchanged.
            Status.SUCCESS -> resource.data?.let { vehicles -> showVehicles(vehicles) }
            Status.ERROR -> {
                val vehicles = resource.data
                // An error that still carries cached vehicles shows them. Only an error with null
                // or empty data shows the error view.
                if (vehicles.isNullOrEmpty()) {
                    onLoadError()
                    vehicleListBinding.statusViews.state = (StatusViews.State.ERROR)
                    // If resources is null, the title passed is null.
                    vehicleListBinding.statusViews.setError(resources?.getString(R.string.title_vehicles),
                            ContextCompat.getDrawable(activity as Context, R.drawable.ic_bug))
                } else {
                    showVehicles(vehicles)
                }
            }
        }
    }

    override fun onRefresh() {
        // reload replaces the vehicles LiveData with a new instance, so the observer must be
        // registered on that new instance. Otherwise the screen would keep watching the old one.
        viewModel.reload()
        viewModel.vehicles.reObserve(this, resourceObserver)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Setup runs before observing because showVehicles uses the lateinit adapter, which must
        // exist before the first resource arrives.
        setupView(vehicleListBinding)
        retryOnError()
        viewModel.vehicles.reObserve(this, resourceObserver)

        vehicleListBinding.composeView.apply {
            // The composition is disposed when the view leaves the window and is rebuilt on the
            // next attach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                PassTheme {
                    ScreenScaffold(
                            modifier = Modifier,
                            showBackButton = true,
                            screenTitle = activity?.getString(R.string.title_vehicles).orEmpty(),
                            onBackPressed = ::onBackPressed,
                            actions = {
                                IconButton(
                                        onClick = {
                                            navigationHandler.navigate(
                                                    router,
                                                    MainNavigationEventHandler.Event.VehicleDetails(
                                                            vehicleId = null,
                                                            autoReloadEnabled = viewModel.autoReloadEnabled
                                                    )
                                            )
                                        },
                                        content = VehicleListComposables.addVehicleIcon
                                )
                            }
                    )
                }
            }
        }
    }

    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
        // Creation fails outright when no activity is available.
        val activity = activity ?: throw Exception("Invalid Activity")

        // The view model is scoped to the activity, so this screen shares it with anything else
        // that uses the same activity's provider.
        vehicleSharedViewModel = ViewModelProvider(activity as FragmentActivity)
                .get(VehicleSharedViewModel::class.java)
                ?: throw Exception("Invalid Activity")

        // The observer is tied to this controller's lifecycle, so events stop when it ends.
        vehicleSharedViewModel.dialogEvents.observe(this, refreshObserver)
    }
}
