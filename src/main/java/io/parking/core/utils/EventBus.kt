package io.parking.core.utils

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app-wide state of the account and of the parking sessions, as flows that screens collect
 * and that the parts which change them set. Both start INACTIVE.
 */
@Singleton
class EventBus @Inject constructor() {

    enum class EventBusState { ACTIVE, INACTIVE }

    val accountState = MutableStateFlow(EventBusState.INACTIVE)
    val sessionState = MutableStateFlow(EventBusState.INACTIVE)
}
