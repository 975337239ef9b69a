package ids

import io.parking.core.R

/** Ids of views that screens find by id. */
object ViewIds {
    /** The Conductor container of an activity's layout. */
    val root: Int = R.id.root
}
