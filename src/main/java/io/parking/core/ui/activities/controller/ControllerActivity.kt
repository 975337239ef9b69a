package io.parking.core.ui.activities.controller

import android.os.Bundle
import app.binding.RouterFrameBinding
import app.display.ConfirmPaymentController
import app.display.WalletFragment
import app.payments.view.CardListController
import app.parkinghistory.ParkingHistoryController
import app.parking.viewmodel.CreateSessionController
import app.profile.ProfileController
import app.sessiondetail.SessionDetailController
import app.support.menu.SupportController
import app.vehiclelist.VehicleListController
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import io.parking.core.ui.scenes.evCharging.EvChargingScene
import io.parking.core.ui.scenes.evCharging.EvChargingStationController
import licencePlate.entry.LicencePlateEntryController
import obrinix.ObriNixFragment
import ui.base.BaseActivity
import ui.resources.ResourcesController

/**
 * Hosts one screen, named by the intent's CONTROLLER_KEY extra, as the root of a Conductor router;
 * the intent's extras are the screen's arguments. With no screen for the key it finishes.
 */
class ControllerActivity : BaseActivity() {

    private lateinit var router: Router

    companion object {
        const val EXTRA_CONTROLLER_KEY = "CONTROLLER_KEY"

        enum class ControllerKey {
            ACCOUNT_CONTROLLER,
            PARKING_HISTORY_CONTROLLER,
            PAYMENT_CONTROLLER,
            VEHICLES_CONTROLLER,
            GATED_PARKING_CONTROLLER,
            LICENCE_PLATE_ENTRY_CONTROLLER,
            EV_CHARGING_CONTROLLER,
            SUPPORT_CONTROLLER,
            RESOURCES_CONTROLLER,
            EMPTY_CONTROLLER,
            ADD_TIME_CONTROLLER,
            SESSION_DETAIL_CONTROLLER,
            CREATE_SESSION_CONTROLLER,
            CONFIRM_PAYMENT_CONTROLLER,
            EV_CHARGING_STATION_DETAILS_CONTROLLER
        }
    }

    override fun getScreenName(): String = "controller_activity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = RouterFrameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Back from the screen finishes the activity, rather than leaving it empty.
        router = Conductor.attachRouter(this, binding.container, savedInstanceState)
            .setPopRootControllerMode(Router.PopRootControllerMode.NEVER)
        if (!router.hasRootController()) {
            val key = intent.getSerializableExtra(EXTRA_CONTROLLER_KEY) as? ControllerKey
            val controller = controllerFor(key, intent.extras ?: Bundle())
            if (controller == null) {
                finish()
                return
            }
            router.setRoot(RouterTransaction.with(controller))
        }
    }

    /**
     * The screen of a key. The screens of the other keys are still outside the build (README lists
     * them), so those aren't hosted yet.
     */
    private fun controllerFor(key: ControllerKey?, args: Bundle): Controller? = when (key) {
        ControllerKey.VEHICLES_CONTROLLER -> VehicleListController()
        ControllerKey.ACCOUNT_CONTROLLER -> ProfileController.newInstance()
        ControllerKey.PAYMENT_CONTROLLER -> CardListController(args)
        ControllerKey.SUPPORT_CONTROLLER -> SupportController()
        ControllerKey.RESOURCES_CONTROLLER -> ResourcesController()
        ControllerKey.PARKING_HISTORY_CONTROLLER -> ParkingHistoryController()
        // The sessions tab opens a session's detail (an open gated or EV session with its platform id).
        ControllerKey.SESSION_DETAIL_CONTROLLER -> SessionDetailController.newInstance(
            args.getLong("BUNDLE_SESSION_ID"),
            args.getString("BUNDLE_PLATFORM_SESSION_ID"),
            fromActiveSessions = true,
            isAppUsingV3RatePicker = args.getBoolean("BUNDLE_IS_APP_USING_V3_RATEPICKER"),
            isOpenSession = args.getBoolean("BUNDLE_IS_OPEN_SESSION")
        )
        // Checkout of a quote (a new session's, or an extension's), with the quote's bundle.
        ControllerKey.CONFIRM_PAYMENT_CONTROLLER -> checkout(args.getBundle("QUICK_PARK_BUNDLE_KEY") ?: args)
        ControllerKey.ADD_TIME_CONTROLLER -> checkout(args.getBundle("ADD_TIME_BUNDLE_KEY") ?: args)
        ControllerKey.CREATE_SESSION_CONTROLLER -> CreateSessionController(args)
        ControllerKey.LICENCE_PLATE_ENTRY_CONTROLLER -> LicencePlateEntryController.newInstance()
        // The sessions tab, the zone sheet and the intro popup open EV charging, with the zone when there is one.
        ControllerKey.EV_CHARGING_CONTROLLER -> EvChargingScene.newInstance(
            args.getBoolean("BUNDLE_IS_OPEN_SESSION"), args.getString("BUNDLE_ZONE_ID"), args.getString("BUNDLE_SELECTED_ZONE"),
            args.getString("BUNDLE_SELECTED_ZONE") != null
        )
        ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER -> EvChargingStationController(args)
        // The account menu, the zone sheet, the sessions tab and the intro popup open gated parking.
        ControllerKey.GATED_PARKING_CONTROLLER -> ObriNixFragment.newInstance(
            args.getBoolean("BUNDLE_IS_OPEN_SESSION"), args.getBoolean("BUNDLE_ENABLE_GATED_PARKING_CLICKED")
        )
        else -> null
    }

    /** A quote that only a wallet pays is checked out on the wallet screen; any other on the card checkout. */
    private fun checkout(bundle: Bundle): Controller =
        if (bundle.getBoolean("BUNDLE_IS_WALLET_ONLY")) WalletFragment(bundle) else ConfirmPaymentController(bundle)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }
}
