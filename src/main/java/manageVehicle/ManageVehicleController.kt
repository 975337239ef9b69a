/*
 * Shows the Compose vehicle form on a router screen and connects it to ManageVehicleViewModel. The
 * arguments carry the vehicle id and auto-reload flag into initialize. The view model's effects
 * become messages, errors or closing this screen. The form's actions go back to the view model
 * through dispatch, and a jurisdiction picked in the picker comes back as a JurisdictionChanged
 * action.
 */
package manageVehicle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bluelinelabs.conductor.RouterTransaction
import jurisdiction.JurisdictionPickerFragment
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ui.base.BaseFragment
import ui.theme.PassTheme
import javax.inject.Inject

/**
 * Hosts [manageVehicleScreen], which the vehicle list opens to add a vehicle (no id) or edit one;
 * its state field opens the jurisdiction picker.
 */
class ManageVehicleController(args: Bundle) : BaseFragment(args) {

    /**
     * A null vehicleId is stored in the bundle as null, and onCreated reads it back as null, which
     * asks for a new vehicle.
     */
    constructor(vehicleId: Long?, autoReloadEnabled: Boolean) : this(
        bundleOf(KEY_VEHICLE_ID to vehicleId, KEY_AUTO_RELOAD to autoReloadEnabled)
    )

    override val screenName = "manage_vehicle"

    @Inject
    lateinit var viewModel: ManageVehicleViewModel

    override fun onCreated() {
        super.onCreated()
        // Collection starts before initialize is called, so a collector is already in place for
        // any effect that initialization emits.
        viewModel.effectStream.onEach { effect ->
            when (effect) {
                is ManageVehicleEffect.ShowMessage -> showMessage(effect.message)
                is ManageVehicleEffect.ShowError -> showError(effect.message)
                ManageVehicleEffect.ShowGenericError -> showGenericError()
                // Close pops this controller itself, not just whatever sits on top of the router.
                ManageVehicleEffect.Close -> router.popController(this)
            }
        }.launchIn(lifecycleScope)
        // Only the vehicle id and auto-reload flag come from the arguments; every open passes the
        // same fixed gated token, LPR use, country and subdivision values.
        viewModel.initialize(
            vehicleId = args.get(KEY_VEHICLE_ID) as Long?,
            hasGatedToken = false,
            lprEnabled = args.getBoolean(KEY_AUTO_RELOAD),
            useLPR = false,
            countryCode = null,
            subdivisionCode = null
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        ComposeView(inflater.context).apply {
            // The composition is disposed when the view is detached from the window, so it does
            // not outlive this screen's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                PassTheme {
                    // collectAsState recomposes the form each time the view model's state flow
                    // emits a new value.
                    val uiState by viewModel.uiState.collectAsState()
                    manageVehicleScreen(
                        uiState = uiState,
                        onAction = viewModel::dispatch,
                        onStateClicked = ::openJurisdictionPicker,
                        onBackClicked = { router.popController(this@ManageVehicleController) }
                    )
                }
            }
        }

    /** The pick becomes the vehicle's jurisdiction, and the picker closes. */
    private fun openJurisdictionPicker() {
        // The picker opens on the country code the state holds at the moment of the tap.
        val picker = JurisdictionPickerFragment.newInstance(viewModel.uiState.value.countryCode, false)
        router.pushController(RouterTransaction.with(picker))
        // The subscription goes into disposables, which ties it to this screen; each pick is
        // dispatched first, and then the picker is closed.
        disposables.add(picker.selectedItem().subscribe {
            viewModel.dispatch(ManageVehicleAction.JurisdictionChanged(it))
            picker.closeFragment()
        })
    }

    companion object {
        /**
         * The secondary constructor and onCreated share these keys; renaming one alone would make
         * the vehicle id read as null and the flag as false.
         */
        const val KEY_VEHICLE_ID = "vehicleId"
        const val KEY_AUTO_RELOAD = "autoReloadEnabled"
    }
}
