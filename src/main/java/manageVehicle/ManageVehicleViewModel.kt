/*
 * Backs a screen for adding, editing and deleting a vehicle. initialize seeds the state from the
 * screen's arguments and starts the loads for jurisdiction, wallets, user and vehicle; dispatch
 * then routes each user action to a setter or an operation. All screen data lives in one
 * MutableStateFlow that is replaced by copy. One-shot events such as messages, errors and closing
 * go through a Channel that is exposed as effectStream. save validates the form, adds or updates
 * the vehicle, and in Manage mode may then change the user's gated vehicle list before closing.
 */
package manageVehicle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import io.parking.core.R
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Either
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.isAutoReloadValid
import io.parking.core.data.wallet.WalletRepository
import jurisdiction.JurisdictionSelection
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import javax.inject.Inject

class ManageVehicleViewModel @Inject constructor(
    private val vehicleRepository: VehicleRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    private val settingsRepository: ConfigRepository,
    private val jurisdictionRepository: JurisdictionRepository,
    private val walletRepository: WalletRepository
) : ViewModel() {

    /**
     * Written only by loadWallets and read by loadUser. It stays false until wallets load
     * successfully, and while false loadUser sets updatedAutoReload to null.
     */
    private var autoReloadValid: Boolean = false

    private val _uiState = MutableStateFlow(ManageVehicleUiState())
    val uiState: StateFlow<ManageVehicleUiState> = _uiState.asStateFlow()
    /**
     * A Channel created with no capacity is rendezvous, so each send suspends until the
     * effectStream collector receives the effect. Each effect is delivered to one collector, once.
     */
    private val _effects = Channel<ManageVehicleEffect>()
    val effectStream: Flow<ManageVehicleEffect> = _effects.receiveAsFlow()

    /**
     * A gated token selects Setup mode and skips the wallet and user loads. Otherwise loadData
     * starts and Manage mode is used. The jurisdiction lookup runs only when both codes are given.
     * A null vehicleId loads nothing here, and save later treats it as adding a new vehicle.
     */
    fun initialize(
        vehicleId: Long?,
        hasGatedToken: Boolean,
        lprEnabled: Boolean,
        useLPR: Boolean,
        countryCode: String?,
        subdivisionCode: String?
    ) {
        if (countryCode != null && subdivisionCode != null) {
            initJurisdiction(countryCode, subdivisionCode)
        }
        val mode = if (hasGatedToken) {
            GatedMode.Setup(
                useLPR = useLPR,
                vehicleId = vehicleId,
                lprEnabled = lprEnabled
            )
        } else {
            // loadData only launches a coroutine, so it returns before any wallet or user data
            // arrives.
            loadData(vehicleId)

            GatedMode.Manage(
                vehicleId,
                lprEnabled = lprEnabled
            )
        }
        _uiState.update { it.copy(gated = mode) }

        if (vehicleId != null) {
            loadVehicle(vehicleId)
        }
    }

    fun dispatch(action: ManageVehicleAction) {
        when (action) {
            is ManageVehicleAction.ErrorChanged -> setError(action.content)
            is ManageVehicleAction.LicensePlateNumberChanged -> setLicensePlateNumber(action.value)
            is ManageVehicleAction.JurisdictionChanged -> setJurisdiction(action.value)
            is ManageVehicleAction.CountryCodeChanged -> setCountryCode(action.value)
            is ManageVehicleAction.SubdivisionCodeChanged -> setSubdivisionCode(action.value)
            is ManageVehicleAction.NicknameChanged -> setNickname(action.value)
            is ManageVehicleAction.TimeChanged -> setTime(action.hour, action.minute)
            is ManageVehicleAction.ExpiryEnabledChanged -> setExpiryEnabled(action.value)
            is ManageVehicleAction.DateChanged -> setDate(action.value)
            is ManageVehicleAction.SaveEnabledChanged -> setSaveEnabled(action.value)
            is ManageVehicleAction.AutoReloadChanged -> setGated(action.value)
            is ManageVehicleAction.Delete -> deleteVehicle()
            is ManageVehicleAction.Save -> save()
            is ManageVehicleAction.ShowDialog -> _uiState.update { it.copy(dialog = action.value) }
            is ManageVehicleAction.CancelClick -> viewModelScope.launch { _effects.send(ManageVehicleEffect.Close) }
        }
    }

    /**
     * Waits for the first SUCCESS emission of the countries, then finds the country by code and a
     * subdivision whose code after the first dash equals subdivisionCode. For example, "US-CA"
     * splits to ["US","CA"], so it matches "CA"; a code without a dash compares as "". No match
     * leaves the state unchanged. The coroutine waits until viewModelScope is cancelled if SUCCESS
     * never comes.
     */
    private fun initJurisdiction(countryCode: String, subdivisionCode: String) {
        viewModelScope.launch {
            jurisdictionRepository
                .loadCountries()
                .asFlow()
                .filter { it.status == Status.SUCCESS }
                .first()
                .data
                ?.firstOrNull { it.code == countryCode }
                ?.subdivisions
                ?.firstOrNull { it.code.split("-").getOrElse(1) { "" } == subdivisionCode }
                ?.let { subdivision ->
                    _uiState.update {
                        // The stored selection uses the subdivision's display name but the codes
                        // as passed in. loadVehicle also writes jurisdictionSelection, so
                        // whichever coroutine finishes last sets the value.
                        it.copy(
                            jurisdictionSelection = JurisdictionSelection(
                                subdivision.name,
                                subdivisionCode,
                                countryCode
                            )
                        )
                    }
                }
        }
    }

    private fun setJurisdiction(jurisdictionSelection: JurisdictionSelection?) {
        _uiState.update { it.copy(jurisdictionSelection = jurisdictionSelection) }
    }

    private fun setError(content: ErrorContent?) {
        _uiState.update { it.copy(error = content) }
    }

    private fun setLicensePlateNumber(value: String) {
        _uiState.update { it.copy(licensePlateNumber = value) }
    }

    private fun setNickname(value: String) {
        _uiState.update { it.copy(nickname = value) }
    }

    /**
     * Reads the server value as "yyyy-MM-dd HH:mm:ss" in UTC and converts it to device-local date,
     * hour and minute. For example, 12:30:00 on a device at UTC+2 becomes hour 14, minute 30. A
     * null value leaves the state as it is.
     */
    private fun setExpiresAt(value: String?) {
        if (value != null) {
            try {
                val dateTime = LocalDateTime.parse(
                    value,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                )
                val localZonedDateTime = dateTime.atOffset(
                    ZoneOffset.UTC
                )
                    .toInstant().atZone(
                        ZoneId.systemDefault()
                    ).toLocalDateTime()
                _uiState.update {
                    it.copy(
                        showExpires = true,
                        date = localZonedDateTime.toLocalDate(),
                        hour = localZonedDateTime.hour,
                        minute = localZonedDateTime.minute
                    )
                }
            } catch (exception: Exception) {
                // A value that fails to parse only hides the expiry; any earlier date, hour and
                // minute stay in the state.
                _uiState.update { it.copy(showExpires = false) }
            }
        }
    }

    private fun setCountryCode(value: String?) {
        _uiState.update { it.copy(countryCode = value) }
    }

    private fun setSubdivisionCode(value: String?) {
        _uiState.update { it.copy(subdivisionCode = value) }
    }

    private fun setSaveEnabled(value: Boolean) {
        _uiState.update { it.copy(saveEnabled = value) }
    }

    /**
     * Stores the user's auto reload choice, which save passes on through toggleGatedVehicle.
     */
    private fun setGated(value: Boolean) {
        _uiState.update { it.copy(updatedAutoReload = value) }
    }

    private fun setExpiryEnabled(value: Boolean) {
        _uiState.update { it.copy(showExpires = value) }
    }

    private fun setDate(value: LocalDate?) {
        _uiState.update { it.copy(date = value) }
    }

    private fun setTime(hour: Int, min: Int) {
        _uiState.update { it.copy(hour = hour, minute = min) }
    }

    private fun setLoading(value: LoadingState) {
        _uiState.update { it.copy(loading = value) }
    }

    /**
     * Wallets load first because loadUser reads autoReloadValid, which loadWallets sets.
     */
    private fun loadData(vehicleId: Long?) {
        viewModelScope.launch {
            loadWallets()

            loadUser(vehicleId)
        }
    }

    /**
     * updateAutoReload gets a Boolean only when all four hold: the user has a gated user token,
     * the licence plate entry flag is on, the LPR auto reload setting is on, and the wallets are
     * valid. Otherwise it is null, and toggleGatedVehicle then does nothing. A status other than
     * SUCCESS or ERROR leaves loading shown.
     */
    private suspend fun loadUser(vehicleId: Long?) {
        setLoading(LoadingState.LOADING)
        val resource = userRepository.loadAsync()
        when (resource.status) {
            Status.SUCCESS -> {
                val userGated = resource.data?.gated
                val gatedToken = userGated?.gatedToken

                if (gatedToken?.userToken != null
                    && settingsRepository.getCurrentConfig().featureFlags.licencePlateEntryEnabled
                    && settingsProvider.getLprAutoReloadEnabled()
                    && autoReloadValid
                ) {
                    // The value is true only when vehicleId is among the user's gated vehicle ids.
                    // A null vehicleId, as for a new vehicle, is never in the list, so it gives
                    // false.
                    val gatedVehicles = userGated?.vehicles?.map { v -> v.id }
                    _uiState.update { state ->
                        state.copy(
                            updatedAutoReload = gatedVehicles != null && vehicleId in gatedVehicles,
                            gatedVehicles = gatedVehicles
                        )
                    }
                } else {
                    _uiState.update { it.copy(updatedAutoReload = null) }
                }

                setLoading(LoadingState.NONE)
            }
            Status.ERROR -> {
                setLoading(LoadingState.NONE)
            }
            else -> Unit
        }
    }

    /**
     * Forces a refresh and uses the first emission that is no longer LOADING. An empty wallet list
     * becomes null through takeIf and so gives false. A single wallet with an expired card or
     * reload also makes the result false.
     */
    private suspend fun loadWallets() {
        val resource = walletRepository.getWallets(refresh = true)
            .asFlow()
            .first { it.status != Status.LOADING }

        // auto reload is only valid when at least one wallet exists and none is invalid or expired
        val autoReloadValid = resource.status == Status.SUCCESS &&
                resource.data?.takeIf { it.isNotEmpty() }?.all { wallet ->
                    wallet.isAutoReloadValid()
                            && wallet.reload?.isExpired() != true
                            && wallet.card?.isExpired() != true
                } ?: false

        this.autoReloadValid = autoReloadValid
    }

    /**
     * Validation runs first so that validationError and jurisdictionMissing are current before
     * isFormValid is read.
     */
    private fun save() {
        validateLicensePlate()

        if (!uiState.value.isFormValid) {
            return
        }

        val jurisdiction = uiState.value.jurisdictionSelection
        val vehicleId = uiState.value.gated.vehicleId

        // Falls back to the country code when no subdivision is chosen, and to an empty string
        // when there is no selection at all.
        val stateCode = jurisdiction?.stateCode ?: jurisdiction?.countryCode ?: ""

        val licensePlateNumber = uiState.value.licensePlateNumber

        val nickname = uiState.value.nickname

        val expiresAt = formatExpiresAt()

        // The vehicle id held in the gated mode decides between update and add.
        val flow = if (vehicleId != null) {
            vehicleRepository.update(
                vehicleId,
                stateCode,
                licensePlateNumber,
                nickname,
                expiresAt
            )
        } else {
            vehicleRepository.addNew(
                stateCode,
                licensePlateNumber,
                nickname,
                expiresAt
            )
        }

        flow.asFlow()
            .onEach { resource ->
                when (resource.status) {
                    Status.LOADING -> {
                        setLoading(LoadingState.LOADING)
                    }
                    Status.SUCCESS -> {
                        setLoading(LoadingState.NONE)

                        // A SUCCESS result without data ends here, with no message and no Close.
                        val vehicle = resource.data ?: return@onEach
                        val gated = uiState.value.gated
                        // Only Manage mode touches gated vehicles; Setup gives false.
                        // toggleGatedVehicle returns true only after a 409, once it has already
                        // sent its own message, so the enable or disable prompt below is skipped
                        // only in that case.
                        val gatedResult = if (gated is GatedMode.Manage) {
                            toggleGatedVehicle(vehicle.id)
                        } else {
                            false
                        }

                        if (!gatedResult) {
                            _effects.send(
                                ManageVehicleEffect.ShowMessage(
                                    if (gated.isEnable) {
                                        R.string.manageVehicle_prompt_enableGated
                                    } else {
                                        R.string.manageVehicle_prompt_disableGated
                                    }
                                )
                            )
                        }

                        // Every successful save with data ends with Close, sent after any message.
                        _effects.send(ManageVehicleEffect.Close)
                    }
                    Status.ERROR -> {
                        setLoading(LoadingState.NONE)

                        // Only error codes from 400 to 500 inclusive show the unsaved message.
                        // Other failures only clear loading, and the screen stays open.
                        resource.error?.code?.takeIf { it in 400..500 }?.let {
                            _effects.send(ManageVehicleEffect.ShowError(R.string.manageVehicle_prompt_vehicleUnsaved))
                        }
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * An empty plate error takes precedence over the format check. The format check runs only when
     * the config flag is on and accepts only ASCII letters and digits, so "AB 123" and "AB-123"
     * both fail. The same update also records whether a jurisdiction is missing.
     */
    private fun validateLicensePlate() {
        val error = when {
            uiState.value.licensePlateNumber.isEmpty() -> R.string.common_licensePlateNumberEmptyError
            settingsRepository.getCurrentConfig().isLicensePlateValidationEnabled -> {
                val isValidLicensePlateNumber =
                    uiState.value.licensePlateNumber.matches(Regex("^[a-zA-Z0-9]*$"))

                if (isValidLicensePlateNumber) {
                    null
                } else {
                    R.string.common_licensePlateNumberInvalidError
                }
            }
            else -> null
        }

        _uiState.update { it.copy(validationError = error, jurisdictionMissing = uiState.value.jurisdictionSelection == null) }
    }

    /**
     * Returns null if date, hour or minute is missing, or if expiry is switched off. Otherwise it
     * combines them in the device zone and returns Instant.toString in UTC. For example, 14:30
     * local at UTC+2 gives a time part of 12:30:01Z. This outgoing format differs from the one
     * setExpiresAt parses.
     */
    private fun formatExpiresAt(): String? {
        if (uiState.value.date == null || uiState.value.hour == null || uiState.value.minute == null) {
            return null
        }

        if (!uiState.value.showExpires) {
            return null
        }

        val expires = LocalDateTime.of(
            uiState.value.date!!,
            LocalTime.of(
                uiState.value.hour!!,
                uiState.value.minute!!,
                1 // seconds are fixed at 1
            )
        ).atZone(ZoneId.systemDefault())

        return expires.toInstant().toString()
    }

    /**
     * A null id does nothing. On success the screen shows the removal message and closes; on error
     * it shows the error and stays open.
     */
    private fun deleteVehicle() {
        val vehicleId = uiState.value.gated.vehicleId

        if (vehicleId != null) {
            vehicleRepository.delete(vehicleId)
                .asFlow()
                .onEach { resource ->
                    when (resource.status) {
                        Status.LOADING -> {
                            setLoading(LoadingState.LOADING)
                        }
                        Status.SUCCESS -> {
                            setLoading(LoadingState.NONE)

                            _effects.send(ManageVehicleEffect.ShowMessage(R.string.manageVehicle_prompt_removeVehicleSuccess))
                            _effects.send(ManageVehicleEffect.Close)
                        }
                        Status.ERROR -> {
                            setLoading(LoadingState.NONE)

                            _effects.send(ManageVehicleEffect.ShowError(R.string.manageVehicle_prompt_removeVehicleError))
                        }
                    }
                }
                .launchIn(viewModelScope)
        }
    }

    /**
     * Fills the plate, the jurisdiction and the nickname, using "" when the nickname is null. The
     * stateCode is the part of the subdivision after the first dash, and null when there is no
     * subdivision or no dash. The expiry is then applied through setExpiresAt.
     */
    private fun loadVehicle(vehicleId: Long) {
        viewModelScope.launch {
            setLoading(LoadingState.LOADING)
            when (val result = vehicleRepository.getByIdAsync(vehicleId)) {
                is Either.Success -> {
                    val vehicle = result.value
                    _uiState.update { state ->
                        state.copy(
                            licensePlateNumber = vehicle.licensePlateNumber,
                            jurisdictionSelection = JurisdictionSelection(
                                name = vehicle.jurisdiction.name,
                                stateCode = vehicle.jurisdiction.subdivision?.split("-")
                                    ?.getOrNull(1),
                                countryCode = vehicle.jurisdiction.countryCode
                            ),
                            nickname = vehicle.nickname ?: ""
                        )
                    }
                    setExpiresAt(vehicle.expiresAt)
                    setLoading(LoadingState.NONE)
                }
                is Either.Error -> {
                    // A 404 gets the not-found message; every other error gets the generic one.
                    if (result.value.errorCode == 404) {
                        _effects.send(ManageVehicleEffect.ShowError(R.string.common_vehicleNotFoundError))
                    } else {
                        _effects.send(ManageVehicleEffect.ShowGenericError)
                    }
                    // Loading stays shown for one second after the error effect, then the screen
                    // closes.
                    delay(1000L)
                    setLoading(LoadingState.NONE)
                    _effects.send(ManageVehicleEffect.Close)
                }
            }
        }
    }

    /**
     * Fetches all vehicles, keeps those whose ids are in vehicleIds, and sends them to
     * updateForObriNixAsync with true. It returns true only on a 409, after sending a message
     * chosen by gated.isEnable. Success, other errors and missing vehicle data all return false.
     */
    private suspend fun updateGatedVehicles(vehicleIds: List<Long>): Boolean {
        setLoading(LoadingState.LOADING)

        val data = vehicleRepository.getAllAsync().data ?: return let {
            setLoading(LoadingState.NONE)
            false
        }

        val vehicles = data.filter { it.id in vehicleIds }

        val result =
            userRepository.updateForObriNixAsync(
                true,
                vehicles
            )
        setLoading(LoadingState.NONE)

        return when (result) {
            is Either.Success -> false
            is Either.Error -> {
                if (result.value.errorCode == 409) {
                    val messageResId = if (uiState.value.gated.isEnable) R.string.manageVehicle_prompt_enableUpdateGatedError else R.string.manageVehicle_prompt_disableUpdateGatedError

                    _effects.send(ManageVehicleEffect.ShowMessage(messageResId))

                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Returns false without a call when the gated list or the auto reload choice is null. For
     * example, with gated vehicles [3,7], a true choice for vehicle 5 gives [3,7,5], which
     * differs, so the update runs. A false choice for vehicle 5 gives [3,7], which is unchanged,
     * so it returns false. A true choice for vehicle 3 gives [3,7,3], which also differs, so the
     * update runs.
     */
    private suspend fun toggleGatedVehicle(vehicleId: Long): Boolean {
        val gatedVehicles = uiState.value.gatedVehicles ?: return false
        val updatedAutoReload = uiState.value.updatedAutoReload ?: return false

        val updatedVehicles = if (updatedAutoReload) gatedVehicles + vehicleId else gatedVehicles - vehicleId

        return if (updatedVehicles != gatedVehicles) {
            updateGatedVehicles(updatedVehicles)
        } else {
            false
        }
    }
}
