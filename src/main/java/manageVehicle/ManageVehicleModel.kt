/*
 * Holds what the add and edit vehicle screen needs: the immutable form state, the one-time effects
 * sent to the controller and the actions the form sends in. ManageVehicleUiState is a data class
 * whose getters compute from the stored fields on each read, so validity, the top bar and the date
 * and time texts follow the latest copy. GatedMode tells setup from management, and DialogState
 * says which dialog is open, if any.
 */
package manageVehicle

import android.content.res.Configuration
import androidx.annotation.StringRes
import jurisdiction.JurisdictionSelection
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/** What the add / edit vehicle screen shows; [ManageVehicleViewModel] keeps it. */
data class ManageVehicleUiState(
    val licensePlateNumber: String = "",
    val nickname: String = "",
    val jurisdictionSelection: JurisdictionSelection? = null,
    val countryCode: String? = null,
    val subdivisionCode: String? = null,
    /** The vehicle is a rental that expires at [date], [hour]:[minute] (device time). */
    val showExpires: Boolean = false,
    val date: LocalDate? = null,
    val hour: Int? = null,
    val minute: Int? = null,
    val saveEnabled: Boolean = true,
    /** The gated auto-reload switch; null when it isn't offered. */
    val updatedAutoReload: Boolean? = null,
    val gatedVehicles: List<Long>? = null,
    val gated: GatedMode = GatedMode.Manage(null, lprEnabled = false),
    val loading: LoadingState = LoadingState.NONE,
    val error: ErrorContent? = null,
    @StringRes val validationError: Int? = null,
    val jurisdictionMissing: Boolean = false,
    val dialog: DialogState = DialogState.None
) {
    /**
     * A valid form needs no plate validation error and no missing jurisdiction; saveEnabled plays
     * no part here and is read only by isInvalid.
     */
    val isFormValid: Boolean get() = validationError == null && !jurisdictionMissing

    val top: TopBarState
        get() = if (gated.vehicleId == null) TopBarState.Add else TopBarState.Edit(isComplete = jurisdictionSelection != null)

    val isInvalid: Boolean get() = !saveEnabled

    val isPlateError: Boolean get() = validationError != null

    val stateName: String get() = jurisdictionSelection?.name.orEmpty()

    /**
     * Uses the MEDIUM date style in the default locale, unlike rentalTimeText, which takes the
     * configuration's locale; a null date gives an empty string.
     */
    val rentalDateText: String get() = date?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).orEmpty()

    /** The expiry time in the configuration's locale; empty until an hour and minute are set. */
    fun rentalTimeText(configuration: Configuration): String {
        // The elvis returns leave early when either field is null; LocalTime.of throws for an hour
        // outside 0..23 or a minute outside 0..59, while hour 7 and minute 5 format as a short
        // time such as 7:05 AM in English.
        val time = LocalTime.of(hour ?: return "", minute ?: return "")
        // Configuration.locales needs API 24; index 0 is the first locale in the configuration's
        // list.
        return time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(configuration.locales[0]))
    }
}

/** Setup: the vehicle is set up for a gated (licence-plate) entry; Manage: edited from the vehicle list. */
sealed class GatedMode {
    abstract val vehicleId: Long?
    /** Whether licence-plate parking is being switched on. */
    abstract val isEnable: Boolean

    /**
     * In Setup, isEnable follows useLPR and ignores lprEnabled; in Manage, it follows lprEnabled.
     */
    data class Setup(val useLPR: Boolean, override val vehicleId: Long?, val lprEnabled: Boolean) : GatedMode() {
        override val isEnable: Boolean get() = useLPR
    }

    data class Manage(override val vehicleId: Long?, val lprEnabled: Boolean) : GatedMode() {
        override val isEnable: Boolean get() = lprEnabled
    }
}

enum class LoadingState {
    NONE, LOADING;

    val isLoading: Boolean get() = this == LOADING
}

data class ErrorContent(@StringRes val message: Int)

/** The top bar: adding a new vehicle, or editing one (complete once it has a jurisdiction). */
sealed class TopBarState {
    abstract val isNew: Boolean
    /**
     * Neither Add nor Edit overrides isLocked, so isEditable is true for both.
     */
    open val isLocked: Boolean get() = false
    val isEditable: Boolean get() = !isLocked

    object Add : TopBarState() {
        override val isNew: Boolean get() = true
    }

    data class Edit(val isComplete: Boolean) : TopBarState() {
        override val isNew: Boolean get() = false
    }
}

sealed class DialogState {
    object None : DialogState()
    object RentalInfo : DialogState()
    object ExtraOptionInfo : DialogState()
    /**
     * The pickers carry the values the dialog opens with; null means none has been chosen yet.
     */
    data class DatePicker(val date: LocalDate?) : DialogState()
    data class TimePicker(val hour: Int?, val minute: Int?) : DialogState()
}

/**
 * One-time events for the controller: a message, an error, a generic error, or Close, which pops
 * the screen.
 */
sealed class ManageVehicleEffect {
    data class ShowMessage(@StringRes val message: Int) : ManageVehicleEffect()
    data class ShowError(@StringRes val message: Int) : ManageVehicleEffect()
    object ShowGenericError : ManageVehicleEffect()
    object Close : ManageVehicleEffect()
}

/**
 * Actions reach the view model through dispatch, from the form's onAction and from the
 * jurisdiction picker's result.
 */
sealed class ManageVehicleAction {
    data class ErrorChanged(val content: ErrorContent?) : ManageVehicleAction()
    data class LicensePlateNumberChanged(val value: String) : ManageVehicleAction()
    data class JurisdictionChanged(val value: JurisdictionSelection?) : ManageVehicleAction()
    data class CountryCodeChanged(val value: String?) : ManageVehicleAction()
    data class SubdivisionCodeChanged(val value: String?) : ManageVehicleAction()
    data class NicknameChanged(val value: String) : ManageVehicleAction()
    /**
     * The hour and minute here are never null, while the state keeps them nullable until a time is
     * picked.
     */
    data class TimeChanged(val hour: Int, val minute: Int) : ManageVehicleAction()
    data class ExpiryEnabledChanged(val value: Boolean) : ManageVehicleAction()
    data class DateChanged(val value: LocalDate?) : ManageVehicleAction()
    data class SaveEnabledChanged(val value: Boolean) : ManageVehicleAction()
    data class AutoReloadChanged(val value: Boolean) : ManageVehicleAction()
    data class ShowDialog(val value: DialogState) : ManageVehicleAction()
    object Delete : ManageVehicleAction()
    object Save : ManageVehicleAction()
    object CancelClick : ManageVehicleAction()
}
