package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/** A LiveData that holds null and never changes. */
class AbsentLiveData<T : Any?> private constructor() : LiveData<T>() {
    init {
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}

/** Observes again from scratch: the owner's earlier observers of this LiveData are removed first. */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    removeObservers(owner)
    observe(owner, observer)
}

/** The same, in the form of a call with the LiveData first. */
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T) -> Unit) = liveData.reObserve(owner, Observer(observer))

/** Hands [observer] the first result (a loading state is passed over), then stops observing. */
fun <T> LiveData<Resource<T>>.observeOnce(owner: LifecycleOwner, observer: (Resource<T>) -> Unit) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(value: Resource<T>) {
            if (value.status == Status.LOADING) return
            removeObserver(this)
            observer(value)
        }
    })
}

/** Passes a value on only when it differs from the one before. */
fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinct = MediatorLiveData<T>()
    var initialized = false
    var last: T? = null
    distinct.addSource(this) {
        if (!initialized || it != last) {
            initialized = true
            last = it
            distinct.value = it
        }
    }
    return distinct
}

fun <T> LiveData<T>.distinct(): LiveData<T> = getDistinct()
