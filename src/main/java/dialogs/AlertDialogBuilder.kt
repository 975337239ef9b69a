package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The app's dialogs, in its theme. */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
