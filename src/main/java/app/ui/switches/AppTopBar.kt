package app.ui.switches

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.parking.core.R

/**
 * The screens' top bar: a back button and the title. [background] is a colour string such as
 * "#FFFFFF"; empty keeps the theme's surface colour. [applyStatusPadding] keeps the bar below the
 * status bar when the screen draws behind it.
 */
@Composable
fun AppTopBar(
    modifier: Modifier = Modifier,
    title: String = "",
    showBackButton: Boolean = true,
    applyStatusPadding: Boolean = false,
    background: String = "",
    onBack: () -> Unit = {}
) {
    val color = if (background.isEmpty()) MaterialTheme.colorScheme.surface else Color(android.graphics.Color.parseColor(background))
    val padded = if (applyStatusPadding) modifier.statusBarsPadding() else modifier
    Row(
        modifier = padded.fillMaxWidth().height(56.dp).background(color),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showBackButton) {
            IconButton(onClick = onBack) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_back_black_24dp),
                    contentDescription = stringResource(R.string.abc_action_bar_up_description)
                )
            }
        }
        Text(text = title, style = MaterialTheme.typography.titleLarge)
    }
}
