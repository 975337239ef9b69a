package testing

import android.os.Looper
import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Lets the main looper run until the answer is in (a status other than LOADING). */
fun <T> await(liveData: LiveData<Resource<T>>): Resource<T> {
    liveData.observeForever { }
    for (i in 0 until 500) {
        val status = liveData.value?.status
        if (status != null && status != Status.LOADING) break
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }
    return liveData.value!!
}

/** Lets the main looper run until the LiveData holds a value. */
fun <T> awaitValue(liveData: LiveData<T>): T {
    liveData.observeForever { }
    for (i in 0 until 500) {
        if (liveData.value != null) break
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(2)
    }
    return liveData.value!!
}
