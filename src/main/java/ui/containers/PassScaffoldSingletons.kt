/*
 * Holds empty composable lambdas that PassScaffold uses as its default no-op slots.
 */
package ui.containers

import androidx.compose.runtime.Composable

internal object PassScaffoldSingletons {
	val lambda1: @Composable () -> Unit = {}
	val lambda2: @Composable () -> Unit = {}
	val lambda3: @Composable () -> Unit = {}
	val lambda4: @Composable () -> Unit = {}
}
