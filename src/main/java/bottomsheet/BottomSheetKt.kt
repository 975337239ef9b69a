/*
 * Runs the init block on a new BottomSheetBuilder, then returns the dialog it creates.
 */
package bottomsheet

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

inline fun bottomSheet(context: Context, init: BottomSheetBuilder.() -> Unit): BottomSheetDialog {
    return BottomSheetBuilder(context).apply(init).create()
}
