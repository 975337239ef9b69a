package io.parking.core.data.session

import io.parking.core.data.Resource
import io.parking.core.utils.TimeProvider

/**
 * The target session is the session that is not a long session pack and will expire first.
 */
internal class SessionExpiringFirstSelector(
    /**
     * Threshold in minutes to determine a long session pack. If the difference between end time and start time is at
     * least this value, then it will be considered as a long session pack.
     */
    private val longSessionThreshold: Long,
) : (Resource<List<Session>>) -> Session? {

    override fun invoke(result: Resource<List<Session>>): Session? {
        // Keeps only sessions whose end is still ahead and that last less than the threshold; with
        // a threshold of 60, a 09:00–10:00 session counts as long and is dropped.
        return result.data
            ?.filter { it.endTime?.isAfter(TimeProvider.now()) == true }
            ?.filter { it.startTime.plusMinutes(longSessionThreshold).isAfter(it.endTime) }
            ?.sortedBy { it.endTime }
            ?.firstOrNull()
    }

}
