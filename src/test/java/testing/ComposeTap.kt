package testing

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.bluelinelabs.conductor.Controller
import io.parking.core.ui.activities.SignInFlow.waitFor

/**
 * Taps the enabled Compose element of the screen whose text or description starts with [label],
 * as a finger would (its click action), once it is shown. Robolectric never draws the window, and a
 * drawn frame is where Compose lays out what a state change altered, so each try lays it out first.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun tapCompose(screen: Controller, label: String) {
    var target: SemanticsNode? = null
    waitFor("\"$label\" on screen") {
        target = screen.view?.let(::composeRoots).orEmpty()
            .onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { node ->
                !node.boundsInRoot.isEmpty && node.config.getOrNull(SemanticsActions.OnClick) != null &&
                    node.config.getOrNull(SemanticsProperties.Disabled) == null &&
                    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { it.startsWith(label) }
            }
        target != null
    }
    target!!.config[SemanticsActions.OnClick].action!!.invoke()
}

private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}
