/*
 * Loads one zone by the uuid in its arguments and rebuilds a row per charger of its charging
 * zones. A tap is routed by the charger's status, starting a charge through the session repository
 * when it is available. Stopping goes through the active sessions to find the open charge. After a
 * successful start or stop, load runs again so the rows show the new statuses.
 */
package io.parking.core.ui.scenes.evCharging

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.extensions.formatConnectorsText
import app.format.formatPrice
import bottomsheet.connectorSheet
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.cpolocation.EvSes
import javax.inject.Inject
import ui.base.BaseFragment

/**
 * A zone's charging station (EV_CHARGING_STATION_DETAILS_CONTROLLER; BUNDLE_ZONE_ID is the zone's
 * uuid): its chargers with their connectors and state. A tap on an available charger starts
 * charging at its first connector; the connector sheet then shows that charger, and its stop
 * button ends the charge, which the wallet pays.
 */
class EvChargingStationController(args: Bundle) : BaseFragment(args) {

    @Inject
    lateinit var zoneRepository: ZoneRepository

    @Inject
    lateinit var sessionRepository: SessionRepository

    override val screenName: String = "ev_charging_station"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_ev_station, container, false)

    override fun onViewCreated(view: View) {
        setupToolbar(view.findViewById<Toolbar>(R.id.toolbar)!!, true)
        load()
    }

    private fun load() {
        val zone = zoneRepository.getZoneByUuid(args.getString("BUNDLE_ZONE_ID").orEmpty(), true)
        // Observed with this fragment as lifecycle owner; loading results are ignored, and a
        // success without data leaves the rows as they are.
        zone.observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> resource.data?.let(::bind)
                Status.ERROR -> onLoadError()
                else -> Unit
            }
        }
    }

    private fun bind(zone: Zone) {
        // The result can arrive when the fragment has no view, in which case nothing is drawn.
        val view = view ?: return
        view.findViewById<Toolbar>(R.id.toolbar)!!.title = zone.name
        val chargers = view.findViewById<LinearLayout>(R.id.chargers)!!
        // Cleared first because bind runs again after each reload; without it rows would pile up.
        chargers.removeAllViews()
        // Chargers from all charging zones are flattened into one list; a null list or location
        // adds none. Example: charging zones with 2 and 1 EVSEs give 3 rows.
        zone.chargingZones.orEmpty().flatMap { it.cpoLocation?.evses.orEmpty() }.forEach { evse ->
            val row = LayoutInflater.from(view.context).inflate(R.layout.list_item, chargers, false)
            row.findViewById<TextView>(R.id.item_text)!!.text = view.resources.getString(
                R.string.ev_charger_row, evse.physicalReference ?: evse.uid,
                formatConnectorsText(evse.connectors, view.context), evse.status().name
            )
            // The click keeps the zone and charger as they were at this bind.
            row.setOnClickListener { choose(zone, evse) }
            chargers.addView(row)
        }
    }

    private fun choose(zone: Zone, evse: EvSes) {
        when (evse.status()) {
            EvSes.Status.CHARGING -> showConnector(zone, evse)
            EvSes.Status.AVAILABLE -> sessionRepository.startCharging(zone.uuid, evse.uid, evse.connectors.first().id).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        load()
                        // The sheet gets a copy marked CHARGING, since evse is the snapshot from
                        // before the start and the reload is still pending.
                        showConnector(zone, evse.copy(statusName = EvSes.Status.CHARGING.name))
                    }
                    // An error code of 402 shows the empty-wallet message; any other error, the
                    // generic one.
                    Status.ERROR -> showError(if (it.error?.code == 402) R.string.ev_charging_wallet_empty else R.string.error_generic)
                    else -> Unit
                }
            }
            else -> showError(R.string.ev_charger_unavailable)
        }
    }

    private fun showConnector(zone: Zone, evse: EvSes) {
        val activity = activity ?: return
        connectorSheet(activity, { stop(zone) }) {
            this.zone = zone
            evSes = evse
        }.show()
    }

    /** Ends the account's open charge in the zone; its cost, from the server, is shown. */
    private fun stop(zone: Zone) {
        val sessions = sessionRepository.getActiveSessions()
        sessions.observe(this) { resource ->
            if (resource.status == Status.LOADING) return@observe
            // Observers are removed on the first non-loading result, so a later emission of the
            // sessions cannot start a second stop.
            sessions.removeObservers(this)
            // The charge is the first active session of type ocpi_ev in this zone with no end
            // time; none matching shows the generic error.
            val charge = resource.data.orEmpty().firstOrNull { it.entryexittype == "ocpi_ev" && it.zone.uuid == zone.uuid && it.endTime == null }
                ?: return@observe showGenericError()
            sessionRepository.stop(charge.id).observe(this) { stopped ->
                when (stopped.status) {
                    Status.SUCCESS -> {
                        val ended = stopped.data?.session
                        // A missing total counts as 0 and a missing currency is passed as an empty
                        // string before the price is put into the stopped message.
                        showMessage(getString(R.string.ev_charging_stopped).format(formatPrice(ended?.total ?: 0f, ended?.currency.orEmpty(), activity!!)))
                        load()
                    }
                    Status.ERROR -> showGenericError()
                    else -> Unit
                }
            }
        }
    }
}
