package io.parking.core.utils

import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** The coroutine contexts that view models launch their work in. */
open class CoroutineContextProvider @Inject constructor() {
    open val main: CoroutineContext = Dispatchers.Main
    open val io: CoroutineContext = Dispatchers.IO
}
