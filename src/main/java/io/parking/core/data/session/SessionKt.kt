package io.parking.core.data.session

import if_.Clock
import kotlin.math.max

/**
 * Seconds left until endTime, clamped to zero once passed; clock millis are divided to match
 * seconds.
 */
fun Session.timeRemaining() =
    max(0L, endTime.toEpochSecond() - Clock.system.currentTimeMillis() / 1000)
