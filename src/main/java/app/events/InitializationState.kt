/*
 * Enumerates four initialization stages, declared in this order.
 */
package app.events

enum class InitializationState {
    NOT_INITIALIZED,
    OPERATION_IN_PROGRESS,
    INITIALIZED,
    READY_FOR_SYNC;
}
