package io.parking.core.config

/** How a displayed price is rounded to the configured increment; NONE leaves it as it is. */
enum class RoundingMode {
    NONE,
    DOWN,
    UP,
    NORMAL
}
