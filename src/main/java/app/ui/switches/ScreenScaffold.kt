/*
 * Wraps Material 3's experimental TopAppBar, which needs the opt-in. It has a text title, a back
 * icon shown only when showBackButton is true, and the caller's actions placed at the end of the
 * bar.
 */
package app.ui.switches

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import io.parking.core.R

/** A screen's top bar: an optional back button, the title, and the screen's action buttons. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    screenTitle: String,
    onBackPressed: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    TopAppBar(
        modifier = modifier,
        title = { Text(screenTitle) },
        navigationIcon = {
            if (showBackButton) {
                // When the button is hidden, the navigation slot stays empty and this bar never
                // calls onBackPressed.
                IconButton(onClick = onBackPressed) {
                    Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = stringResource(R.string.action_back))
                }
            }
        },
        actions = actions
    )
}
