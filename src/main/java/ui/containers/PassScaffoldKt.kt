/*
 * Wraps the Material 3 Scaffold and passes every slot and setting straight through, with the app
 * theme's surface color as the default background. Slots the caller leaves unset fall back to the
 * shared empty lambdas in PassScaffoldSingletons. The content color is derived from whichever
 * container color is in effect, so overriding only containerColor still gives matching content
 * color.
 */
package ui.containers

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

// material scaffold with default content window insets of 0.dp, to avoid M3's default values of [WindowInsets]
@Composable
fun PassScaffold(
	modifier: Modifier = Modifier,
	topBar: @Composable () -> Unit = PassScaffoldSingletons.lambda1,
	bottomBar: @Composable () -> Unit = PassScaffoldSingletons.lambda2,
	snackbarHost: @Composable () -> Unit = PassScaffoldSingletons.lambda3,
	floatingActionButton: @Composable () -> Unit = PassScaffoldSingletons.lambda4,
	floatingActionButtonPosition: FabPosition = FabPosition.End,
	containerColor: Color = AppTheme.colors.surface,
	contentColor: Color = contentColorFor(containerColor),
	contentWindowInsets: WindowInsets = WindowInsets(0.dp),
	content: @Composable (PaddingValues) -> Unit,
) {
	// The padding passed to content accounts for the measured top and bottom bars plus the zero
	// insets, so content must apply it or it will draw underneath the bars.
	Scaffold(
		modifier = modifier,
		topBar = topBar,
		bottomBar = bottomBar,
		snackbarHost = snackbarHost,
		floatingActionButton = floatingActionButton,
		floatingActionButtonPosition = floatingActionButtonPosition,
		containerColor = containerColor,
		contentColor = contentColor,
		contentWindowInsets = contentWindowInsets
	) { paddingValues ->
		content(paddingValues)
	}
}
