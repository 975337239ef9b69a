package zonelist

import io.parking.core.data.zone.Zone

/** A zone offered when a number names several, and whether it is the one checked. */
data class ZoneOption(val zone: Zone, var selected: Boolean)
