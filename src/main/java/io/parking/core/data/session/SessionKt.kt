package io.parking.core.data.session

import io.parking.core.utils.TimeProvider
import kotlin.math.max

/**
 * Seconds left until endTime, clamped to zero once passed.
 */
fun Session.timeRemaining() =
    max(0L, endTime!!.toEpochSecond() - TimeProvider.now().toEpochSecond())
