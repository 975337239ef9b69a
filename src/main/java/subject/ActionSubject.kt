/*
 * Forwards every Subject call to a wrapped PublishSubject, so nothing is replayed to late
 * subscribers, and an onError or onComplete ends it for all later ones too.
 */
package subject

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** A subject for user actions: each action goes to the observers subscribed at that time. */
class ActionSubject<T> private constructor(private val actions: PublishSubject<T>) : Subject<T>() {

    override fun subscribeActual(observer: Observer<in T>) = actions.subscribe(observer)

    override fun onSubscribe(d: Disposable) = actions.onSubscribe(d)

    override fun onNext(t: T & Any) = actions.onNext(t)

    override fun onError(e: Throwable) = actions.onError(e)

    override fun onComplete() = actions.onComplete()

    override fun hasObservers() = actions.hasObservers()

    override fun hasThrowable() = actions.hasThrowable()

    override fun hasComplete() = actions.hasComplete()

    override fun getThrowable(): Throwable? = actions.throwable

    companion object {
        /**
         * The constructor is private, so this is the only way to make one, each with its own new
         * PublishSubject.
         */
        @JvmStatic
        fun <T> create(): ActionSubject<T> = ActionSubject(PublishSubject.create())
    }
}
