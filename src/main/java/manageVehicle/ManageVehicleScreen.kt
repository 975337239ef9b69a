/*
 * Renders the add/edit vehicle form as a stateless Compose screen. It reads everything from
 * ManageVehicleUiState and reports user intents upward as ManageVehicleAction values through
 * onAction; only the state field and the back arrow use their own callbacks. manageVehicleScreen
 * builds a header, a button footer and a body from mainTextFieldsSection and rentalCarSection,
 * which share the manageVehicleTextField and switchListItem helpers. No dialog is held locally:
 * uiState.dialog chooses which picker or info dialog to show, and each dismiss sends
 * ShowDialog(None), so the dialog closes only once the state owner clears it.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package manageVehicle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import app.ui.switches.AppTextField
import app.ui.switches.AppTopBar
import app.ui.switches.DisplayTextField
import app.ui.switches.HorizontalSpacer
import app.ui.switches.PassLoadingButton
import app.ui.switches.PassSwitch
import app.ui.switches.VerticalSpacer
import io.parking.core.R
import ui.containers.BaseScreenContainer
import ui.dialogs.InfoDialog
import ui.system.ScreenSystemBars
import ui.theme.AppTheme
import pickers.FutureSelectableDates
import pickers.PassDatePickerModal
import pickers.PassTimePickerModal
import org.threeten.bp.LocalDate

/**
 * Nothing here remembers typed text, toggles or the open dialog between recompositions, so the
 * caller must turn each action into a new uiState for the screen to change.
 */
@Composable
fun manageVehicleScreen(
    uiState: ManageVehicleUiState,
    onAction: (ManageVehicleAction) -> Unit,
    onStateClicked: () -> Unit,
    onBackClicked: () -> Unit
) {
    ScreenSystemBars()
    // The footer always stacks Save above a second button chosen by top.isNew: cancel for a new
    // vehicle, delete for a stored one. Save is disabled while isInvalid is true, and every button
    // shows loading.isLoading.
    BaseScreenContainer(
        header = { manageVehicleTopBar(state = uiState.top, onBackClicked) },
        footer = {
            PassLoadingButton(
                text = stringResource(2131953024),
                enabled = !uiState.isInvalid,
                loading = uiState.loading.isLoading,
                modifier = PaddingValues(AppTheme.spacing.medium),
                onClick = { onAction(ManageVehicleAction.Save) }
            )
            if (uiState.top.isNew) {
                // Cancel only emits CancelClick and does not navigate itself; leaving the screen
                // is up to whoever receives the action.
                PassLoadingButton(
                    text = stringResource(2131951858),
                    loading = uiState.loading.isLoading,
                    modifier = PaddingValues(
                        start = AppTheme.spacing.medium,
                        end = AppTheme.spacing.medium,
                        bottom = AppTheme.spacing.medium
                    ),
                    onClick = { onAction(ManageVehicleAction.CancelClick) }
                )
            } else {
                // A stored vehicle can be removed instead.
                PassLoadingButton(
                    text = stringResource(R.string.manage_vehicle_delete),
                    loading = uiState.loading.isLoading,
                    modifier = PaddingValues(
                        start = AppTheme.spacing.medium,
                        end = AppTheme.spacing.medium,
                        bottom = AppTheme.spacing.medium
                    ),
                    onClick = { onAction(ManageVehicleAction.Delete) }
                )
            }
        },
        mainContent = {
            mainTextFieldsSection(uiState, onAction, onStateClicked)
            // a locked vehicle adds nothing between the fields and the rental section
            if (uiState.top.isLocked) {
            }
            VerticalSpacer(AppTheme.spacing.medium)
            rentalCarSection(uiState, onAction)
            AnimatedVisibility(visible = !uiState.top.isLocked && uiState.updatedAutoReload != null) {
                // The spacer sits inside AnimatedVisibility so the gap animates with the switch
                // and disappears with it. The block appears only when the vehicle is not locked
                // and updatedAutoReload is non-null, so a null value means the option is not
                // offered.
                VerticalSpacer(AppTheme.spacing.medium)
                // The false fallback is still needed because AnimatedVisibility keeps composing
                // its content during the exit animation, when updatedAutoReload may already be
                // null. Toggling sends AutoReloadChanged, and the info button opens the
                // ExtraOptionInfo dialog.
                switchListItem(
                    checked = uiState.updatedAutoReload ?: false,
                    onCheckedChange = { onAction(ManageVehicleAction.AutoReloadChanged(it)) },
                    title = stringResource(2131951914),
                    onClick = { onAction(ManageVehicleAction.ShowDialog(DialogState.ExtraOptionInfo)) },
                    subtitle = stringResource(2131951915),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )

    // Binding the subject to dialog lets the branches smart-cast and read date, hour and minute
    // from the picker states.
    when (val dialog = uiState.dialog) {
        is DialogState.DatePicker -> PassDatePickerModal(
            onDateSelected = { date: LocalDate? ->
                if (date != null) {
                    // A null date sends nothing, so the picker's fate is left to its own dismiss
                    // path; only a real date reaches the state owner as DateChanged.
                    onAction(ManageVehicleAction.DateChanged(date))
                }
            },
            onDismiss = { onAction(ManageVehicleAction.ShowDialog(DialogState.None)) },
            date = dialog.date,
            selectableDates = FutureSelectableDates
        )
        is DialogState.TimePicker -> PassTimePickerModal(
            onTimeSelected = { hour, minute -> onAction(ManageVehicleAction.TimeChanged(hour, minute)) },
            onDismiss = { onAction(ManageVehicleAction.ShowDialog(DialogState.None)) },
            hour = dialog.hour,
            minute = dialog.minute
        )
        is DialogState.RentalInfo -> InfoDialog(
            onDismiss = { onAction(ManageVehicleAction.ShowDialog(DialogState.None)) },
            message = stringResource(2131953008)
        )
        // ExtraOptionInfo and None are matched by equality as single values, while the picker and
        // rental branches match by type.
        DialogState.ExtraOptionInfo -> InfoDialog(
            onDismiss = { onAction(ManageVehicleAction.ShowDialog(DialogState.None)) },
            message = stringResource(2131953202)
        )
        DialogState.None -> Unit
        else -> Unit
    }
}

/**
 * isNew lives on TopBarState itself, so both subtypes share the default title. For example, Add
 * always gets the default title, and Edit with isComplete false gets a separate title whatever
 * isNew says. Edit with isComplete true falls back to the default, which is the non-new title when
 * isNew is false.
 */
@Composable
private fun manageVehicleTopBar(state: TopBarState, onBackClicked: () -> Unit) {
    val defaultTitle = if (state.isNew) 2131951888 else 2131951659
    val title = when (state) {
        is TopBarState.Add -> defaultTitle
        is TopBarState.Edit -> if (state.isComplete) defaultTitle else 2131953051
    }
    AppTopBar(
        showBackButton = true,
        title = stringResource(title),
        onBack = onBackClicked
    )
}

/**
 * The ColumnScope receiver makes the AnimatedVisibility below resolve to the column overload,
 * which expands and shrinks vertically by default.
 */
@Composable
private fun ColumnScope.rentalCarSection(
    state: ManageVehicleUiState,
    onAction: (ManageVehicleAction) -> Unit
) {
    // The switch flips expiry through ExpiryEnabledChanged, and the trailing info button opens
    // RentalInfo. The icon argument adds a decorative, tinted image beside the title.
    switchListItem(
        checked = state.showExpires,
        onCheckedChange = { onAction(ManageVehicleAction.ExpiryEnabledChanged(it)) },
        title = stringResource(2131953005),
        onClick = { onAction(ManageVehicleAction.ShowDialog(DialogState.RentalInfo)) },
        subtitle = stringResource(2131953004),
        modifier = Modifier.fillMaxWidth(),
        icon = 2131231359
    )
    // The date and time fields exist only while showExpires is true. Turning it off hides them but
    // leaves date, hour and minute in the state.
    AnimatedVisibility(visible = state.showExpires) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VerticalSpacer(AppTheme.spacing.small)
            val dateLabel = stringResource(2131953006)
            // The field is disabled so it takes no typing, and the clickable modifier makes it
            // open a picker instead. Clipping before clickable keeps the ripple inside the rounded
            // shape. clearAndSetSemantics replaces the disabled text-field semantics with a single
            // button node that screen readers can activate.
            AppTextField(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .clip(AppTheme.shapes.medium)
                    .clickable {
                        onAction(ManageVehicleAction.ShowDialog(DialogState.DatePicker(state.date)))
                    }
                    .clearAndSetSemantics {
                        // The label and the value are joined with no separator, so the spoken text
                        // runs them together exactly as concatenated.
                        contentDescription = dateLabel + state.rentalDateText
                        role = Role.Button
                    },
                value = state.rentalDateText,
                onValueChange = {},
                label = dateLabel,
                enabled = false,
                trailingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) }
            )
            VerticalSpacer(AppTheme.spacing.small)
            // Reading LocalConfiguration here makes the time text recompute when the configuration
            // changes.
            val timeText = state.rentalTimeText(LocalConfiguration.current)
            val timeLabel = stringResource(2131953007)
            AppTextField(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .clip(AppTheme.shapes.medium)
                    .clickable {
                        // The time picker opens on the hour and minute already in state rather
                        // than on the current clock time.
                        onAction(
                            ManageVehicleAction.ShowDialog(
                                DialogState.TimePicker(state.hour, state.minute)
                            )
                        )
                    }
                    .clearAndSetSemantics {
                        contentDescription = timeLabel + timeText
                        role = Role.Button
                    },
                value = timeText,
                onValueChange = {},
                label = timeLabel,
                enabled = false,
                trailingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) }
            )
        }
    }
}

@Composable
private fun mainTextFieldsSection(
    uiState: ManageVehicleUiState,
    onAction: (ManageVehicleAction) -> Unit,
    onStateClicked: () -> Unit
) {
    // spacedBy puts one medium gap between each pair of fields, so individual fields need no
    // spacers of their own.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium)) {
        // Supporting text appears only when validationError is non-null; it holds a string
        // resource id that is resolved here. ImeAction.Next moves focus onward from the plate.
        manageVehicleTextField(
            value = uiState.licensePlateNumber,
            onValueChange = { onAction(ManageVehicleAction.LicensePlateNumberChanged(it)) },
            label = stringResource(2131952629),
            isEditable = uiState.top.isEditable,
            isError = uiState.isPlateError,
            supportingText = uiState.validationError?.let { stringResource(it) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        val stateLabel = stringResource(2131953117)
        val stateHint = stringResource(2131951793)
        // The state field is read-only, since it is disabled and its onValueChange does nothing.
        // Tapping it calls onStateClicked, and the chosen jurisdiction comes back as stateName.
        // Semantics present it as a dropdown, with the hint as its state description. Its error
        // comes from jurisdictionMissing, and its supporting text is always shown.
        manageVehicleTextField(
            value = uiState.stateName,
            onValueChange = {},
            label = stateLabel,
            isEditable = uiState.top.isEditable,
            modifier = Modifier
                .clip(AppTheme.shapes.medium)
                .clickable { onStateClicked() }
                .clearAndSetSemantics {
                    contentDescription = stateLabel + uiState.stateName
                    role = Role.DropdownList
                    stateDescription = stateHint
                },
            isError = uiState.jurisdictionMissing,
            supportingText = stringResource(2131951975),
            enabled = false
        )
        if (uiState.top.isLocked) {
        }
        // The nickname field passes no keyboard options, so it keeps the default IME action.
        manageVehicleTextField(
            value = uiState.nickname,
            onValueChange = { onAction(ManageVehicleAction.NicknameChanged(it)) },
            label = stringResource(2131952871),
            isEditable = uiState.top.isEditable,
            singleLine = true
        )
    }
}

/**
 * A single isEditable check picks AppTextField or DisplayTextField and passes both the same
 * arguments, so callers never have to branch.
 */
@Composable
private fun manageVehicleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isEditable: Boolean,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    supportingText: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    if (isEditable) {
        AppTextField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            label = label,
            isError = isError,
            supportingText = supportingText,
            enabled = enabled,
            singleLine = singleLine,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions
        )
    } else {
        DisplayTextField(
            modifier = modifier,
            value = value,
            onValueChange = onValueChange,
            label = label,
            isError = isError,
            supportingText = supportingText,
            enabled = enabled,
            singleLine = singleLine,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions
        )
    }
}

/**
 * The row lays out the switch, then the title with an optional icon, then an info button. The
 * subtitle is never drawn as text; it serves only as the info button's content description. The
 * title is also passed to the switch as its label.
 */
@Composable
private fun switchListItem(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    onClick: () -> Unit,
    subtitle: String,
    modifier: Modifier = Modifier,
    icon: Int? = null
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        PassSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            label = title
        )
        HorizontalSpacer(AppTheme.spacing.small)
        // weight(1f) gives the title the leftover width, which pushes the info button to the
        // trailing edge.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(text = title)
            if (icon != null) {
                HorizontalSpacer(AppTheme.spacing.small)
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    tint = AppTheme.colors.primary
                )
            }
        }
        // onClick fires only from this button, not from taps on the rest of the row.
        IconButton(onClick = onClick) {
            Icon(
                painter = painterResource(2131231317),
                contentDescription = subtitle,
                tint = AppTheme.colors.onSurface
            )
        }
    }
}
