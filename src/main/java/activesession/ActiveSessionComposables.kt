/*
 * Provides two composable lambdas, each drawing one black-tinted icon through the matching
 * object's drawContent. The two differ only in their drawable, and both use the saved gated
 * session string as the icon's content description, which accessibility services read out.
 */
package activesession

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.format.getXmlColor
import io.parking.core.R

object ActiveSessionComposables {
    /**
     * Kept as values so callers can pass them wherever composable content is expected.
     */
    val CONTENT_ONE: @Composable () -> Unit = { IconTextContentOne.drawContent() }
    val CONTENT_TWO: @Composable () -> Unit = { IconTextContentTwo.drawContent() }

    object IconTextContentOne {
        @Composable
        fun drawContent() {
            val icon = painterResource(id = R.drawable.ic_lock_gated)
            val text = stringResource(R.string.saved_gated_session_message)
            Icon(icon, text, tint = getXmlColor(R.color.black))
        }
    }

    object IconTextContentTwo {
        @Composable
        fun drawContent() {
            val icon = painterResource(id = R.drawable.ic_evs)
            val text = stringResource(R.string.saved_gated_session_message)
            Icon(icon, text, tint = getXmlColor(R.color.black))
        }
    }
}
