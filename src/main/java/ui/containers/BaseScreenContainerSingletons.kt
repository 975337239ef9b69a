/*
 * Holds a ready-made BaseScreenContainer as a composable lambda, with a switch as the header, a
 * loading button as the footer and one line of text as the main content.
 */
package ui.containers

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ui.switches.PassLoadingButton
import app.ui.switches.PassSwitch

internal val BaseScreenContainerSample: @Composable () -> Unit = {
    BaseScreenContainer(
        header = {
            PassSwitch(
                checked = true,
                onCheckedChange = {},
                label = "Test",
            )
        },
        footer = {
            PassLoadingButton(
                onClick = {},
                text = "Save",
            )
        },
    ) {
        Text("Main Content")
    }
}
