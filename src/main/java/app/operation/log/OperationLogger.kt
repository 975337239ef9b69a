/*
 * A ResultCallback that logs the operation name with "completed" on success, or with the exception
 * message on error.
 */
package app.operation.log

import logging.logMessage
import util.ResultCallback

class OperationLogger(private val operationName: String) : ResultCallback<Unit> {
    override fun onSuccess(result: Unit) {
        logMessage("$operationName completed")
    }

    override fun onError(e: Exception) {
        logMessage("$operationName error: " + e.message)
    }
}
