/*
 * Callback that EventBus invokes with the event type and its payload.
 */
package app.events

interface EventListener<T> {
    fun onEvent(eventType: String, data: T)
}
