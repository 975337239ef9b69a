/*
 * Runs the parking purchase flow as one immutable ViewState, published through a MediatorLiveData
 * that the UI observes. Public select and trigger methods post Event values into private
 * MutableLiveData triggers. In init, each trigger is wired to a mediator source, usually through
 * switchMap to a repository LiveData of Resource. Every LOADING, SUCCESS or ERROR emission then
 * becomes a ZoneStateReducer action. New states come from reducer.reduce and reach observers
 * through the viewState setter. A few methods reduce directly without a trigger, and several plain
 * fields keep UI values outside ViewState, where observers never see them.
 */
package app.parking.viewmodel

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.parking.viewmodel.CreateSessionController.DurationMode as ButtonType
import app.parking.viewmodel.CreateSessionController.PickerScreen as ErrorType
import app.parking.viewmodel.ParkingViewModel.ViewState.Type
import app.parking.viewmodel.ZoneStateReducer.Companion.ChangeScreen
import app.parking.viewmodel.ZoneStateReducer.Companion.ZoneUnavailableInMultiZone as DoneRequested
import app.parking.viewmodel.ZoneStateReducer.Companion.EnterZoneStateSkipped
import app.parking.viewmodel.ZoneStateReducer.Companion.ErrorOccurred
import app.parking.viewmodel.ZoneStateReducer.Companion.ErrorWrapper
import app.parking.viewmodel.ZoneStateReducer.Companion.EvZonesOnlyChanged
import app.parking.viewmodel.ZoneStateReducer.Companion.AppSettingsLoaded as FetchedAppSettings
import app.parking.viewmodel.ZoneStateReducer.Companion.EnterRate as LoadingButtonReset
import app.parking.viewmodel.ZoneStateReducer.Companion.LocationLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.LocationPermissionUpdated
import app.parking.viewmodel.ZoneStateReducer.Companion.MaxPurchaseScreenShown
import app.parking.viewmodel.ZoneStateReducer.Companion.NextSpacePageLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.NextSpacePageLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.NoticeCleared
import app.parking.viewmodel.ZoneStateReducer.Companion.PaymentCardFetched
import app.parking.viewmodel.ZoneStateReducer.Companion.QuoteLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.QuoteLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.ChangeVehicle
import app.parking.viewmodel.ZoneStateReducer.Companion.EnterRate as RateEntered
import app.parking.viewmodel.ZoneStateReducer.Companion.ChangeSpace
import app.parking.viewmodel.ZoneStateReducer.Companion.UserEnteredAdditionalInfo
import app.parking.viewmodel.ZoneStateReducer.Companion.RatesLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.RatesLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.RecentZonesLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.RecentZonesLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.ChangeZone as ReloadRequested
import app.parking.viewmodel.ZoneStateReducer.Companion.SingleZoneLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.SingleZoneLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.CheckSpaceAvailabilityLoading as SpaceAvailabilityLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.SpacesLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.SpacesLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.UserEnteredSpaceLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.UserEnteredSpaceLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.UserEnteredZonesLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.UserEnteredZonesLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.UserNavigatedToPayment
import app.parking.viewmodel.ZoneStateReducer.Companion.UserPickedSpace
import app.parking.viewmodel.ZoneStateReducer.Companion.UserPickedVehicle
import app.parking.viewmodel.ZoneStateReducer.Companion.UserPickedZone
import app.parking.viewmodel.ZoneStateReducer.Companion.UserSelectedZoneFromFindParking
import app.parking.viewmodel.ZoneStateReducer.Companion.VehicleLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.VehicleLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.VehiclesLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.VehiclesLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.CheckZoneAvailabilityLoaded as ZoneAvailabilityLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.CheckZoneAvailabilityLoading as ZoneAvailabilityLoading
import app.parking.viewmodel.ZoneStateReducer.Companion.UserPickedZoneByIdLoaded as ZoneFromSuggestionsLoaded
import app.parking.viewmodel.ZoneStateReducer.Companion.UserPickedZoneByIdLoading as ZoneFromSuggestionsLoading
import app.format.Event
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.vehicle.toStateInitials
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.isValidZoneType
import io.parking.core.utils.CoroutineContextProvider
import app.ratepicker.Increment
import io.parking.core.data.wallet.Wallet as WalletInfo
import zonelist.ZoneOption as NavigationTarget

/**
 * Every collaborator arrives through the constructor. operatorLoginPreferenceUtil supplies the
 * operator zone id, the max-purchase flag, the server-retry switch and the default search text.
 * appSettingsRepository is read synchronously during construction, both for the app settings and
 * for the space-loading feature flag.
 */
class ParkingViewModel(
    private val zoneRepository: ZoneRepository,
    private val vehicleRepository: VehicleRepository,
    private val spaceRepository: SpaceRepository,
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val operatorLoginPreferenceUtil: AppPreferences,
    private val sessionRepository: SessionRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val appSettingsRepository: ConfigRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) : ViewModel() {

    /**
     * The getter takes another JVM name because the explicit getViewStateLiveData() below would
     * otherwise clash with the property's generated getter. Sources added to this mediator are
     * observed only while it has an active observer. A trigger set before then is delivered once
     * observation starts, and only its latest value arrives.
     */
    @get:JvmName("viewStateMediator")
    val viewStateLiveData = MediatorLiveData<ViewState>()

    /**
     * Each action below is passed to reduce together with the current state, and the result
     * replaces the state through the setter.
     */
    private val reducer = ZoneStateReducer()

    /**
     * Kept beside the mediator so that every reduce starts from the last state assigned here, not
     * from whatever the mediator currently holds.
     */
    private var viewState = ViewState()
        set(viewState) {
            // The field is written before the LiveData value. Code that reads viewState while
            // observers are being dispatched therefore sees the same state they received.
            field = viewState
            // Assigning value on LiveData must happen on the main thread, so every path that sets
            // viewState, including the reducing observers, carries that rule.
            viewStateLiveData.value = viewState
        }

    /**
     * This value and the fields below live outside ViewState. The reducer never resets them, and
     * changing them does not notify observers. The properties' accessors take other JVM names, so
     * that the get/set functions below keep theirs.
     */
    @get:JvmName("rateIncrement") @set:JvmName("rateIncrement") var selectedRateIncrement: Rate.Increments.Rate? = null
    /**
     * Slider choice kept outside ViewState like the rate increment above. No JVM rename is needed
     * here, because no explicit accessor shares its name.
     */
    var selectedSliderIncrement: Increment? = null
    /**
     * Each trigger from here down holds an Event and is posted by a public select or trigger
     * method. At most one observeX method registered in init turns it into reducer actions.
     */
    private val continueTrigger = MutableLiveData<Event<Any>>()
    private val cancelTrigger = MutableLiveData<Event<Any>>()
    private val reloadTrigger = MutableLiveData<Event<Any>>()
    private val spaceByObjectTrigger = MutableLiveData<Event<Space>>()
    private val zoneByObjectTrigger = MutableLiveData<Event<Zone>>()
    private val durationTrigger = MutableLiveData<Event<Long>>()
    private val legacyRatesTrigger = MutableLiveData<Event<Any>>()
    /**
     * Feeds observeRates, which starts the getRateForZone request. The zone lookup itself runs
     * from zoneByObjectTrigger instead.
     */
    private val zoneAvailabilityTrigger = MutableLiveData<Event<Any>>()
    /**
     * Carries a zone id, posted by selectZoneSpaces, into observeSpaces.
     */
    private val zoneTrigger = MutableLiveData<Event<Long>>()
    private val vehiclesFetchTrigger = MutableLiveData<Event<Any>>()
    private val vehicleIdTrigger = MutableLiveData<Event<Long>>()
    /**
     * A null location inside the Event means there is no location. observeNearbyZones turns it
     * into LocationPermissionUpdated(false) instead of a request. Nothing reads this trigger
     * unless nearby zones were enabled when the view model was built.
     */
    private val locationTrigger = MutableLiveData<Event<Location?>>()
    private val spaceNextPageTrigger = MutableLiveData<Event<Any>>()
    private val recentZonesTrigger = MutableLiveData<Event<Any>>()
    /**
     * Carries the operator zone id from selectUserZone into observeSingleZone.
     */
    private val userPickedZoneIdTrigger = MutableLiveData<Event<Long>>()
    private val spaceNumberTrigger = MutableLiveData<Event<String>>()
    private val zoneNumberTrigger = MutableLiveData<Event<String>>()
    private val resetTrigger = MutableLiveData<Event<Any>>()
    private val spaceTrigger = MutableLiveData<Event<Space>>()
    private val vehicleTrigger = MutableLiveData<Event<Vehicle>>()
    private val rateHintTrigger = MutableLiveData<Event<Any>>()
    private val zoneSelectTrigger = MutableLiveData<Event<Zone>>()
    /**
     * Holds a pair of zone id and name, but observeZoneIdSelection reads only the id.
     */
    private val zoneIdsTrigger = MutableLiveData<Event<Pair<Long, String>>>()
    private val multiZoneTrigger = MutableLiveData<Event<Any>>()
    /**
     * Carries the non-null zone given to selectUserZone into observeZoneStored.
     */
    private val zoneTriggerMulti = MutableLiveData<Event<Zone>>()
    private val doneTrigger = MutableLiveData<Event<Any>>()
    /**
     * The flags and names from here on are read and written only through the accessors below. None
     * of them ever reaches observers.
     */
    private var exitRequested = false
    private var zoneDisplayName = ""
    /**
     * Holds the number of the latest zone search. observeZoneByNumber compares each result's
     * tagged number with it and drops results from earlier searches.
     */
    private var zoneNumber: String? = null
    /**
     * Both accessors are renamed for the JVM, so the explicit getSpaceDisplayName and
     * setSpaceDisplayName below keep their signatures.
     */
    @get:JvmName("spaceName") @set:JvmName("spaceName") var spaceDisplayName = ""
    /**
     * Renamed for the same reason, next to the explicit getNavigationTarget and
     * setNavigationTarget.
     */
    @get:JvmName("target") @set:JvmName("target") var navigationTarget: NavigationTarget? = null
    /**
     * Only the setter is renamed. setMultiZoneSelected below has the generated setter's signature.
     * isMultiZoneSelected does not clash with the generated getter, getMultiZoneSelected.
     */
    @set:JvmName("multiZone") var multiZoneSelected = false
    /**
     * Held only for callers through getWalletInfo and setWalletInfo; no observer here reads it.
     */
    private var walletInfo: WalletInfo? = null

    /**
     * viewState is set first, so the mediator holds a value before any source is wired.
     * loadAppSettings runs before the observers because it decides whether the nearby-zones source
     * is registered at all. initFlow runs last, so its reduce is applied on top of the
     * app-settings state.
     */
    init {
        viewState = ViewState()
        loadAppSettings()
        observeSessions()
        observeZoneByNumber()
        observeZoneSelection()
        observeZoneIdSelection()
        observeZoneStored()
        observeZoneAvailability()
        observeDone()
        observeSingleZone()
        observeSpaces()
        observeSpaceByNumber()
        observeSpaceAvailability()
        observeSpaceSelection()
        observeSpaceNextPage()
        observeVehicles()
        observeVehicle()
        observeVehicleSelection()
        observeRateInputs()
        observeMultiZoneOption()
        observeQuote()
        observeContinue()
        observeReload()
        observeCancel()
        observeLegacyRates()
        observeRates()
        observeReset()
        initFlow()
    }

    private fun observeSpaceNextPage() {
        // switchMap keeps only the LiveData returned for the latest post. A new post detaches the
        // previous request, so late results from an earlier request never reach the reducer. When
        // the lambda returns null, the old source is dropped and nothing is emitted.
        viewStateLiveData.addSource(spaceNextPageTrigger.switchMap {
            // A selected zone must exist before triggerSpaceNextPage, or this !! throws inside
            // switchMap. The mediator value itself is non-null once init has set viewState.
            val zone = getViewStateLiveData().value!!.selectedZone!!
            spaceRepository.nextPage(zone.id)
        }) { resource ->
            viewState = when (resource?.status) {
                Status.SUCCESS -> {
                    // SUCCESS asserts that data is non-null, so a successful Resource without data
                    // throws here.
                    reducer.reduce(viewState, NextSpacePageLoaded(resource.data!!))
                }
                Status.LOADING -> {
                    // LOADING passes null rather than resource.data, so the reducer is never
                    // handed a partial page while a request is in flight.
                    reducer.reduce(viewState, NextSpacePageLoading(null))
                }
                else -> reducer.reduce(
                    viewState,
                    ErrorOccurred(ErrorWrapper(Type.FETCH_SPACE_NEXT_PAGE_FAILED))
                )
            }
        }
    }

    /**
     * Public, and also called last in init. Each call re-reads shouldShowMaxPurchaseScreen from
     * preferences and reduces the fresh value into state.
     */
    fun initFlow() {
        viewState =
            reducer.reduce(viewState, MaxPurchaseScreenShown(operatorLoginPreferenceUtil.shouldShowMaxPurchaseScreen()))
    }

    private fun observeQuote() {
        // The posted duration becomes the second argument of requestQuote, after the rate's
        // createdAt. For example, selectDuration(60) requests a quote for 60 with the selected
        // zone's id. Posting another duration drops the pending quote source.
        viewStateLiveData.addSource(durationTrigger.switchMap {
            event ->
            event?.contentOrNull?.let {
                // A rate and a selected zone must already be in the state before selectDuration is
                // called, or these !! throw. Vehicle and space are optional.
                val rate = viewState.rate!!
                val zone = viewState.selectedZone!!
                val vehicle = viewState.selectedVehicle
                val space = viewState.selectedSpace
                quoteRepository.requestQuote(
                    rate.createdAt,
                    it,
                    zone.id,
                    vehicle?.id,
                    space?.id
                )
            }
        }) { resource ->
            viewState = when (resource.status) {
                Status.LOADING -> {
                    // LOADING passes whatever data the loading Resource holds, rather than null as
                    // the next-page loader does.
                    reducer.reduce(viewState, QuoteLoading(resource.data))
                }
                Status.SUCCESS -> reducer.reduce(viewState, QuoteLoaded(resource.data))
                Status.ERROR -> reducer.reduce(
                    viewState,
                    ErrorOccurred(ErrorWrapper(Type.FETCH_QUOTE_FAILED, errorMessage = resource.message))
                )
            }
        }
    }

    private fun observeSessions() {
        // Two chained switchMaps are used. Each recentZonesTrigger post re-subscribes to
        // sessionRepository.getAll(), and every Resource that emits, loading ones included, is
        // handed whole to getRecentZones. The result of getRecentZones is what reaches the
        // reducer. A new session emission replaces the earlier getRecentZones source.
        viewStateLiveData.addSource(
            recentZonesTrigger.switchMap { sessionRepository.getAll() }.switchMap { resource ->
                sessionRepository.getRecentZones(resource)
            }) { resource ->
            viewState = when (resource.status) {
                Status.LOADING ->
                    reducer.reduce(
                        viewState,
                        RecentZonesLoading(resource.data)
                    )
                Status.SUCCESS ->
                    reducer.reduce(
                        viewState,
                        RecentZonesLoaded(resource.data)
                    )
                Status.ERROR -> reducer.reduce(
                    viewState,
                    ErrorOccurred(ErrorWrapper(Type.RECENT_ZONES_UNAVAILABLE))
                )
            }
        }
    }

    /**
     * Fetches the zone whose id selectUserZone read from operator preferences. Data is forwarded
     * on LOADING as well as on SUCCESS.
     */
    private fun observeSingleZone() {
        viewStateLiveData.addSource(
            userPickedZoneIdTrigger.switchMap {
                it?.contentOrNull
                    ?.let { it1 -> zoneRepository.getZoneById(it1) }
            }) { resource ->
            viewState =
                when (resource.status) {
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        SingleZoneLoaded(resource.data)
                    )
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        SingleZoneLoading(resource.data)
                    )
                    // An error maps straight to SINGLE_ZONE_NOT_FOUND, without the server-retry
                    // path that the space, vehicle and legacy rate loaders use.
                    Status.ERROR -> reducer.reduce(
                        viewState,
                        ErrorOccurred(ErrorWrapper(Type.SINGLE_ZONE_NOT_FOUND))
                    )
                }
        }
    }

    /**
     * Looks up a typed space number within the selected zone. selectedZone must be set before
     * selectSpace, or the !! throws.
     */
    private fun observeSpaceByNumber() {
        viewStateLiveData.addSource(spaceNumberTrigger.switchMap {
            event ->
            event?.contentOrNull?.let { spaceNumber ->
                val zone = viewState.selectedZone!!
                spaceRepository.getSpaceByNumber(zone.id, spaceNumber)
            }
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        UserEnteredSpaceLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        UserEnteredSpaceLoaded(resource.data)
                    )
                    // Server errors take the retry path only when the operator preference enables
                    // it. errorState then records SPACE as the retry target and picks the retry
                    // step. Any other error, including a server error with retry turned off,
                    // becomes SPACE_NOT_FOUND.
                    Status.ERROR -> if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                        errorState(getViewStateLiveData(), viewState, ErrorType.SPACE)
                    } else {
                        reducer.reduce(
                            viewState,
                            ErrorOccurred(ErrorWrapper(Type.SPACE_NOT_FOUND))
                        )
                    }
                }
        }
    }

    /**
     * Re-checks a chosen Space object by looking it up again by number in the selected zone, so a
     * null number is sent as an empty string. SUCCESS reuses UserEnteredSpaceLoaded from the
     * typed-number path, so the reducer receives both results the same way. Only the loading and
     * error actions differ.
     */
    private fun observeSpaceAvailability() {
        viewStateLiveData.addSource(spaceByObjectTrigger.switchMap {
            event ->
            event?.contentOrNull?.let { space ->
                val zone = viewState.selectedZone!!
                spaceRepository.getSpaceByNumber(zone.id, space.number.orEmpty())
            }
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        SpaceAvailabilityLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        UserEnteredSpaceLoaded(resource.data)
                    )
                    // Follows the same retry rule as the typed lookup, with SPACE_AVAILABILITY as
                    // the retry target and SPACE_AVAILABILITY_CHECK_FAILED otherwise.
                    Status.ERROR -> if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                        errorState(getViewStateLiveData(), viewState, ErrorType.SPACE_AVAILABILITY)
                    } else {
                        reducer.reduce(
                            viewState,
                            ErrorOccurred(ErrorWrapper(Type.SPACE_AVAILABILITY_CHECK_FAILED))
                        )
                    }
                }
        }
    }

    /**
     * Each search tags the repository's results with the number that was searched, and zoneNumber
     * holds the latest number.
     */
    private fun observeZoneByNumber() {
        viewStateLiveData.addSource(zoneNumberTrigger.switchMap {
            // A null contentOrNull returns null from switchMap, which also detaches the previous
            // search's source.
            val number = it.contentOrNull ?: return@switchMap null
            // The number is recorded before the request starts. A later search therefore overrides
            // it even if the earlier result arrives afterwards.
            zoneNumber = number
            // The location from setLocation goes out with the number and may be null.
            zoneRepository.getZoneByNumber(number, viewState.location, null).map { resource ->
                Pair(number, resource)
            }
        }) { n ->
            val (number, resource) = n
            // Ignore results that belong to an earlier search
            if (number != zoneNumber) return@addSource
            // For example, searching "12" and then "123" sets zoneNumber to "123". A result still
            // tagged "12" returns above without any reduce.
            viewState =
                when (resource.status) {
                    Status.LOADING ->
                        reducer.reduce(
                            viewState,
                            UserEnteredZonesLoading(resource.data)
                        )
                    Status.SUCCESS ->
                        reducer.reduce(
                            viewState,
                            UserEnteredZonesLoaded(
                                resource.data
                                    ?.filter { zone -> zone.isValidZoneType() }
                            )
                        )
                    Status.ERROR ->
                        reducer.reduce(
                            viewState,
                            ErrorOccurred(ErrorWrapper(Type.ZONE_NOT_FOUND))
                        )
                }
        }
    }

    /**
     * Refetches a posted zone by id. The second argument is true when evZonesOnly is on in the
     * mediator's current value; setLocked changes that flag.
     */
    private fun observeZoneAvailability() {
        viewStateLiveData.addSource(zoneByObjectTrigger.switchMap {
            event ->
            event?.contentOrNull?.let { zone ->
                if (getViewStateLiveData().value?.evZonesOnly == true) {
                    zoneRepository.getZoneById(zone.id, true)
                } else {
                    zoneRepository.getZoneById(zone.id)
                }
            }
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        ZoneAvailabilityLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        ZoneAvailabilityLoaded(resource.data)
                    )
                    Status.ERROR -> reducer.reduce(
                        viewState,
                        ErrorOccurred(ErrorWrapper(Type.ZONE_AVAILABILITY_CHECK_FAILED))
                    )
                }
        }
    }

    /**
     * Chooses the rate key from the zone type. An "lpn" zone requests Rate.Type.VEHICLE with the
     * selected vehicle's id; any other type requests Rate.Type.SPACE with the selected space's id.
     * For example, an "lpn" zone with vehicle id 7 calls getLegacyRateForZone(zoneId, VEHICLE, 7).
     * The matching selection must exist before triggerLegacyRates, or a !! throws.
     */
    private fun observeLegacyRates() {
        viewStateLiveData.addSource(legacyRatesTrigger.switchMap {
            val zone = viewState.selectedZone!!
            val type = if (zone.type == "lpn") Rate.Type.VEHICLE else Rate.Type.SPACE
            val resourceId = if (viewState.selectedZone!!.type == "lpn") {
                viewState.selectedVehicle!!.id
            } else {
                viewState.selectedSpace!!.id
            }
            rateRepository.getLegacyRateForZone(viewState.selectedZone!!.id, type, resourceId)
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        RatesLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        RatesLoaded(resource.data)
                    )
                    Status.ERROR -> {
                        if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                            errorState(getViewStateLiveData(), viewState, ErrorType.RATES)
                        } else {
                            reducer.reduce(
                                viewState,
                                ErrorOccurred(ErrorWrapper(Type.FETCH_RATES_FAILED, resource.error?.code ?: 0))
                            )
                        }
                    }
                }
        }
    }

    /**
     * Requests rates by the zone's uuid, along with any selected space number, plate and
     * jurisdiction. Everything but the zone may be null, so one call serves both space and vehicle
     * zones. The jurisdiction is split into state initials and a country code. Errors carry the
     * code or 0 and never take the retry path, unlike observeLegacyRates.
     */
    private fun observeRates() {
        viewStateLiveData.addSource(this.zoneAvailabilityTrigger.switchMap {
            val zone = this.viewState.selectedZone!!
            val space = this.viewState.selectedSpace
            val vehicle = this.viewState.selectedVehicle
            val jurisdiction = vehicle?.jurisdiction
            this.rateRepository.getRateForZone(zone.uuid, space?.number, vehicle?.licensePlateNumber, jurisdiction?.toStateInitials(), jurisdiction?.countryCode)
        }) { resource ->
            this.viewState = when (resource.status) {
                Status.LOADING -> this.reducer.reduce(this.viewState, RatesLoading(resource.data))
                Status.SUCCESS -> this.reducer.reduce(this.viewState, RatesLoaded(resource.data))
                Status.ERROR -> this.reducer.reduce(this.viewState, ErrorOccurred(ErrorWrapper(Type.FETCH_RATES_FAILED, resource.error?.code ?: 0)))
            }
        }
    }

    private fun observeSpaces() {
        // The feature flag is read once, during construction, so later config changes do not
        // switch branches. With the flag on, each zone id loads spaces with the usual retry
        // handling, using SPACE_LIST as the retry target.
        if (appSettingsRepository.getCurrentConfig().featureFlags.spaceLoadingEnabled) {
            viewStateLiveData.addSource(zoneTrigger.switchMap {
                event ->
                event?.contentOrNull?.let { zoneId ->
                    spaceRepository.getSpaces(zoneId)
                }
            }) { resource ->
                viewState = when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        SpacesLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        SpacesLoaded(resource.data)
                    )
                    Status.ERROR -> {
                        if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                            errorState(getViewStateLiveData(), viewState, ErrorType.SPACE_LIST)
                        } else {
                            reducer.reduce(
                                viewState,
                                ErrorOccurred(ErrorWrapper(Type.FETCH_SPACES_FAILED))
                            )
                        }
                    }
                }
            }
        } else {
            // With the flag off, map is used only for its side effect. Its lambda reduces
            // SpacesLoaded(emptyList()) directly, and the observer is empty. The mapping runs only
            // while the mediator is active, because only then is the source observed.
            viewStateLiveData.addSource(zoneTrigger.map {
                it?.contentOrNull?.let {
                    viewState =
                        reducer.reduce(
                            viewState,
                            SpacesLoaded(emptyList())
                        )
                }
            }) {}
        }
    }

    /**
     * Loads a single vehicle by the id posted from selectVehicleId. Errors mirror the vehicle-list
     * loader, with the same VEHICLE retry target and FETCH_VEHICLES_FAILED.
     */
    private fun observeVehicle() {
        viewStateLiveData.addSource(vehicleIdTrigger.switchMap {
            event ->
            event.contentOrNull?.let { entityId ->
                vehicleRepository.get(entityId)
            }
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING ->
                        reducer.reduce(
                            viewState,
                            VehicleLoading(resource.data)
                        )
                    Status.SUCCESS ->
                        reducer.reduce(
                            viewState,
                            VehicleLoaded(resource.data)
                        )
                    Status.ERROR ->
                        if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                            errorState(getViewStateLiveData(), viewState, ErrorType.VEHICLE)
                        } else {
                            reducer.reduce(
                                viewState,
                                ErrorOccurred(ErrorWrapper(Type.FETCH_VEHICLES_FAILED))
                            )
                        }
                }
        }
    }

    private fun observeVehicles() {
        // The Event's content is never read. Every post reloads all vehicles, so the zone passed
        // to selectZoneVehicles does not filter the list.
        viewStateLiveData.addSource(vehiclesFetchTrigger.switchMap {
            vehicleRepository.getAll()
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING ->
                        reducer.reduce(viewState, VehiclesLoading(resource.data))
                    Status.SUCCESS ->
                        reducer.reduce(viewState, VehiclesLoaded(resource.data))
                    Status.ERROR ->
                        if (resource.error?.isServerError() == true && operatorLoginPreferenceUtil.isServerErrorRetryEnabled()) {
                            errorState(getViewStateLiveData(), viewState, ErrorType.VEHICLE)
                        } else {
                            reducer.reduce(
                                viewState,
                                ErrorOccurred(ErrorWrapper(Type.FETCH_VEHICLES_FAILED))
                            )
                        }
                }
        }
    }

    /**
     * The source is registered only when the app settings already in viewState enable nearby
     * zones. Otherwise locationTrigger has no observer and selectLocation never changes the state.
     * radius comes from loadAppSettings as the configured radius in feet.
     */
    private fun observeNearbyZones(radius: Int) {
        if (viewState.appSettings?.isNearbyZonesEnabled == true) {
            viewStateLiveData.addSource(
                locationTrigger.switchMap {
                    // peekContent is checked first, so a null location still reduces
                    // LocationPermissionUpdated(false) from inside switchMap. The null return that
                    // follows drops any earlier nearby-zones source without starting a request.
                    if (it.peekContent() == null) {
                        viewState = reducer.reduce(viewState, LocationPermissionUpdated(false))
                        null
                    } else {
                        it.contentOrNull?.let { loc ->
                            zoneRepository.getNearbyZones(
                                loc,
                                null,
                                radius,
                                null,
                                null,
                                false
                            )
                        }
                    }
                }
            ) { resource ->
                viewState =
                    when (resource.status) {
                        Status.LOADING -> reducer.reduce(
                            viewState,
                            ZoneStateReducer.Companion.NearbyZonesLoading(resource.data)
                        )
                        // As with zone-number search, only valid zone types reach the reducer, and
                        // null data stays null.
                        Status.SUCCESS -> reducer.reduce(
                            viewState,
                            ZoneStateReducer.Companion.NearbyZonesLoaded(
                                resource.data
                                    ?.filter { zone -> zone.isValidZoneType() }
                            )
                        )
                        Status.ERROR -> reducer.reduce(
                            viewState,
                            ErrorOccurred(ErrorWrapper(Type.NEARBY_ZONES_UNAVAILABLE))
                        )
                    }
            }
        }
    }

    /**
     * Reduces directly, not through a trigger, so it takes effect even while nothing observes. The
     * zone lookups read evZonesOnly from the mediator value at the moment they start.
     */
    fun setLocked(evZoneOnly: Boolean) {
        viewState = reducer.reduce(viewState, EvZonesOnlyChanged(evZoneOnly))
    }

    fun getSpaceDisplayName(): String { return spaceDisplayName }

    fun getZoneDisplayName(): String { return zoneDisplayName }

    fun getNavigationTarget(): NavigationTarget? { return this.navigationTarget }

    fun setNavigationTarget(navigationTarget: NavigationTarget?) {
        this.navigationTarget = navigationTarget
    }

    fun isExitRequested(): Boolean { return this.exitRequested }

    fun isMultiZoneSelected() = multiZoneSelected

    fun getWalletInfo() = walletInfo

    fun setWalletInfo(walletInfo: WalletInfo?) {
        this.walletInfo = walletInfo
    }

    /**
     * This is the explicit getter that forced the property's getter above to take another JVM
     * name.
     */
    fun getViewStateLiveData() = viewStateLiveData

    /**
     * Passes the repository's LiveData through unchanged; it is not added as a mediator source.
     */
    fun getUserIdLiveData(): LiveData<Long> = userRepository.getUserIdLiveData()

    fun getSelectedRateIncrement() = selectedRateIncrement

    fun setSelectedRateIncrement(rateIncrement: Rate.Increments.Rate?) {
        this.selectedRateIncrement = rateIncrement
    }

    /**
     * Returns the locale from the current app settings when it is non-empty, and otherwise the
     * preference's default search text. For example, a null or empty locale gives the default. The
     * default is read from preferences even when it goes unused.
     */
    fun getZoneName(context: Context): String {
        val defaultName = operatorLoginPreferenceUtil.getDefaultSearchText(context)
        val configuredName = viewStateLiveData.value?.appSettings?.locale
        if (!configuredName.isNullOrEmpty()) {
            return configuredName
        }
        return defaultName
    }

    /**
     * True when preferences hold an operator zone id. selectUserZone uses this to decide whether
     * to load that zone.
     */
    fun hasUserPickedZone(): Boolean = operatorLoginPreferenceUtil.getOperatorZoneId() != null

    /**
     * Falls back to 0L, but selectUserZone calls this only after hasUserPickedZone has returned
     * true.
     */
    private fun getUserPickedZoneId(): Long = operatorLoginPreferenceUtil.getOperatorZoneId() ?: 0L

    /**
     * This observer and the small ones that follow ignore the Event's content and reduce a fixed
     * action on every emission. This one reduces RateEntered(true), reached through markCardAdded.
     */
    private fun observeContinue() {
        continueTrigger.let {
            viewStateLiveData.addSource(it) { viewState = reducer.reduce(viewState, RateEntered(true)) }
        }
    }

    /**
     * triggerCancel leads here and reduces ChangeVehicle(null).
     */
    private fun observeCancel() {
        cancelTrigger.let {
            viewStateLiveData.addSource(it) { viewState = reducer.reduce(viewState, ChangeVehicle(null)) }
        }
    }

    /**
     * triggerReload leads here. ReloadRequested is an alias of ChangeZone, so this is the same
     * action that resetToInitial reduces directly.
     */
    private fun observeReload() {
        reloadTrigger.let {
            viewStateLiveData.addSource(it) {
                viewState = reducer.reduce(viewState, ReloadRequested(null))
            }
        }
    }

    /**
     * triggerVehicleReset leads here, not triggerReset, and reduces UserNavigatedToPayment(null).
     */
    private fun observeReset() {
        resetTrigger.let {
            viewStateLiveData.addSource(it) {
                viewState = reducer.reduce(viewState, UserNavigatedToPayment(null))
            }
        }
    }

    /**
     * Skips the reduce when the Event or its peeked Space is null.
     */
    private fun observeSpaceSelection() {
        spaceTrigger.let {
            viewStateLiveData.addSource(it) { space ->
                space?.peekContent()?.let { viewState = reducer.reduce(viewState, UserPickedSpace(it)) }
            }
        }
    }

    private fun observeVehicleSelection() {
        vehicleTrigger.let {
            viewStateLiveData.addSource(it) { vehicle ->
                vehicle?.peekContent()?.let {
                    viewState = reducer.reduce(viewState, UserPickedVehicle(it))
                }
            }
        }
    }

    /**
     * Loads the zone for the id posted by selectZoneIds or preloadZone. It honours evZonesOnly the
     * same way observeZoneAvailability does, and a failure becomes ZONE_NOT_FOUND.
     */
    private fun observeZoneIdSelection() {
        viewStateLiveData.addSource(zoneIdsTrigger.switchMap {
            it.contentOrNull?.let { ids ->
                if (getViewStateLiveData().value?.evZonesOnly == true) {
                    zoneRepository.getZoneById(ids.first, true)
                } else {
                    zoneRepository.getZoneById(ids.first)
                }
            }
        }) { resource ->
            viewState =
                when (resource.status) {
                    Status.LOADING -> reducer.reduce(
                        viewState,
                        ZoneFromSuggestionsLoading(resource.data)
                    )
                    Status.SUCCESS -> reducer.reduce(
                        viewState,
                        ZoneFromSuggestionsLoaded(resource.data)
                    )
                    Status.ERROR -> reducer.reduce(
                        viewState,
                        ErrorOccurred(ErrorWrapper(Type.ZONE_NOT_FOUND))
                    )
                }
        }
    }

    private fun observeZoneSelection() {
        zoneSelectTrigger.let {
            viewStateLiveData.addSource(it) { zone ->
                zone?.contentOrNull?.let {
                    viewState = reducer.reduce(viewState, UserPickedZone(it))
                }
            }
        }
    }

    /**
     * Public, and already called once in init. The lambda captures this instance, so every call
     * creates a new observer. MediatorLiveData throws IllegalArgumentException when the same
     * source is added again with a different observer.
     */
    fun observeRateInputs() {
        rateHintTrigger.let {
            viewStateLiveData.addSource(it) {
                viewState = reducer.reduce(viewState, UserEnteredAdditionalInfo(true))
            }
        }
    }

    /**
     * Receives the non-null zone from selectUserZone and reduces it as
     * UserSelectedZoneFromFindParking.
     */
    private fun observeZoneStored() {
        zoneTriggerMulti.let { zoneTrigger ->
            viewStateLiveData.addSource(zoneTrigger) {
                it?.contentOrNull?.let { zone -> viewState = reducer.reduce(viewState, UserSelectedZoneFromFindParking(zone)) }
            }
        }
    }

    private fun observeMultiZoneOption() {
        multiZoneTrigger.let {
            viewStateLiveData.addSource(it) {
                // The safe cast passes the Event's content on only when it is a ButtonType; any
                // other content becomes null.
                viewState = reducer.reduce(viewState, EnterZoneStateSkipped(null, it.peekContent() as? ButtonType))
            }
        }
    }

    private fun observeDone() {
        doneTrigger.let {
            viewStateLiveData.addSource(it) { event ->
                if (event?.contentOrNull != null) {
                    viewState = reducer.reduce(viewState, DoneRequested())
                }
            }
        }
    }

    /**
     * Shared by every loader that has server-error retry. It writes retryType into the given state
     * in place, then picks the step from the mediator value's retryCount. Callers pass the
     * viewState field, which is the object observers already hold, so that write is not announced
     * until the reduced state is published.
     */
    private fun errorState(liveData: MediatorLiveData<ViewState>, viewState: ViewState, type: ErrorType): ViewState {
        viewState.retryType = type
        // The retry step follows the count of retries already made
        val errorType = when (liveData.value?.retryCount) {
            0 -> Type.RETRY_FIRST
            1 -> Type.RETRY_SECOND
            else -> Type.RETURN_HOME
        }
        return reducer.reduce(viewState, ErrorOccurred(ErrorWrapper(errorType)))
    }

    fun setExitRequested(exitRequested: Boolean) {
        this.exitRequested = exitRequested
    }

    fun setMultiZoneSelected(selected: Boolean) {
        multiZoneSelected = selected
    }

    fun setZoneDisplayName(zoneDisplayName: String) {
        this.zoneDisplayName = zoneDisplayName
    }

    fun setSpaceDisplayName(spaceDisplayName: String) {
        this.spaceDisplayName = spaceDisplayName
    }

    /**
     * Reduced directly rather than through locationTrigger, so it starts no nearby-zone request.
     * Zone-number searches read viewState.location when they are posted.
     */
    fun setLocation(location: Location?) {
        viewState = reducer.reduce(viewState, LocationLoaded(location))
    }

    fun setChangeScreen(change: Boolean) {
        viewState = reducer.reduce(viewState, ChangeScreen(change))
    }

    /**
     * Starts a nearby-zones search, or with null reduces LocationPermissionUpdated(false). Either
     * happens only if nearby zones were enabled when the view model was built.
     */
    fun selectLocation(location: Location?) { locationTrigger.value = Event(location) }

    /**
     * Every select and trigger method assigns a LiveData value, so it must run on the main thread.
     * Its effect reaches the state only while viewStateLiveData has an active observer.
     */
    fun selectSpace(space: String) { spaceNumberTrigger.value = Event(space) }

    fun selectZoneNumber(number: String) { zoneNumberTrigger.value = Event(number) }

    fun selectSpaceObject(space: Space) { spaceTrigger.value = Event(space) }

    fun selectVehicle(vehicle: Vehicle) { vehicleTrigger.value = Event(vehicle) }

    fun selectVehicleId(id: Long) { vehicleIdTrigger.value = Event(id) }

    fun selectZone(zone: Zone) { zoneSelectTrigger.value = Event(zone) }

    /**
     * Needs a rate and a selected zone already in the state, as the quote observer requires.
     */
    fun selectDuration(duration: Long) { durationTrigger.value = Event(duration) }

    fun selectZoneIds(ids: Pair<Long, String>) { zoneIdsTrigger.value = Event(ids) }

    /**
     * A null name becomes an empty string; the lookup itself uses only the id.
     */
    fun preloadZone(ids: Pair<Long, String?>) = selectZoneIds(ids.first to (ids.second ?: ""))

    fun selectZoneByObject(zone: Zone) { zoneByObjectTrigger.value = Event(zone) }

    /**
     * The zone is posted but never read; any post reloads the full vehicle list.
     */
    fun selectZoneVehicles(zone: Zone) { vehiclesFetchTrigger.value = Event(zone) }

    fun selectZoneSpaces(zone: Zone) { zoneTrigger.value = Event(zone.id) }

    fun selectSpaceForCheck(space: Space) { spaceByObjectTrigger.value = Event(space) }

    /**
     * With a zone, it is stored through observeZoneStored. Without one, the operator zone from
     * preferences is loaded if one is set. With neither, nothing happens.
     */
    fun selectUserZone(zone: Zone?) {
        if (zone != null) zoneTriggerMulti.value = Event(zone)
        else if (hasUserPickedZone()) userPickedZoneIdTrigger.value = Event(
            getUserPickedZoneId()
        )
    }

    /**
     * Returns the repository request as it is. It is not added to the mediator, so it runs only if
     * the caller observes it.
     */
    fun updateUser(userUpdates: UserService.UserUpdates): LiveData<Resource<UserService.UserUpdates>> =
        userRepository.update(userUpdates)

    fun triggerCancel() { cancelTrigger.value = Event(Unit) }

    fun triggerDone() { doneTrigger.value = Event(Unit) }

    fun triggerVehicleReset() { resetTrigger.value = Event(Unit) }

    /**
     * Reduces ChangeSpace(null) at once. It does not post to resetTrigger, which
     * triggerVehicleReset feeds.
     */
    fun triggerReset() { viewState = reducer.reduce(viewState, ChangeSpace(null)) }

    fun triggerReload() { reloadTrigger.value = Event(Unit) }

    fun triggerRecentZones() { recentZonesTrigger.value = Event(Unit) }

    /**
     * This feeds spaceNextPageTrigger, which observeSpaceNextPage uses to load the next page of
     * spaces for the selected zone.
     */
    fun triggerSpaceNextPage() { spaceNextPageTrigger.value = Event(Unit) }

    /**
     * This feeds legacyRatesTrigger, which starts the legacy rate request.
     */
    fun triggerLegacyRates() { legacyRatesTrigger.value = Event(Unit) }

    /**
     * Starts the getRateForZone request in observeRates, which needs a selected zone.
     */
    fun triggerZoneAvailability() { zoneAvailabilityTrigger.value = Event(Unit) }

    /**
     * Leads to UserEnteredAdditionalInfo(true) through observeRateInputs.
     */
    fun triggerRateHint() { rateHintTrigger.value = Event(Unit) }

    /**
     * Each call adds a fresh getAll(false) LiveData as a temporary source. LOADING emissions are
     * skipped. The first SUCCESS or ERROR reduces PaymentCardFetched and removes the source, so
     * one call yields one result. hasCard is true only for a non-empty list: an error that still
     * carries cards counts them, and an error with no data gives false. A null Resource leaves the
     * source attached.
     */
    fun triggerCardCheck() {
        val cardsLiveData = cardRepository.getAll(false)
        viewStateLiveData.addSource(cardsLiveData) { cards: Resource<List<Card>>? ->
            if (cards != null) {
                when (cards.status) {
                    Status.SUCCESS, Status.ERROR -> {
                        val hasCard = cards.data?.isNotEmpty() ?: false
                        viewState = reducer.reduce(viewState, PaymentCardFetched(hasCard))
                    }
                    Status.LOADING -> return@addSource
                }
                // Removing the source here stops later card updates from changing hasCard. It also
                // lets the next call add its own source without the old one staying attached.
                getViewStateLiveData().removeSource(cardsLiveData)
            }
        }
    }

    /**
     * Posts continueTrigger, which reduces RateEntered(true).
     */
    fun markCardAdded() { continueTrigger.value = Event(Unit) }

    fun clearNotice() {
        viewState = reducer.reduce(viewState, NoticeCleared(null))
    }

    fun clearError() {
        // Type.NONE is the no-error value, also the default of ViewState.error.
        viewState = reducer.reduce(viewState, ErrorOccurred(ErrorWrapper(Type.NONE)))
    }

    /**
     * Reads the hint-shown flag for this user. If the flag is unset, it writes the flag and
     * returns true; if set, it returns false. ack is forwarded unchanged to both the read and the
     * write.
     */
    fun consumeRatePickerHint(userId: Long, ack: Boolean?): Boolean =
        if (!userSettingsProvider.getRatePickerHintShown(userId, ack)) {
            userSettingsProvider.setRatePickerHintShown(userId, ack)
            true
        } else {
            false
        }

    fun resetToInitial() {
        // Applies the same ChangeZone action as triggerReload, but at once rather than through
        // reloadTrigger.
        viewState = reducer.reduce(viewState, ZoneStateReducer.Companion.ChangeZone(null))
    }

    fun resetLoadingButton() {
        // LoadingButtonReset and RateEntered are both aliases of EnterRate. This is the same
        // action markCardAdded leads to, reduced without a trigger.
        viewState = reducer.reduce(viewState, LoadingButtonReset(true))
    }

    /**
     * Reads the config synchronously, reduces it into the state, then registers the nearby-zones
     * source with the configured radius. The reduce must come first because observeNearbyZones
     * checks viewState.appSettings.
     */
    private fun loadAppSettings() {
        val appSettings = appSettingsRepository.getCurrentConfig()
        viewState = reducer.reduce(viewState, FetchedAppSettings(appSettings))
        observeNearbyZones(appSettings.nearbyZonesRadiusFeet)
    }

    /**
     * A snapshot handed to observers, with each new one produced by the reducer. Most fields are
     * val. retryCount, retryType and buttonType are var and can change in place without notifying
     * observers, as errorState does for retryType.
     */
    data class ViewState(
        val nearbyZones: List<Zone>? = null,
        val recentZones: List<Zone>? = null,
        val multiOptionZones: List<Zone>? = null,
        val selectedZone: Zone? = null,
        val spaces: List<Space>? = null,
        val vehicles: List<Vehicle>? = null,
        val selectedSpace: Space? = null,
        val selectedVehicle: Vehicle? = null,
        val rate: Rate? = null,
        val quote: Quote? = null,
        val hasCard: Boolean = false,
        val hasWallet: Boolean = false,
        val location: Location? = null,
        val showMaxPurchaseScreen: Boolean = false,
        val screen: Screen = Screen.LOAD_ZONE_CONFIGURATION,
        val changeScene: Boolean = true,
        val error: Type? = Type.NONE,
        var retryCount: Int = 0,
        var retryType: ErrorType = ErrorType.NONE,
        var buttonType: ButtonType = ButtonType.SELECTED_DURATION,
        val errorMessage: String? = null,
        val lockoutsCustomError: String? = null,
        val checkedForSingleZone: Boolean = false,
        val checkedZoneAvailability: Boolean = false,
        val fetchedUserPickedZone: Boolean = false,
        val fetchedSpaces: Boolean = false,
        val fetchedVehicles: Boolean = false,
        val checkedSpaceAvailability: Boolean = false,
        val fetchedRates: Boolean = false,
        val fetchedQuote: Boolean = false,
        val fetchedZoneSuggestions: Boolean = false,
        val showedQuote: Boolean = false,
        val serverErrorFetchingRates: Boolean = false,
        val nearbyZonesAvailable: Boolean = true,
        val newPageLoaded: Boolean = false,
        val newPageFound: Boolean = false,
        val preloadRates: Boolean = false,
        val appSettings: AppConfig? = null,
        val quoteFetchError: Boolean = false,
        val evZonesOnly: Boolean = false,
        val isLoading: Boolean = false,
        val showBackButton: Boolean = false
    ) {
        // Declared in the body, so it is left out of equals, hashCode, toString and copy's
        // parameters. It is recomputed from appSettings for every instance, copies included.
        val config: AppConfig? = appSettings
        // A read-only view of nearbyZonesAvailable that likewise sits outside the generated data
        // class members.
        val isNearbyZonesAvailable: Boolean get() = nearbyZonesAvailable

        // Error kinds, set in this class through ErrorOccurred. clearError sets NONE. RETRY_FIRST,
        // RETRY_SECOND and RETURN_HOME come only from errorState. The remaining kinds that are
        // used here name one loader failure each.
        enum class Type {
            NEARBY_ZONES_UNAVAILABLE,
            RECENT_ZONES_UNAVAILABLE,
            SINGLE_ZONE_NOT_FOUND,
            ZONE_IS_CLOSED,
            ZONE_NOT_FOUND,
            SPACE_CLOSED,
            SPACE_NOT_FOUND,
            ZONE_AVAILABILITY_CHECK_FAILED,
            SPACE_AVAILABILITY_CHECK_FAILED,
            FETCH_VEHICLES_FAILED,
            FETCH_SPACES_FAILED,
            FETCH_RATES_FAILED,
            FETCH_QUOTE_FAILED,
            FETCH_SPACE_NEXT_PAGE_FAILED,
            RETRY_FIRST,
            RETRY_SECOND,
            RETURN_HOME,
            FREE_PARKING_COMMUNICATION,
            NONE
        }
    }

    /**
     * Steps of the flow. A new ViewState starts at LOAD_ZONE_CONFIGURATION.
     */
    enum class Screen {
        LOAD_ZONE_CONFIGURATION,
        ENTER_ZONE,
        MULTI_ZONE_OPTION,
        CHECK_ZONE_AVAILABILITY,
        FETCH_SPACES,
        FETCH_VEHICLES,
        ENTER_SPACE,
        CHECK_SPACE_AVAILABILITY,
        ENTER_VEHICLE,
        ENTER_ADDITIONAL_INFO,
        FETCH_RATES,
        CHOOSE_DURATION,
        ENTER_RATE,
        ENTER_RATE_QUOTE_EXPIRED,
        FETCH_QUOTE,
        QUOTE_RECEIVED,
        CARD_FETCHED,
        OPEN_EV_CHARGER_SELECTION
    }
}
