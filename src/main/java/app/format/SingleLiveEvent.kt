package app.format

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] that passes each value set on it to observers only once.
 * <p>
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val tag = "SingleLiveEvent"
    /**
     * One flag shared by all observers: the first to see a value clears it, and the rest skip that
     * value.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Logger.i("$tag Multiple observers registered but only one will be notified of changes.")
        }
        // a value is passed on only once after each setValue
        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    override fun setValue(value: T?) {
        // Set before dispatch so the wrapping observer finds the value pending.
        pending.set(true)
        super.setValue(value)
    }
}
