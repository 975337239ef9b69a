/*
 * Gives the bottom column its natural height and hands the rest of the padded body to the
 * scrolling column.
 */
package components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A screen's body inside its scaffold's [paddingValues]: [content] scrolls, and [bottomContent]
 * (the screen's main button) stays at the bottom.
 */
@Composable
fun PassConstraintLayout(
    paddingValues: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
    bottomContent: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        // weight(1f) is measured after the bottom column. For example, an 800dp body with 56dp of
        // top padding and an 80dp bottom area (a 48dp button plus 16dp above and below) leaves
        // 664dp for the scroll column. The padding placed after verticalScroll lies inside the
        // scrolled content.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            content = content
        )
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), content = bottomContent)
    }
}
