package utils

import java.util.Locale

/** A charger's power from its volts and amps, in kilowatts: 230 V at 32 A is "7.4 kW". */
fun formatPower(voltage: Int, amperage: Int): String = String.format(Locale.ROOT, "%.1f kW", voltage * amperage / 1000.0)
