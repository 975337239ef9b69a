package app.ui.switches

import android.view.MenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bluelinelabs.conductor.Controller
import io.parking.core.R

/**
 * The screens' top bar: a back button and the title. [background] is a colour string such as
 * "#FFFFFF"; empty keeps the theme's surface colour. [applyStatusPadding] keeps the bar below the
 * status bar when the screen draws behind it. A [rootController] brings its options menu, opened
 * and closed through [menuExpanded] and [onMenuExpandedChange].
 */
@Composable
fun AppTopBar(
    modifier: Modifier = Modifier,
    title: String = "",
    showBackButton: Boolean = true,
    applyStatusPadding: Boolean = false,
    background: String = "",
    rootController: Controller? = null,
    menuExpanded: Boolean = false,
    onMenuExpandedChange: (Boolean) -> Unit = {},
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
        Text(text = title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        rootController?.let { OptionsMenu(it, menuExpanded, onMenuExpandedChange) }
    }
}

/** The top bar under the support screen's names for its back button and its tap. */
@Composable
fun NavigationTopBar(modifier: Modifier = Modifier, showNavigationIcon: Boolean = true, title: String = "", onNavBackClick: () -> Unit = {}) =
    AppTopBar(modifier = modifier, title = title, showBackButton = showNavigationIcon, onBack = onNavBackClick)

/** The controller's options menu (Conductor's onCreateOptionsMenu) behind an overflow button, if it has items. */
@Composable
private fun OptionsMenu(controller: Controller, expanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val menu = remember(controller) { MenuBuilder(context).also { controller.onCreateOptionsMenu(it, MenuInflater(context)) } }
    if (!menu.hasVisibleItems()) return
    Box {
        IconButton(onClick = { onExpandedChange(true) }) {
            Icon(painter = painterResource(androidx.appcompat.R.drawable.abc_ic_menu_overflow_material), contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            menu.visibleItems.forEach { item ->
                DropdownMenuItem(text = { Text(item.title.toString()) }, onClick = {
                    onExpandedChange(false)
                    controller.onOptionsItemSelected(item)
                })
            }
        }
    }
}
