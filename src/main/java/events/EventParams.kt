package events

import android.os.Bundle

/** An analytics event's parameters. */
object EventParams {
    fun of(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
        params.forEach { (key, value) -> putString(key, value?.toString()) }
    }
}
