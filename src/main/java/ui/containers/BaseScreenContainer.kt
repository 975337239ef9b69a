/*
 * Arranges a header, a main content area and a footer inside PassScaffold, with the layout chosen
 * by the device orientation. In portrait the header sits in the scaffold's top bar and only the
 * main content column scrolls. In landscape the header moves into the body and scrolls away with
 * everything else.
 */
package ui.containers

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import ui.modifiers.takeIf
import ui.theme.AppTheme

@Composable
fun BaseScreenContainer(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
    containerColor: Color = AppTheme.colors.background,
    contentColor: Color = contentColorFor(containerColor),
    contentPadding: PaddingValues = PaddingValues(
        start = AppTheme.spacing.screenPadding,
        top = AppTheme.spacing.screenPadding,
        end = AppTheme.spacing.screenPadding,
        bottom = AppTheme.spacing.screenBottomPadding
    ),
    mainContent: @Composable ColumnScope.() -> Unit,
) {
    // Any orientation other than landscape, including undefined, gets the portrait layout.
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    // One scroll state is shared, and the two takeIf calls below use opposite conditions, so it
    // goes to the outer column in landscape and to the inner column otherwise.
    val scrollState = rememberScrollState()

    PassScaffold(
        modifier = modifier,
        topBar = {
            if (!isLandscape) {
                // In landscape the header is placed inside the body instead, so it appears once in
                // either orientation.
                header()
            }
        },
        containerColor = containerColor,
        contentColor = contentColor
    ) { innerPaddings ->

        // In landscape the whole screen scrolls together with the header;
        // otherwise only the main content area scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(innerPaddings)
                .takeIf(isLandscape) {
                    verticalScroll(scrollState)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (isLandscape) {
                header()
            }

            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .takeIf(!isLandscape) {
                        // weight(1f) gives the inner column only the height the footer leaves
                        // free, so the footer stays visible below the scrolling content.
                        Modifier.weight(1f)
                            .verticalScroll(scrollState)
                    }
                    .padding(contentPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                mainContent()
            }

            // In landscape the footer scrolls with the header and content.
            footer()
        }
    }
}
