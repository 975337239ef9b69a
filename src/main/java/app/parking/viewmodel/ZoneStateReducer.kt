/*
 * Computes the parking flow's next ParkingViewModel.ViewState from the current state and one
 * Action, from zone entry through space or vehicle choice, rates and quote. The companion declares
 * the action classes, and each one hands a single payload to Action, which reduce reads back as
 * value. reduce dispatches on the action's class and passes errors, space details and zone
 * availability to private helpers, while three small step functions pick the next screen from zone
 * data. Every branch returns either a copy of the given state, a copy of a fresh default
 * ViewState, or the input itself. The fetched and checked flags are set on loading actions and
 * cleared by the error branches and the change resets.
 */
package app.parking.viewmodel

import android.location.Location
import app.parking.viewmodel.ParkingViewModel.Screen.*
import app.parking.viewmodel.ParkingViewModel.ViewState.Type as ErrorCode
import io.parking.core.config.AppConfig
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import ui.base.Action

/**
 * Holds no fields, so a single instance can reduce any number of states; reduce is its only
 * non-private method.
 */
internal class ZoneStateReducer {

    /**
     * The action types reduce understands. Most keep their payload private and reduce reads it
     * through Action's value. A few expose it as a public val, which reduce then uses directly
     * with its exact type.
     */
    companion object {

        /**
         * The wrapped value is always passed to Action as null. `any` shows up only in toString
         * and data-class equality; buttonType, when given, is the duration mode the later quote asks for.
         */
        data class EnterZoneStateSkipped(private val any: Any?, val buttonType: CreateSessionController.DurationMode?) : Action<Any?>(null) {
            /**
             * The toString labels here and below do not always match the class names, such as
             * "ActionSkipEnterZoneState" for EnterZoneStateSkipped, so search logs by label.
             */
            override fun toString() = "ActionSkipEnterZoneState(any=$any, buttonType=$buttonType)"
        }
        /**
         * reduce turns a null value into false and moves to CARD_FETCHED in either case.
         */
        data class PaymentCardFetched(private val hasCard: Boolean) : Action<Boolean>(hasCard) {
            override fun toString() = "ActionPaymentCardFetched(hasCard=$hasCard)"
        }
        /**
         * The flag picks CHOOSE_DURATION over ENTER_RATE once valid rates load. It is carried
         * across every reset to a default state.
         */
        data class MaxPurchaseScreenShown(val show: Boolean) : Action<Boolean>(show) {
            override fun toString() = "ActionShowMaxPurchaseScreen(show=$show)"
        }
        /**
         * reduce treats QuoteLoading exactly like QuoteLoaded, so a non-null quote here already
         * moves to QUOTE_RECEIVED.
         */
        data class QuoteLoading(private val quote: Quote?) : Action<Quote?>(quote) {
            override fun toString() = "ActionFetchQuoteLoading(quote=$quote)"
        }
        data class QuoteLoaded(private val quote: Quote?) : Action<Quote?>(quote) {
            override fun toString() = "ActionFetchQuoteLoaded(quote=$quote)"
        }
        data class RatesLoaded(private val rate: Rate?) : Action<Rate?>(rate) {
            override fun toString() = "ActionFetchRatesLoaded(rate=$rate)"
        }
        /**
         * Handled together with RatesLoaded, so a non-null rate here is applied in full, including
         * the reset on invalid rates.
         */
        data class RatesLoading(private val rate: Rate?) : Action<Rate?>(rate) {
            override fun toString() = "ActionFetchRatesLoading(rate=$rate)"
        }
        /**
         * Sends the flow to CHECK_SPACE_AVAILABILITY and clears checkedSpaceAvailability so the
         * check runs for the new space.
         */
        data class UserPickedSpace(val space: Space) : Action<Space>(space) {
            override fun toString() = "ActionUserPickedSpace(space=$space)"
        }
        data class VehicleLoaded(private val vehicle: Vehicle?) : Action<Vehicle?>(vehicle) {
            override fun toString() = "ActionFetchVehicleLoaded(vehicle=$vehicle)"
        }
        data class VehicleLoading(private val vehicle: Vehicle?) : Action<Vehicle?>(vehicle) {
            override fun toString() = "ActionFetchVehicleLoading(vehicle=$vehicle)"
        }
        data class AppSettingsLoaded(private val appSettings: AppConfig) : Action<AppConfig>(appSettings) {
            override fun toString() = "ActionAppSettingsLoaded(appSettings=$appSettings)"
        }

        /**
         * Equality and the hash depend only on availability, with a null availability hashing to
         * 0. This is what a data class would give for this one field.
         */
        class CheckSpaceAvailabilityLoaded protected constructor(private val availability: Space?) : Action<Space?>(availability) {
            override fun hashCode(): Int {
                return availability?.hashCode() ?: 0
            }

            override fun equals(other: Any?): Boolean {
                return this === other || other is CheckSpaceAvailabilityLoaded && this.availability == other.availability
            }

            override fun toString(): String {
                return "ActionCheckSpaceAvailabilityLoaded(availability=$availability)"
            }
        }
        /**
         * Only sets checkedSpaceAvailability and clears fetchedRates; the payload is not read.
         */
        data class CheckSpaceAvailabilityLoading(private val space: Space?) : Action<Space?>(space) {
            override fun toString() = "ActionCheckSpaceAvailabilityLoading(availability=$space)"
        }
        data class CheckZoneAvailabilityLoaded(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionCheckZoneAvailabilityLoaded(availability=$zone)"
        }
        data class CheckZoneAvailabilityLoading(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionCheckZoneAvailabilityLoading(availability=$zone)"
        }
        /**
         * gotPage is copied into newPageFound.
         */
        data class NextSpacePageLoaded(val gotPage: Boolean) : Action<Boolean>(gotPage) {
            override fun toString() = "ActionNextSpacePageLoaded(gotPage=$gotPage)"
        }
        data class NearbyZonesLoaded(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionNearbyZonesLoaded(zones=$zones)"
        }
        data class NearbyZonesLoading(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionNearbyZonesLoading(zones=$zones)"
        }
        /**
         * The payload is ignored; reduce empties nearbyZones and returns to ENTER_ZONE.
         */
        data class NearbyZonesUnavailable(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionNearbyZonesUnavailable(zone=$zone)"
        }
        data class SpacesLoaded(private val spaces: List<Space>?) : Action<List<Space>?>(spaces) {
            override fun toString() = "ActionFetchSpacesLoaded(spaces=$spaces)"
        }
        /**
         * spaces is public because reduce stores it as is, null included, without a screen change.
         */
        data class SpacesLoading(val spaces: List<Space>?) : Action<List<Space>?>(spaces) {
            override fun toString() = "ActionFetchSpacesLoading(spaces=$spaces)"
        }
        /**
         * No branch in reduce handles this class, so it falls to the final else and leaves the
         * state unchanged.
         */
        data class NextSpacePageLoading(private val space: Space?) : Action<Space?>(space) {
            override fun toString() = "ActionNextSpacePageLoading(space=$space)"
        }
        data class UserEnteredSpaceLoaded(private val space: Space?) : Action<Space?>(space) {
            override fun toString() = "ActionFetchUserEnteredSpaceLoaded(space=$space)"
        }
        data class UserEnteredSpaceLoading(private val space: Space?) : Action<Space?>(space) {
            override fun toString() = "ActionFetchUserEnteredSpaceLoading(space=$space)"
        }
        /**
         * reduce stores an empty list as null vehicles.
         */
        data class VehiclesLoaded(private val vehicles: List<Vehicle>?) : Action<List<Vehicle>?>(vehicles) {
            override fun toString() = "ActionFetchVehiclesLoaded(vehicles=$vehicles)"
        }
        data class VehiclesLoading(private val vehicles: List<Vehicle>?) : Action<List<Vehicle>?>(vehicles) {
            override fun toString() = "ActionFetchVehiclesLoading(vehicles=$vehicles)"
        }
        data class SingleZoneLoaded(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionFetchSingleZoneLoaded(zone=$zone)"
        }
        /**
         * Handled together with SingleZoneLoaded, so a non-null zone here already selects it.
         */
        data class SingleZoneLoading(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionFetchSingleZoneLoading(zone=$zone)"
        }
        /**
         * reduce branches on how many zones arrive: none, one or several.
         */
        data class UserEnteredZonesLoaded(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionFetchUserEnteredZoneLoaded(zones=$zones)"
        }
        /**
         * No branch in reduce handles this class, so the state passes through unchanged.
         */
        data class UserEnteredZonesLoading(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionFetchUserEnteredZoneLoading(zones=$zones)"
        }
        data class RecentZonesLoaded(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionRecentZonesLoaded(zones=$zones)"
        }
        data class RecentZonesLoading(private val zones: List<Zone>?) : Action<List<Zone>?>(zones) {
            override fun toString() = "ActionRecentZonesLoading(zones=$zones)"
        }
        /**
         * The Boolean payload is never read; reduce always goes to ENTER_RATE.
         */
        data class EnterRate(private val openRatesScreen: Boolean) : Action<Boolean>(openRatesScreen) {
            override fun toString() = "ActionEnterRate(openRatesScreen=$openRatesScreen)"
        }
        data class ErrorOccurred(val errorWrapper: ErrorWrapper) : Action<ErrorWrapper>(errorWrapper) {
            override fun toString() = "ActionError(errorWrapper=$errorWrapper)"
        }
        /**
         * httpErrorCode defaults to 0, which is outside 500..599. A FETCH_RATES_FAILED error
         * without a code is therefore handled as a non-server error. errorMessage is searched for
         * the zone-closed marker on FETCH_QUOTE_FAILED.
         */
        data class ErrorWrapper(
            val errorType: ErrorCode,
            val httpErrorCode: Int = 0,
            val errorMessage: String? = null
        ) {
            override fun toString() =
                "ErrorActionWrapper(errorType=$errorType, httpErrorCode=$httpErrorCode, errorMessage=$errorMessage)"
        }

        data class EvZonesOnlyChanged(val evOnly: Boolean) : Action<Boolean>(evOnly) {
            override fun toString() = "ActionEvZonesOnly(evOnly=$evOnly)"
        }
        /**
         * The zone payload is not read by reduce.
         */
        data class UserNavigatedToPayment(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionUserNavigatedToPayment(zone=$zone)"
        }
        data class UserPickedVehicle(val vehicle: Vehicle) : Action<Vehicle>(vehicle) {
            override fun toString() = "ActionUserPickedVehicle(vehicle=$vehicle)"
        }
        data class UserPickedZone(val zone: Zone) : Action<Zone>(zone) {
            override fun toString() = "ActionUserPickedZone(zone=$zone)"
        }
        /**
         * The zone payload is not read; reduce clears the selected zone whatever is passed.
         */
        data class ZoneUnavailableInMultiZone(private val zone: Zone? = null) : Action<Zone?>(zone) {
            override fun toString() = "ActionZoneUnavailableInMultiZone(zone=$zone)"
        }
        data class UserPickedZoneByIdLoading(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionUserPickedZoneByIdLoading(zone=$zone)"
        }
        data class UserPickedZoneByIdLoaded(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionUserPickedZoneByIdLoaded(zone=$zone)"
        }
        /**
         * Unlike UserPickedZone, this skips CHECK_ZONE_AVAILABILITY and goes straight to the space
         * or vehicle fetch.
         */
        data class UserSelectedZoneFromFindParking(val zone: Zone) : Action<Zone>(zone) {
            override fun toString() = "ActionUserSelectedZoneFromFindParking(zone=$zone)"
        }
        data class LocationLoaded(private val location: Location?) : Action<Location?>(location) {
            override fun toString() = "ActionLocationLoaded(location=$location)"
        }
        /**
         * Only true changes the state; false returns an unchanged copy.
         */
        data class LocationPermissionUpdated(val enabled: Boolean) : Action<Boolean>(enabled) {
            override fun toString() = "ActionLocationPermissionUpdated(enabled=$enabled)"
        }
        /**
         * The zone payload is not read. A null buttonType becomes SELECTED_DURATION, whereas
         * EnterZoneStateSkipped keeps the previous buttonType on null.
         */
        data class QuoteRequested(private val zone: Zone?, val buttonType: CreateSessionController.DurationMode?) : Action<Zone?>(zone) {
            override fun toString() = "ActionUserRequestedQuote(zone=$zone, buttonType=$buttonType)"
        }
        data class RateEnteredAfterQuoteFetch(private val any: Any?) : Action<Any?>(any) {
            override fun toString() = "ActionEnterRateAfterFetchQuote(any=$any)"
        }
        /**
         * The payload is ignored; reduce always moves on to FETCH_RATES.
         */
        data class UserEnteredAdditionalInfo(private val enteredAdditionalInfo: Boolean) : Action<Boolean>(enteredAdditionalInfo) {
            override fun toString() = "ActionUserEnteredAdditionalInfo(enteredAdditionalInfo=$enteredAdditionalInfo)"
        }
        /**
         * ChangeZone, ChangeVehicle and ChangeSpace ignore their zone payload; reduce uses
         * state.selectedZone instead.
         */
        data class ChangeZone(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionChangeZone(zone=$zone)"
        }
        data class ChangeVehicle(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionChangeVehicle(zone=$zone)"
        }
        data class ChangeSpace(private val zone: Zone?) : Action<Zone?>(zone) {
            override fun toString() = "ActionChangeSpace(zone=$zone)"
        }
        /**
         * Sets changeScene, not screen.
         */
        data class ChangeScreen(val change: Boolean) : Action<Boolean>(change)
        /**
         * Clears only the two message fields and keeps error and screen.
         */
        data class NoticeCleared(private val any: Any?) : Action<Any?>(any)
    }

    /**
     * A null zone or a null item list counts as zero questions. For example, two
     * additionalInfoItems give ENTER_ADDITIONAL_INFO, and zero or null give FETCH_RATES.
     */
    private fun nextStepForZone(zone: Zone?): ParkingViewModel.Screen {
        val additionalInfoQuestions = zone?.additionalInfoItems?.size ?: 0
        return if (additionalInfoQuestions > 0) {
            ParkingViewModel.Screen.ENTER_ADDITIONAL_INFO
        } else {
            ParkingViewModel.Screen.FETCH_RATES
        }
    }

    /**
     * Matches the exact strings "space" and "single". Any other type, including another letter
     * case, gives ENTER_VEHICLE. Only the server-error path of FETCH_RATES_FAILED uses it.
     */
    private fun stepForZoneType(zone: Zone): ParkingViewModel.Screen {
        return if (zone.type == "space" || zone.type == "single") {
            ParkingViewModel.Screen.ENTER_SPACE
        } else {
            ParkingViewModel.Screen.ENTER_VEHICLE
        }
    }

    /**
     * evZonesOnly is checked first, so an EV-only request opens charger selection whatever the
     * zone type. Otherwise "space" or "single" fetch spaces and every other type fetches vehicles.
     */
    private fun stepForVehicles(zone: Zone, evZonesOnly: Boolean): ParkingViewModel.Screen {
        return if (evZonesOnly) {
            ParkingViewModel.Screen.OPEN_EV_CHARGER_SELECTION
        } else if (zone.type == "space" || zone.type == "single") {
            ParkingViewModel.Screen.FETCH_SPACES
        } else {
            ParkingViewModel.Screen.FETCH_VEHICLES
        }
    }

    /**
     * Maps each error type to a screen and flag set; every case records the error type in
     * state.error.
     */
    private fun reduceError(
            state: ParkingViewModel.ViewState,
            action: ErrorOccurred
    ): ParkingViewModel.ViewState {
        val error = action.errorWrapper.errorType
        when (error) {
            // The three retry levels record retryCount 1, 2 and 3 and hide the back button, but
            // keep the current screen.
            ErrorCode.RETRY_FIRST -> {
                return state.copy(showBackButton = false, error = error, retryCount = 1)
            }

            ErrorCode.RETRY_SECOND -> {
                return state.copy(showBackButton = false, error = error, retryCount = 2)
            }

            ErrorCode.RETURN_HOME -> {
                return state.copy(showBackButton = false, error = error, retryCount = 3)
            }

            // Also clears isLoading, which UserPickedZoneByIdLoading set to true.
            ErrorCode.ZONE_NOT_FOUND -> {
                return state.copy(error = error, screen = ENTER_ZONE, isLoading = false)
            }

            ErrorCode.ZONE_AVAILABILITY_CHECK_FAILED -> {
                return state.copy(error = error, screen = ENTER_ZONE, checkedZoneAvailability = false)
            }

            // Returns to ENTER_ZONE and clears both flags the zone check and vehicle loading set,
            // so the flow starts again from zone entry.
            ErrorCode.FETCH_VEHICLES_FAILED -> {
                return state.copy(
                        error = error,
                        screen = ENTER_ZONE,
                        checkedZoneAvailability = false,
                        fetchedVehicles = false
                )
            }

            ErrorCode.FETCH_SPACES_FAILED -> {
                return state.copy(
                        error = error,
                        screen = ENTER_ZONE,
                        checkedZoneAvailability = false,
                        fetchedSpaces = false
                )
            }

            // A 5xx code sends the user back to the zone type's entry step; any other code goes to
            // ENTER_RATE_QUOTE_EXPIRED. For example, 503 with a "space" zone gives ENTER_SPACE,
            // while 404 or the default 0 gives the expired screen. The server-error path needs
            // state.selectedZone to be set, because of the !! on it.
            ErrorCode.FETCH_RATES_FAILED -> {
                val serverErrorRange = 500..599
                val serverError = action.errorWrapper.httpErrorCode in serverErrorRange
                val zoneTypeScreen = if(serverError) {
                    val zone = state.selectedZone!!
                    stepForZoneType(zone)
                } else { ENTER_RATE_QUOTE_EXPIRED }
                // Clears every fetch and check flag from spaces through rates and records whether
                // it was a server error.
                return state.copy(
                        error = error,
                        screen = zoneTypeScreen,
                        showBackButton = true,
                        fetchedSpaces = false,
                        fetchedVehicles = false,
                        checkedSpaceAvailability = false,
                        fetchedRates = false,
                        serverErrorFetchingRates = serverError
                )
            }

            // Is true only when a message exists and contains the ZONE_CLOSED errorType text; a
            // null message gives false through the == true test.
            ErrorCode.FETCH_QUOTE_FAILED -> {
                val quoteFetchError = action.errorWrapper.errorMessage
                        ?.contains(QuoteService.QuoteErrorType.ZONE_CLOSED.errorType) == true
                return state.copy(
                        error = error,
                        screen = ENTER_RATE,
                        errorMessage = action.errorWrapper.errorMessage,
                        fetchedRates = false,
                        fetchedQuote = false,
                        quoteFetchError = quoteFetchError
                )
            }

            ErrorCode.SPACE_NOT_FOUND -> {
                return state.copy(
                        error = error,
                        screen = ENTER_SPACE
                )
            }
            // Unlike SPACE_NOT_FOUND and SPACE_CLOSED, this also clears checkedSpaceAvailability.
            ErrorCode.SPACE_AVAILABILITY_CHECK_FAILED -> {
                return state.copy(
                    error = error,
                    screen = ENTER_SPACE,
                    checkedSpaceAvailability = false
                )
            }
            ErrorCode.SPACE_CLOSED -> {
                return state.copy(
                    error = error,
                    screen = ENTER_SPACE
                )
            }
            else -> {
                // Any other error type only records the error and keeps the current screen and
                // flags.
                return state.copy(error = error)
            }
        }
    }

    /**
     * Dispatches on the action's runtime class. Several branches share one handler for a Loading
     * and Loaded pair, so both members of the pair act the same way.
     */
    fun reduce(
            state: ParkingViewModel.ViewState,
            action: Action<*>
    ): ParkingViewModel.ViewState {

        return when (action) {
            is PaymentCardFetched -> {
                state.copy(hasCard = action.value ?: false, screen = CARD_FETCHED)
            }
            is NearbyZonesLoading, is RecentZonesLoading -> {
                // Both loading actions only mark nearby zones as available.
                state.copy(nearbyZonesAvailable = true)
            }
            is NearbyZonesUnavailable -> {
                // Also sets nearbyZonesAvailable to true, like the loading actions, but empties
                // the list and clears fetchedZoneSuggestions.
                state.copy(nearbyZones = emptyList(),
                        screen = ENTER_ZONE,
                        showBackButton = false,
                        nearbyZonesAvailable = true,
                        fetchedZoneSuggestions = false)
            }
            is NearbyZonesLoaded -> {
                // The payload must be a non-null list here, since the cast to a non-null List
                // throws on null.
                val nearbyZones = action.value as List<Zone>
                // While the user is on ENTER_SPACE, the loaded zones are dropped and only the back
                // button is hidden, so the space screen stays put.
                if (state.screen != ENTER_SPACE) {
                    state.copy(nearbyZones = nearbyZones,
                            screen = ENTER_ZONE,
                            showBackButton = false,
                            fetchedZoneSuggestions = true)
                } else {
                    state.copy(showBackButton = false)
                }
            }
            is AppSettingsLoaded -> {
                state.copy(appSettings = action.value)
            }
            is EnterZoneStateSkipped -> {
                // A null buttonType keeps the one already in the state.
                state.copy(screen = ENTER_ZONE, showBackButton = false, buttonType = action.buttonType ?: state.buttonType)
            }
            is SingleZoneLoading, is SingleZoneLoaded-> {
                // A null zone only marks the lookup as done and leaves screen and selection as
                // they were.
                val zone = action.value as Zone?
                if (zone != null) {
                    state.copy(
                            fetchedUserPickedZone = true,
                            selectedZone = zone,
                            screen = CHECK_ZONE_AVAILABILITY
                    )
                } else {
                    state.copy(fetchedUserPickedZone = true)
                }
            }
            is UserEnteredZonesLoaded -> {
                val zones = action.value
                if (zones != null ) {

                    // For example, an empty list gives ZONE_NOT_FOUND, one zone selects it for the
                    // availability check, and three zones go to MULTI_ZONE_OPTION with all three
                    // listed. A null list is handled like the empty list.
                    val newState: ParkingViewModel.ViewState = when {
                        zones.isEmpty() -> state.copy(
                            error = ErrorCode.ZONE_NOT_FOUND,
                            screen = ENTER_ZONE
                        )

                        zones.size == 1 -> {
                            state.copy(
                                selectedZone = zones.first(),
                                screen = CHECK_ZONE_AVAILABILITY
                            )
                        }

                        else -> {
                            state.copy(
                                multiOptionZones = zones,
                                screen = MULTI_ZONE_OPTION
                            )
                        }
                    }

                    newState
                } else {
                    state.copy(
                        error = ErrorCode.ZONE_NOT_FOUND,
                        screen = ENTER_ZONE
                    )
                }
            }
            is RecentZonesLoaded -> {
                // Needs a non-null list, like NearbyZonesLoaded's cast.
                state.copy(recentZones = action.value as List<Zone>,
                        screen = ENTER_ZONE,
                        showBackButton = false)
            }
            is ZoneUnavailableInMultiZone -> {
                // Clears the selection and both zone flags so a new pick starts from scratch, and
                // shows the back button.
                state.copy(selectedZone = null,
                        screen = ENTER_ZONE,
                        showBackButton = true,
                        fetchedUserPickedZone = false,
                        checkedZoneAvailability = false)
            }
            is UserPickedZone -> {
                state.copy(
                        selectedZone = action.zone,
                        screen = CHECK_ZONE_AVAILABILITY)

            }
            is UserEnteredSpaceLoaded -> {
                val space = action.value
                if (space != null) {
                    // This may stop at CHECK_SPACE_AVAILABILITY or finish the check, depending on
                    // checkedSpaceAvailability.
                    reduceSpaceDetails(state, space)
                } else {
                    state.copy(error = ErrorCode.SPACE_NOT_FOUND, screen = ENTER_SPACE)
                }
            }
            is UserPickedZoneByIdLoading -> {
                state.copy(isLoading = true)
            }
            is UserPickedZoneByIdLoaded -> {
                // The loading branch above set isLoading to true; both outcomes here reset it to
                // false.
                val zone = action.value; if (zone != null) {
                    state.copy(
                            selectedZone = zone,
                            screen = CHECK_ZONE_AVAILABILITY,
                            isLoading = false
                    )
                } else {

                    state.copy(
                            error = ErrorCode.ZONE_NOT_FOUND,
                            screen = ENTER_ZONE,
                            isLoading = false
                    )
                }
            }
            is UserSelectedZoneFromFindParking -> {
                // Passes false as evZonesOnly whatever state.evZonesOnly holds, so this path never
                // opens EV charger selection.
                state.copy(
                        selectedZone = action.zone,
                        screen = stepForVehicles(action.zone, false)
                )
            }
            is CheckZoneAvailabilityLoading -> {
                state.copy(checkedZoneAvailability = true)
            }
            is CheckZoneAvailabilityLoaded -> {
                val zone = action.value
                // A null zone only sets the flag, leaving the screen on the availability check.
                if (zone != null) reduceZoneAvailability(state, zone) else
                    state.copy(checkedZoneAvailability = true)
            }
            is SpacesLoading -> {
                state.copy(spaces = action.spaces, fetchedSpaces = true)
            }
            is SpacesLoaded -> {
                // Results are applied only while on FETCH_SPACES. A late response after the user
                // moved elsewhere returns the state unchanged.
                if (state.screen == FETCH_SPACES) {
                    val spaces = action.value
                    if (spaces != null) {
                        // Replaces the list rather than adding to it, even after
                        // NextSpacePageLoaded.
                        state.copy(spaces = spaces,
                                screen = ENTER_SPACE,
                                showBackButton = true,
                                fetchedSpaces = true)
                    } else {
                        state.copy(fetchedSpaces = true)
                    }
                } else {
                    state
                }
            }
            is NextSpacePageLoaded -> {
                // newPageLoaded makes the next fetch add to the current list.
                // reduceZoneAvailability resets it and newPageFound to false.
                state.copy(screen = FETCH_SPACES,
                        showBackButton = false,
                        fetchedSpaces = false,
                        newPageLoaded = true,
                        newPageFound = action.gotPage)
            }
            is UserEnteredSpaceLoading -> {
                state.copy(showBackButton = false)
            }
            is CheckSpaceAvailabilityLoading -> {
                // Also clears fetchedRates so rates are fetched again for the space being checked.
                state.copy(checkedSpaceAvailability = true, fetchedRates = false)
            }
            is CheckSpaceAvailabilityLoaded -> {
                val space = action.value
                if (space != null) {
                    // An open space takes the zone's next step with no error. A closed one stays
                    // on ENTER_SPACE with SPACE_CLOSED and clears the check flag. Unlike
                    // reduceSpaceDetails, no free-parking case is checked here.
                    state.copy(
                            error = if (space.isOpen) ErrorCode.NONE else ErrorCode.SPACE_CLOSED,
                            selectedSpace = space,
                            screen = if (space.isOpen) nextStepForZone(state.selectedZone) else ENTER_SPACE,
                            checkedSpaceAvailability = space.isOpen
                    )
                } else {
                    state.copy(checkedSpaceAvailability = true)
                }
            }
            is UserPickedSpace -> {
                state.copy(
                        selectedSpace = action.space,
                        screen = CHECK_SPACE_AVAILABILITY,
                        checkedSpaceAvailability = false)
            }
            is VehiclesLoading, is VehicleLoading -> {
                state.copy(fetchedVehicles = true)
            }
            is VehiclesLoaded -> {
                val vehicles = action.value
                if (vehicles != null) {
                    val nextState = ENTER_VEHICLE
                    // An empty list becomes null, while the screen still moves to ENTER_VEHICLE.
                    val vehicles = if (vehicles.isNotEmpty()) vehicles else null
                    state.copy(vehicles = vehicles,
                            screen = nextState,
                            fetchedVehicles = true)
                } else {
                    state.copy(fetchedVehicles = true)
                }
            }
            is VehicleLoaded -> {
                val vehicle = action.value
                if (vehicle != null) {
                    // Setting a vehicle clears fetchedRates and goes to additional info or rates,
                    // depending on the selected zone.
                    state.copy(selectedVehicle = vehicle,
                            screen = nextStepForZone(state.selectedZone),
                            fetchedVehicles = true,
                            fetchedRates = false)
                } else {
                    state.copy(fetchedVehicles = true)
                }
            }
            is UserPickedVehicle -> {
                state.copy(selectedVehicle = action.vehicle,
                        screen = nextStepForZone(state.selectedZone),
                        fetchedRates = false)
            }
            is UserEnteredAdditionalInfo -> {
                state.copy(screen = FETCH_RATES)
            }
            is LocationLoaded -> {
                // location becomes the payload, null included.
                val location = action.value
                if (location != null) {
                    state.copy(location = location)
                } else {
                    state.copy(location = null)
                }
            }
            is RatesLoading, is RatesLoaded -> {
                // RatesLoading and RatesLoaded share this handling; a null rate only sets
                // fetchedRates.
                val rate = action.value as Rate?
                if (rate != null) {
                    // Rates without valid entries discard the whole session state instead of
                    // showing an error over the current screen.
                    if (!rate.hasValidRates) {
                        val lockouts = rate.lockouts
                        // Takes the first lockout's message. A null or empty lockout list gives
                        // null.
                        val lockoutsCustomError =
                            if (lockouts != null) lockouts.firstOrNull()?.message else null
                        // Start over from a default state, keeping only the settings that outlive a failed rate fetch
                        ParkingViewModel.ViewState().copy(
                                showMaxPurchaseScreen = state.showMaxPurchaseScreen,
                                error = ErrorCode.FETCH_RATES_FAILED,
                                errorMessage = rate.closedReasonCode?.errorType,
                                lockoutsCustomError = lockoutsCustomError,
                                appSettings = state.appSettings,
                                evZonesOnly = state.evZonesOnly
                        )
                    } else {
                        // Valid rates open CHOOSE_DURATION when the max purchase screen is on,
                        // otherwise ENTER_RATE, and reset showedQuote so a new quote is shown.
                        state.copy(rate = rate,
                                screen = if (state.showMaxPurchaseScreen) CHOOSE_DURATION else ENTER_RATE,
                                fetchedRates = true,
                                showedQuote = false)
                    }
                } else {
                    state.copy(fetchedRates = true)
                }
            }
            is QuoteRequested -> {
                // Clears both quote flags so the new request starts fresh.
                state.copy(screen = FETCH_QUOTE,
                        buttonType = action.buttonType ?: CreateSessionController.DurationMode.SELECTED_DURATION,
                        fetchedQuote = false,
                        showedQuote = false)
            }
            is QuoteLoading, is QuoteLoaded -> {
                val quote = action.value as Quote?
                if (quote != null) {
                    state.copy(quote = quote, screen = QUOTE_RECEIVED, fetchedQuote = true)
                } else {
                    // A null quote stays on FETCH_QUOTE but still marks the quote as fetched.
                    state.copy(screen = FETCH_QUOTE, fetchedQuote = true)
                }
            }
            is LocationPermissionUpdated -> {
                if (action.enabled) {
                    // Granting permission reloads zone configuration and resets
                    // nearbyZonesAvailable until a nearby or recent zone load sets it again.
                    state.copy(screen = LOAD_ZONE_CONFIGURATION, nearbyZonesAvailable = false)
                } else {
                    state.copy()
                }
            }
            is UserNavigatedToPayment -> {
                // ENTER_RATE with showedQuote true; RateEnteredAfterQuoteFetch produces the
                // same result.
                state.copy(screen = ENTER_RATE, showedQuote = true)
            }
            is ChangeZone -> {
                // Start over from a default state, keeping only the settings that outlive a zone change
                ParkingViewModel.ViewState().copy(
                        showMaxPurchaseScreen = state.showMaxPurchaseScreen,
                        appSettings = state.appSettings,
                        evZonesOnly = state.evZonesOnly
                )
            }
            is ChangeSpace -> {
                // Keeps the zone and marks its availability as already checked, then fetches
                // spaces again. Space, vehicle, rate and quote all fall back to defaults.
                ParkingViewModel.ViewState().copy(
                        selectedZone = state.selectedZone,
                        showMaxPurchaseScreen = state.showMaxPurchaseScreen,
                        screen = FETCH_SPACES,
                        checkedZoneAvailability = true,
                        appSettings = state.appSettings,
                        evZonesOnly = state.evZonesOnly
                )
            }
            is ChangeVehicle -> {
                // Same as ChangeSpace, except that it goes to FETCH_VEHICLES.
                ParkingViewModel.ViewState().copy(
                        selectedZone = state.selectedZone,
                        showMaxPurchaseScreen = state.showMaxPurchaseScreen,
                        screen = FETCH_VEHICLES,
                        checkedZoneAvailability = true,
                        appSettings = state.appSettings,
                        evZonesOnly = state.evZonesOnly
                )
            }
            is EvZonesOnlyChanged -> {
                state.copy(evZonesOnly = action.evOnly)
            }
            is ChangeScreen -> state.copy(changeScene = action.change)
            is NoticeCleared -> state.copy(errorMessage = null, lockoutsCustomError = null)
            is MaxPurchaseScreenShown -> {
                state.copy(showMaxPurchaseScreen = action.show)
            }
            is EnterRate -> {
                // Returns to rate entry and clears both quote flags, unlike
                // RateEnteredAfterQuoteFetch, which sets showedQuote.
                state.copy(screen = ENTER_RATE, fetchedQuote = false, showedQuote = false)
            }
            is RateEnteredAfterQuoteFetch -> {
                state.copy(screen = ENTER_RATE, showedQuote = true)
            }
            is ErrorOccurred -> {
                reduceError(state, action)
            }

            else -> {
                // NextSpacePageLoading and UserEnteredZonesLoading from the companion land here,
                // as does any other Action, and the state is returned unchanged.
                state
            }
        }
    }

    /**
     * Works in two passes. While checkedSpaceAvailability is false, the space is only stored and
     * the flow goes to CHECK_SPACE_AVAILABILITY. Once that flag is true, the space is judged open
     * or closed.
     */
    private fun reduceSpaceDetails(
        state: ParkingViewModel.ViewState,
        space: Space
    ): ParkingViewModel.ViewState {
        if (state.checkedSpaceAvailability) {
            // For example, an open space gives NONE. A closed space with any notification allowing
            // free parking gives FREE_PARKING_COMMUNICATION. Otherwise, including null
            // notifications, it gives SPACE_CLOSED.
            val error =
                if (space.isOpen) ErrorCode.NONE else if (space.notifications?.any { it.freeParkingAllowed } == true) ErrorCode.FREE_PARKING_COMMUNICATION else ErrorCode.SPACE_CLOSED
            val screen = if (space.isOpen) nextStepForZone(state.selectedZone) else ENTER_SPACE
            // Taken from the first free-parking notification even when the space is open; it is
            // null when there is none. It overwrites any earlier errorMessage.
            val zoneClosureMessage =
                space.notifications?.firstOrNull { it.freeParkingAllowed }?.message

            return state.copy(
                error = error,
                selectedSpace = space,
                errorMessage = zoneClosureMessage,
                screen = screen,
                checkedSpaceAvailability = space.isOpen
            )
        } else {
            // The space is kept so the availability check has it; no error is set yet.
            return state.copy(selectedSpace = space, screen = CHECK_SPACE_AVAILABILITY)
        }
    }

    /**
     * Decides open or closed and the next screen for a zone returned by the availability check.
     * The next step is chosen from the type of state.selectedZone, which must be non-null, and
     * then the returned zone replaces selectedZone in the result.
     */
    private fun reduceZoneAvailability(
            state: ParkingViewModel.ViewState,
            zone: Zone
    ): ParkingViewModel.ViewState {
        // Either source counts. For example, occupancy.open true with isOpen false is open, while
        // null occupancy with isOpen false is closed.
        val isOpen = zone.occupancy?.open == true || zone.isOpen
        // Needs at least one charging zone and a non-null notification list with none marked
        // required. An empty notification list passes, but null notifications fail the == true
        // test.
        val isEvChargingZone = !zone.chargingZones.isNullOrEmpty() &&
                (zone.notifications?.all { !it.required } == true)
        // In EV-only mode, opening status is ignored. A closed EV zone passes, while an open zone
        // without chargers gets ZONE_IS_CLOSED.
        val error =
            if (state.evZonesOnly) {
                if (isEvChargingZone) ErrorCode.NONE else ErrorCode.ZONE_IS_CLOSED
            } else {
                if (isOpen) ErrorCode.NONE else ErrorCode.ZONE_IS_CLOSED
            }

        // Every branch below assigns this val once. It tracks whether the error is NONE and
        // becomes checkedZoneAvailability.
        val isZoneAvailable: Boolean
        val screen =
            if (state.evZonesOnly) {
                if (isEvChargingZone) {
                    isZoneAvailable = true
                    stepForVehicles(
                        state.selectedZone!!,
                        true
                    )
                } else {
                    isZoneAvailable = false
                    ENTER_ZONE
                }
            } else {
                if (isOpen) {
                    isZoneAvailable = true
                    stepForVehicles(
                        state.selectedZone!!,
                        false
                    )
                } else {
                    isZoneAvailable = false
                    ENTER_ZONE
                }
            }

        // A failed check returns to ENTER_ZONE with checkedZoneAvailability false, while the
        // returned zone is still kept as selectedZone.
        return state.copy(
            selectedZone = zone,
            error = error,
            screen = screen,
            checkedZoneAvailability = isZoneAvailable,
            newPageLoaded = false,
            newPageFound = false
        )
    }
}
