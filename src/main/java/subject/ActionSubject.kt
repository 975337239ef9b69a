package subject

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject

/** Passes on the user's actions (clicks, choices) to whoever subscribes; it never ends. */
class ActionSubject<T> private constructor() : Observable<T>() {
    private val actions = PublishSubject.create<T & Any>()

    fun onNext(value: T & Any) = actions.onNext(value)

    override fun subscribeActual(observer: Observer<in T>) = actions.subscribe(observer)

    companion object {
        fun <T> create(): ActionSubject<T> = ActionSubject()
    }
}
