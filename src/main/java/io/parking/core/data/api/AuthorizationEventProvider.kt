package io.parking.core.data.api

import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject
import io.reactivex.BackpressureStrategy

/** Passes on the server's refusals of the session token, for the screens that sign the user out. */
class AuthorizationEventProvider {
    enum class Event { UNAUTHORIZED }

    private val events = PublishSubject.create<Event>().toSerialized()

    fun post(event: Event) = events.onNext(event)

    fun toFlowable(): Flowable<Event> = events.toFlowable(BackpressureStrategy.LATEST)
}
