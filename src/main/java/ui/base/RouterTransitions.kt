/*
 * Builds Conductor RouterTransactions that wrap a given controller, with a horizontal, vertical or
 * fade change handler.
 */
package ui.base

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler as FadeTransition
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler as HorizontalTransition
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler as VerticalTransition

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Each factory sets the same transition kind on both push and pop, with a fresh instance for each.
 */
abstract class RouterTransitions {
    /**
     * Uses a horizontal slide for both push and pop.
     */
    fun createHorizontalTransaction(controller: Controller) = RouterTransaction.with(controller)
        .pushChangeHandler(HorizontalTransition())
        .popChangeHandler(HorizontalTransition())

    /**
     * Uses a vertical slide for both push and pop.
     */
    fun createVerticalTransaction(controller: Controller) = RouterTransaction.with(controller)
        .pushChangeHandler(VerticalTransition())
        .popChangeHandler(VerticalTransition())

    /**
     * Uses a cross-fade for both push and pop.
     */
    fun createFadeTransaction(controller: Controller) = RouterTransaction.with(controller)
        .pushChangeHandler(FadeTransition())
        .popChangeHandler(FadeTransition())
}
