/*
 * Shows one zone's details in a fragment whose bundle holds a zone id and a location phrase. When
 * the view is created, it observes the repository's lookup for that id. Each successful result
 * fills the number, name and info fields.
 */
package zoneinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import app.format.fromHtmlWithLinks
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.zone.ZoneRepository
import ui.base.BaseFragment
import javax.inject.Inject

/** A zone's information (a zone banner's tap): its number, name, notices and what its operator says of it. */
class SessionZoneController(args: Bundle) : BaseFragment(args) {

    @Inject
    lateinit var zoneRepository: ZoneRepository

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.session_zone, container, false)

    override fun onViewCreated(view: View) {
        // Observed with the fragment as lifecycle owner, so updates stop when its lifecycle ends.
        zoneRepository.getZoneById(args.getLong(KEY_ZONE_ID)).observe(this) { resource ->
            val zone = resource.data ?: return@observe
            // A result that has data but is still loading or has failed is ignored. The fields are
            // set only on success.
            if (resource.status != Status.SUCCESS) return@observe
            // A phrase of "Zone" and a number of "101" give "Zone 101".
            view.findViewById<TextView>(R.id.session_zone_number)!!.text = "${args.getString(KEY_LOCATION_PHRASE)} ${zone.number}"
            view.findViewById<TextView>(R.id.session_zone_name)!!.text = zone.name
            // Notice messages come first, then the zone's info if present, joined with <br> and
            // parsed as HTML. Two notices and no info give two lines; no notices and no info give
            // empty text.
            view.findViewById<TextView>(R.id.session_zone_info)!!.text =
                fromHtmlWithLinks((zone.notifications.orEmpty().map { it.message } + listOfNotNull(zone.info)).joinToString("<br>"))
        }
    }

    companion object {
        private const val KEY_ZONE_ID = "BUNDLE_ZONE_ID"
        private const val KEY_LOCATION_PHRASE = "BUNDLE_LOCATION_PHRASE"

        fun newInstance(zoneId: Long, locationPhrase: String) =
            SessionZoneController(bundleOf(KEY_ZONE_ID to zoneId, KEY_LOCATION_PHRASE to locationPhrase))
    }
}
