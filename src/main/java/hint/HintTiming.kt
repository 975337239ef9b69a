package hint

import java.util.concurrent.TimeUnit

/** How long a hint card stays shown before it is hidden again. */
class HintTiming(private val seconds: Long = 3) {

    fun toMillis(): Long = TimeUnit.SECONDS.toMillis(seconds)
}
