/*
 * Shows a message in a Material 3 alert dialog whose OK button and outside dismissal both call
 * onDismiss; the dialog stays shown until the caller stops composing it there.
 */
package ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.parking.core.R

/** A message with one OK button; any dismissal calls [onDismiss]. */
@Composable
fun InfoDialog(onDismiss: () -> Unit, message: String) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
        text = { Text(message) }
    )
}
