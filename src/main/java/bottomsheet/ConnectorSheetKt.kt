/*
 * Builds a ConnectorSheetBuilder with the stop-charging callback, applies init, and returns the
 * built dialog.
 */
package bottomsheet

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

inline fun connectorSheet(context: Context, noinline callback: () -> Unit, init: ConnectorSheetBuilder.() -> Unit): BottomSheetDialog {
    return ConnectorSheetBuilder(context, callback).apply(init).build()
}
