/*
 * Routes events of type T to listeners keyed by an event-type string. The constructor fixes which
 * types exist, and subscribe, unsubscribe and dispatch silently ignore any other type.
 */
package app.events

class EventBus<T>(vararg operations: String) {
    // Only event types registered in the constructor accept listeners.
    private var listeners = HashMap<String, MutableList<EventListener<T>>>()

    init {
        operations.forEach { listeners[it] = mutableListOf() }
    }

    fun dispatch(eventType: String, data: T) {
        // Listeners run synchronously in subscription order, and a listener subscribed twice is
        // called twice.
        listeners[eventType]?.forEach { it.onEvent(eventType, data) }
    }

    fun subscribe(eventType: String, listener: EventListener<T>) {
        listeners[eventType]?.add(listener)
    }

    fun listenerCount(eventType: String): Int {
        return listeners[eventType]?.size ?: 0
    }

    fun unsubscribe(eventType: String, listener: EventListener<T>) {
        listeners[eventType]?.remove(listener)
    }
}
