/*
 * Shows a circular progress spinner centered across the full available width. Its diameter and
 * tint default to 36.dp and the theme's primary color.
 */
package ui.containers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

@Composable
fun LoadingContainer(
	size: Dp = 36.dp,
	color: Color = AppTheme.colors.primary
) {
	// The width fills the parent but the height wraps the spinner, so it is centered only
	// horizontally.
	Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
		CircularProgressIndicator(
			modifier = Modifier.size(size),
			color = color
		)
	}
}
