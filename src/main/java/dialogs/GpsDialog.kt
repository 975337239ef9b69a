package dialogs

import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.parking.core.R

/** Asks the user to turn location services on, with a way to the device's location settings. */
fun Context.showGpsDialog() {
    AlertDialogBuilder(this)
        .setMessage(R.string.gps_dialog_message)
        .setPositiveButton(R.string.gps_dialog_settings) { _, _ ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
