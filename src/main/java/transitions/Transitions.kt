package transitions

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

/** The transaction with slides in and out: up and down when [vertical], sideways otherwise. */
fun withTransition(transaction: RouterTransaction, vertical: Boolean): RouterTransaction =
    if (vertical) {
        transaction.pushChangeHandler(VerticalChangeHandler()).popChangeHandler(VerticalChangeHandler())
    } else {
        transaction.pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler())
    }
