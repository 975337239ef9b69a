/*
 * Holds the add-vehicle icon as a reusable composable lambda, drawn with the theme's icon tint and
 * an accessible label, so it can serve as an icon button's content.
 */
package app.vehiclelist

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import io.parking.core.R
import ui.theme.AppTheme

object VehicleListComposables {
    val addVehicleIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add),
            contentDescription = stringResource(R.string.action_add),
            tint = AppTheme.colors.iconTint
        )
    }
}
