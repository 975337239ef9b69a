package ui.base

import transition.HorizontalTransition
import transition.VerticalTransition
import transition.FadeTransition

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Each factory sets the same transition kind on both h and f, with a fresh instance for each.
 */
abstract class RouterTransitions {
    fun createHorizontalTransaction(controller: Controller) = RouterTransaction.with(controller)
        .h(HorizontalTransition())
        .f(HorizontalTransition())

    fun createVerticalTransaction(controller: Controller) = RouterTransaction.with(controller)
        .h(VerticalTransition())
        .f(VerticalTransition())

    fun createFadeTransaction(controller: Controller) = RouterTransaction.with(controller)
        .h(FadeTransition())
        .f(FadeTransition())
}
