package activesession

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.theme.localTypography

/**
 * The header of the active-sessions tab: its title, shown once the user has sessions (an empty
 * title shows nothing). The sessions themselves are the tab's carousel list below it.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ActiveSessionScaffold(
    title: String,
    viewState: State<ActiveSessionViewModel.ViewState?>,
    fragment: ActiveSessionFragment
) {
    if (title.isNotEmpty()) {
        Text(text = title, style = localTypography.current.headerText, modifier = Modifier.padding(16.dp))
    }
}
