/*
 * Shows a bottom-sheet list of nearby parking zones with a search field that either filters zones
 * by number or runs an address search. onCreate subscribes to the shared view model's zone,
 * sheet-state and search-mode live data, builds the zone adapter and, when the location component
 * is on, the suggestion and header adapters behind a ConcatAdapter. onViewCreated then binds
 * views, attaches the recycler, wires the listeners, measures the layout and restores the saved
 * search text. Typed text flows through the TextWatcher, either to the view model's zone filter or
 * to searchByAddress, whose results return through searchCallback. Every result path ends in
 * showState, which shows exactly one of the content, empty, error or loading panels.
 */
package app.ui.findparking

import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.content.Context
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.RecyclerPanelBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.mapbox.geojson.Point
import extensions.addTo
import io.parking.core.R
import extensions.isLocationEnabled
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.StatusViews
import locationsearch.LocationSource
import locationsearch.SearchResult
import navigation.MainNavigationEventHandler
import permissions.LocationPermissions
import searchcommon.CountryFilter
import util.ResultCallback
import searchcommon.SearchTask
import searchengine.ResponseInfo
import searchengine.SearchApi
import searchengine.SearchCallback
import searchengine.SearchQuery
import searchengine.SearchRequestParams
import searchengine.SearchServices
import searchmodel.SearchItem
import searchmodel.SearchSuggestion
import ui.base.BaseController
import java.io.IOException
import java.util.Locale
import javax.inject.Inject

/**
 * Retries requested through StatusViews refresh the location in the shared view model, the same
 * action as the SEARCH-mode retry button.
 */
class NearbyZonesFragment : BaseController(), StatusViews.RetryListener {

    /**
     * Shared view model that holds the search text, search mode, sheet state, user location and
     * zone resources that this fragment reads and writes.
     */
    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel
    lateinit var navigator: MainNavigationEventHandler
    
    /**
     * Created in onCreate and read only by the location button handler to fetch the last known
     * device location.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned in onCreateView; every helper that touches views reads it, so none of them may run
     * before the view is inflated.
     */
    private lateinit var nearbyZonesBottomSheetContentBinding: RecyclerPanelBinding
    /**
     * Built in onCreate before setupAdapters, because the ConcatAdapter takes it as its first
     * child.
     */
    private lateinit var zonesViewAdapter: ZonesViewAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Assigned in bindViews; setupRecyclerView and setupListeners read it, so bindViews must run
     * before both.
     */
    private lateinit var searchEditText: EditText
    private var locationButton: Button? = null
    private var emptyStateView: View? = null
    private var errorStateView: View? = null
    private lateinit var failureEmptyState: ConstraintLayout
    private lateinit var searchSuggestion: ConstraintLayout
    private var retryButton: Button? = null
    private var loadingView: View? = null
    /**
     * This and the following adapter fields stay null when the location component is off; the
     * recycler then shows only zonesViewAdapter.
     */
    private var searchApi: SearchApi? = null
    private var suggestionsAdapter: SuggestionAdapter? = null
    private var locationSource: LocationSource? = null
    private var headerAdapter: HeaderAdapter? = null
    private var concatAdapter: ConcatAdapter? = null
    /**
     * Handle to the latest address search, kept so onDestroy can cancel it.
     */
    private var pendingSearch: SearchTask? = null

    /**
     * Shared by typed address searches and suggestion resolution, so a tapped suggestion comes
     * back through onSelected.
     */
    private val searchCallback = object : SearchCallback {
        override fun onSuggestions(suggestions: MutableList<SearchSuggestion>, responseInfo: ResponseInfo) {
            // Zone rows are cleared so the list shows only the returned suggestions.
            zonesViewAdapter.submitList(null)
            suggestionsAdapter?.submitList(suggestions)
            // When the location source reports non-empty results, the header adapter is appended
            // to the concat adapter and filled with them; errors from it are ignored.
            locationSource?.addListener(object : ResultCallback<List<SearchResult>> {
                override fun onError(e: Exception) {}

                override fun onSuggestions(results: List<SearchResult>) {
                    if (results.isNotEmpty()) {
                        concatAdapter?.let { adapter ->
                            headerAdapter?.let { header ->
                                adapter.addAdapter(header)
                            }
                        }
                        headerAdapter?.submitList(results)
                    }
                }
            })

            findParkingViewModel.setLoadingStateFlag(false)

            // is_value_found is logged as the string "true" or "false", not as a boolean.
            analytics.logEvent(
                "find_parking_search_request",
                bundleOf(
                    "searched_value" to responseInfo.request.query,
                    "is_value_found" to suggestions.isNotEmpty().toString()
                )
            )

            // An empty suggestion list shows the empty panel, whose text depends on the current
            // search mode.
            if (suggestions.isEmpty()) {
                showState(showEmpty = true)
            } else {
                showState(showContent = true)
            }
        }

        override fun onResultsFound(suggestion: SearchSuggestion, results: MutableList<SearchItem>, responseInfo: ResponseInfo) {
        }

        // The chosen result's point is posted to the view model, which drives a zone search around
        // it.
        override fun onSelected(suggestion: SearchSuggestion, result: SearchItem, responseInfo: ResponseInfo) {
            findParkingViewModel.postSearchQueryForPoint(result.point)
            hideKeyboard()
        }

        // The error panel's message and retry action are chosen in buildErrorMessage from the
        // current search mode.
        override fun onError(e: Exception) {
            showState(showError = true)
        }
    }

    /**
     * Called only from onCreate when the location component is on; tapping a suggestion resolves
     * it through searchApi, and tapping a header row posts its point directly.
     */
    private fun setupAdapters() {
        searchApi = SearchApi.create(SearchRequestParams())
        locationSource = SearchServices.instance.createLocationSource()
        suggestionsAdapter = SuggestionAdapter()
        disposables.addTo(suggestionsAdapter?.observable?.subscribe { suggestion ->
            searchApi?.resolveSuggestion(suggestion, searchCallback)
        }
        )
        headerAdapter = HeaderAdapter(getString(R.string.ps_search_near_me_uppercase))
        disposables.addTo(headerAdapter?.observable?.subscribe { result ->
            findParkingViewModel.postSearchQueryForPoint(result.point)
        }
        )
        // Children render in order: zones, then suggestions, then the header section. The two
        // non-null assertions rely on the assignments just above.
        concatAdapter = ConcatAdapter(zonesViewAdapter, suggestionsAdapter!!, headerAdapter!!)
    }

    private fun bindViews() {
        val binding = nearbyZonesBottomSheetContentBinding

        searchEditText = binding.sideRow.searchZonesEditText

        // Plain-text input is set only with the location component on; otherwise the field keeps
        // the input type from its layout.
        if (findParkingViewModel.getLocationComponentOn()) searchEditText.inputType = InputType.TYPE_CLASS_TEXT

        loadingView = binding.progress

        searchSuggestion = binding.sideCard.searchSuggestionContainer

        failureEmptyState = binding.header.failureEmptyState

        errorStateView = binding.header.errorState

        emptyStateView = binding.header.emptyState

        // The same default search text fills both the list label and the search field hint.
        val filterType = findParkingViewModel.getDefaultSearchText(activity as Context)
        binding.nearbyZonesLabel.text = getString(R.string.ps_parking_near_me_zones, filterType)
        binding.sideRow.searchZonesEditText.hint = getString(R.string.ps_search_zones_hint_2, filterType)

        retryButton = binding.header.retryButton

        // The location button lives in the view of the fragment tagged "f0"; if that fragment or
        // view is absent, the button stays null and gets no click handler.
        getParentView()?.let { parentView ->

            locationButton = parentView.findViewById(R.id.location_button)

            setupLocationButton()
        }

    }

    private fun setupListeners() {
        val binding = nearbyZonesBottomSheetContentBinding

        // Cancel clears the search and logs the cancel event.
        binding.sideRow.cancelSearchButton.setOnClickListener { clearSearch().also { analytics.logEvent("find_parking_search_field_cancel") } }

        // Any touch expands the sheet and focuses the field before the clear-zone check.
        searchEditText.setOnTouchListener { view: View, motionEvent: MotionEvent ->

            findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_EXPANDED)

            // The clear zone is five right paddings wide: with width 1000 and paddingRight 16,
            // touches at x ≥ 920 clear the search, others log a tap.
            view.requestFocus()

            // A touch near the right edge of the field clears the search.
            if (motionEvent.x >= view.width - (view.paddingRight * 5.0)) clearSearch() else analytics.logEvent("find_parking_search_field_tapped")

            // Returning false lets the EditText handle the touch itself, so cursor placement and
            // the keyboard still work.
            false
        }

        // Tapping the suggestion row posts the raw field text as a zone number.
        searchSuggestion.setOnClickListener {
            findParkingViewModel.postZoneNumber(searchEditText.text.toString())

            analytics.logEvent("find_parking_search_field_value_searched", bundleOf("SearchedValue" to searchEditText.text))
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            // Each change is stored in the view model, toggles the suggestion row, then routes the
            // text. TextUtils.isDigitsOnly returns true for an empty string, so clearing the field
            // calls filterZonesByNumber with "" rather than an address search; "12" also filters,
            // while "12 Main" searches by address.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                charSequence?.let {
                    val length = charSequence.length
                    
                    findParkingViewModel.setSearchText(charSequence.toString())

                    if (length > 0) {
                        updateSuggestionVisibility(true, charSequence.toString())
                    } else {
                        updateSuggestionVisibility(false)
                    }

                    if (TextUtils.isDigitsOnly(charSequence)) {
                        findParkingViewModel.filterZonesByNumber(charSequence.toString())
                    } else {
                        searchByAddress(charSequence.toString())
                    }
                }
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    /**
     * Falls back to the plain zone adapter when setupAdapters did not run; itemAnimator is null,
     * so list updates are not animated.
     */
    private fun setupRecyclerView() {
        viewManager = LinearLayoutManager(activity as Context)
        
        recyclerView = nearbyZonesBottomSheetContentBinding.recyclerNearbyZones.apply {
            layoutManager = viewManager
            adapter = concatAdapter ?: zonesViewAdapter
            itemAnimator = null
        }

        // With existing text, the matching filter or address search is re-run and the cancel
        // button and suggestion row are shown.
        if (searchEditText.text.isNotEmpty()) {
            if (TextUtils.isDigitsOnly(searchEditText.text)) {
                findParkingViewModel.filterZonesByNumber(searchEditText.text.toString())
            } else {
                searchByAddress(searchEditText.text.toString())
            }
            nearbyZonesBottomSheetContentBinding.sideRow.cancelSearchButton.visibility = View.VISIBLE
            updateSuggestionVisibility(true, searchEditText.text.toString())
        } else {
            // Without text, cached zones are shown if the live data already holds any; otherwise
            // the panels stay untouched until resourceObserver fires.
            val viewData = findParkingViewModel.nearbyZonesLive.value?.data
            if (viewData != null) {
                zonesViewAdapter.setZones(viewData)
                if (viewData.isEmpty()) {
                    showState(showEmpty = true)
                } else {
                    showState(showContent = true)
                }
            }
        }
    }

    /**
     * Reverse-geocodes the user location to restrict the search to that country and passes the
     * location as the proximity point, with a limit of 20 and a request debounce of 500.
     */
    private fun searchByAddress(query: String) {
        val location = findParkingViewModel.userLocationLive.value
        val context = context
        val geocoder = if (context != null) Geocoder(context, Locale.getDefault()) else null

        // No location or an IOException from the geocoder leaves addresses null, so the search
        // runs without a country filter.
        val addresses = if (location != null) {
            try {
                geocoder?.getFromLocation(location.latitude, location.longitude, 1)
            } catch (e: IOException) {
                null
            }
        } else null

        val addressData = if (addresses != null) {
            addresses.firstOrNull()
        } else null

        // A country filter is built only when the geocoder returned at least one address.
        val addressCode = if (addressData != null) listOf(CountryFilter(addressData.countryCode)) else null

        // Point.fromLngLat takes longitude first, the reverse of the Location getter order above.
        val point = if (location != null) Point.fromLngLat(location.longitude, location.latitude) else null

        pendingSearch = searchApi?.search(query, SearchQuery(proximity = point, countries = addressCode, limit = 20, requestDebounce = 500), searchCallback)

        // The loading panel stays up until searchCallback reports suggestions or an error.
        searchSuggestion.visibility = View.GONE

        findParkingViewModel.searchModeLive.value = SearchMode.SEARCH_BY_ADDRESS

        showState(showLoading = true)
    }

    /**
     * With a default search text of "zones" and input Main, the result is: Search for zones
     * "Main".
     */
    private fun buildSearchLabel(searchText: String): String {
        val filterType = findParkingViewModel.getDefaultSearchText(activity as Context)
        return "Search for $filterType \"$searchText\""
    }

    /**
     * Besides returning the message, each branch rebinds the retry button to that mode's retry
     * handler, so showing an error also sets what retry does.
     */
    private fun buildErrorMessage(mode: SearchMode): String = when (mode) {
        SearchMode.SEARCH -> {
            retryButton?.setOnClickListener { onRefreshClick(it) }
            getString(R.string.ps_this_location_has_no_address)
        }

        SearchMode.SEARCH_BY_ADDRESS -> {
            retryButton?.setOnClickListener { onAddressRetryClick(it) }
            "Your request for ${findParkingViewModel.getDefaultSearchText(activity as Context)} \"${searchEditText.text}\" has failed."
        }

        SearchMode.FILTER -> {
            retryButton?.setOnClickListener { onFilterClick(it) }
            "Your request for ${findParkingViewModel.getDefaultSearchText(activity as Context)} \"${searchEditText.text}\" has failed."
        }
    }

    private fun onRefreshClick(view: View) {
        findParkingViewModel.refreshLocation()
    }

    private fun onAddressRetryClick(view: View?) {
        searchByAddress(searchEditText.text.toString())
    }

    /**
     * Non-blank text is re-posted as a zone number; blank text re-runs the location query with the
     * last known user location, or does nothing if there is none.
     */
    private fun onFilterClick(view: View?) {
        if (searchEditText.text?.isBlank() != true) {
            findParkingViewModel.postZoneNumber(searchEditText.text.toString())

            analytics.logEvent("find_parking_search_field_value_searched", bundleOf("SearchedValue" to ((searchEditText.text))))
        } else {
            findParkingViewModel.userLocationLive.value?.let { findParkingViewModel.postSearchQuery(it) }
        }
    }

    private fun getParentView(): View? {
        val fragment = activity?.supportFragmentManager?.findFragmentByTag("f0")
        return fragment?.view
    }

    /**
     * Null emissions are ignored.
     */
    private val resourceObserver = Observer<Resource<List<Zone>>?> { resource ->
        resource?.let { onResourceChanged(it) }
    }
    /**
     * On SUCCESS with non-null data, drops suggestions and the header section, applies the EV-only
     * flag (false when unset), shows the zones and clears the loading flag. SUCCESS with null data
     * changes nothing.
     */
    private fun onResourceChanged(resource: Resource<List<Zone>>) {
        when (resource.status) {
            Status.SUCCESS -> {
                val zones = resource.data
                zones?.let {

                    // ConcatAdapter.removeAdapter returns false and changes nothing when the
                    // header is not attached.
                    headerAdapter?.let { header ->
                        if (suggestionsAdapter != null) {
                            suggestionsAdapter?.submitList(null)
                            concatAdapter?.removeAdapter(header)
                        }
                    }

                    val isEvOnly = findParkingViewModel.servicesEnabledLive.value ?: false

                    zonesViewAdapter.setEvOnly(isEvOnly)
                    zonesViewAdapter.setZones(it)


                    findParkingViewModel.setLoadingStateFlag(false)

                    if (it.isEmpty()) {
                        showState(showEmpty = true)
                    } else {
                        showState(showContent = true)
                    }
                }
            }
            Status.ERROR -> showState(showError = true)
            Status.LOADING -> showState(showLoading = true)
            else -> {}
        }
    }

    private val nearbySheetStateObserver = Observer<Int> { state ->
        onNearbySheetStateChanged(state)
    }

    /**
     * Unlike the other observers, this one checks initialization, so it also tolerates emissions
     * before the view is bound.
     */
    private fun onNearbySheetStateChanged(state: Int) {
        // Any state other than half expanded removes focus from the search field.
        if (state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            if (::searchEditText.isInitialized) {
                searchEditText.clearFocus()
            }
        }
    }

    /**
     * The mode is set to FILTER before setText(""), so the text watcher triggered by that call
     * runs while already in FILTER mode and filters with "".
     */
    private fun clearSearch() {
        nearbyZonesBottomSheetContentBinding.sideRow.cancelSearchButton.visibility = View.GONE
        findParkingViewModel.searchModeLive.value = SearchMode.FILTER

        findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        updateSuggestionVisibility(false)
        searchEditText.setText("")
        searchEditText.clearFocus()
    }

    private val searchModeObserver = Observer<SearchMode> { type ->
        updateEmptyLabel(type)
    }

    /**
     * FILTER and SEARCH share the nearby-zones label; only address search shows its own label.
     */
    private fun updateEmptyLabel(type: SearchMode) {
        val binding = nearbyZonesBottomSheetContentBinding
        when (type) {
            SearchMode.FILTER, SearchMode.SEARCH -> {
                 binding.nearbyZonesLabel.text = getString(R.string.ps_parking_near_me_zones, findParkingViewModel.getDefaultSearchText(
                    activity as Context))
            }
            SearchMode.SEARCH_BY_ADDRESS -> {
                binding.nearbyZonesLabel.text = getString(R.string.ps_search_by_address)
            }
        }
    }

    /**
     * This class sets only FILTER and SEARCH_BY_ADDRESS; SEARCH is only read here, in labels,
     * messages and retry handling.
     */
    enum class SearchMode {
        FILTER, SEARCH, SEARCH_BY_ADDRESS
    }

    /**
     * Runs once: the listener removes itself on the first layout pass, then reports root height
     * minus container height, e.g. 1800 − 600 = 1200, to both view model setters.
     */
    private fun observeLayout() {
        val binding = nearbyZonesBottomSheetContentBinding
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val screenHeight = binding.root.height
                    
                    val radius = screenHeight - binding.container.height

                    findParkingViewModel.setPreviousSearchIndex(radius)
                    findParkingViewModel.setRadiusId(radius)
                }
            }
        )
    }

    private fun setupLocationButton() {
        locationButton?.setOnClickListener { onLocationButtonClick(it) }
    }

    /**
     * Half-expands the sheet, then queries with a fresh last location when permission is granted
     * and location services are on; otherwise it falls back to the cached user location, if any.
     */
    private fun onLocationButtonClick(view: View) {
        findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)

        val context = requireContext()
        if (LocationPermissions.isGranted(context) && isLocationEnabled(requireContext())) {
            fusedLocationProviderClient.lastLocation.addOnSuccessListener { findParkingViewModel.postSearchQuery(it) }
        } else {
            findParkingViewModel.userLocationLive.value?.let { findParkingViewModel.postSearchQuery(it) }
        }
    }

    companion object {}

    /**
     * Observers are bound to the fragment's lifecycle, not the view's; zone taps open details by
     * zone id. zonesViewAdapter must exist before setupAdapters builds the ConcatAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        
        findParkingViewModel.nearbyZonesLive.reObserve(this, resourceObserver)
        findParkingViewModel.nearbySheetStateLive.observe(this, nearbySheetStateObserver)
        findParkingViewModel.searchModeLive.observe(this, searchModeObserver)

        val defaultSearchText = findParkingViewModel.getDefaultSearchText(activity as Context)
        zonesViewAdapter = ZonesViewAdapter(defaultSearchText)
        disposables.addTo(zonesViewAdapter.observable.subscribe { zone ->
            findParkingViewModel.openZoneDetails(zone.id)
        }
        )
        if (findParkingViewModel.getLocationComponentOn()) setupAdapters()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment framework attaches the returned root
        // itself.
        nearbyZonesBottomSheetContentBinding = RecyclerPanelBinding.inflate(inflater, parent, false)
        return nearbyZonesBottomSheetContentBinding.root
    }

    override fun onDestroy() {
        // Cancels only the latest address search.
        pendingSearch?.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: bindViews assigns views the next calls read, setupRecyclerView runs any
        // search for text already in the field, and the listeners are attached before the saved
        // text is restored.
        bindViews()
        setupRecyclerView()
        setupListeners()
        observeLayout()

        // Because the watcher is already attached, setText re-runs the filter or address search
        // for the stored text; setSelection puts the cursor at the end.
        findParkingViewModel.getSearchText()?.let { text ->
            searchEditText.setText(text)
            searchEditText.setSelection(text.length)
        }
    }

    /**
     * Hides every panel, then shows one, with priority content, empty, error, loading; no flag
     * shows the list. Before recyclerView and failureEmptyState are initialized, it only hides the
     * three optional views. In SEARCH_BY_ADDRESS, showEmpty shows the no-address message with the
     * field text.
     */
    private fun showState(showContent: Boolean = false, showEmpty: Boolean = false, showError: Boolean = false, showLoading: Boolean = false) {
        errorStateView?.visibility = View.GONE
        emptyStateView?.visibility = View.GONE
        loadingView?.visibility = View.GONE

        if (::recyclerView.isInitialized && ::failureEmptyState.isInitialized) {
            recyclerView.visibility = View.GONE
            failureEmptyState.visibility = View.GONE

            when {
                showContent -> {
                    recyclerView.visibility = View.VISIBLE
                    // The list label is forced visible only in SEARCH mode; other modes leave it
                    // as it is.
                    if (findParkingViewModel.searchModeLive.value == SearchMode.SEARCH) {
                        nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.VISIBLE
                    }
                }

                showEmpty -> {
                    failureEmptyState.visibility = View.VISIBLE

                    val location = findParkingViewModel.searchModeLive.value
                    val text = when (location) {
                        SearchMode.SEARCH -> getString(R.string.ps_no_addresses_found_2, findParkingViewModel.getDefaultSearchText(activity as Context), searchEditText.text)
                        SearchMode.SEARCH_BY_ADDRESS -> getString(R.string.ps_no_address_found_for, searchEditText.text)
                        else -> getString(R.string.ps_you_have_reached_the_area_of_dense_coverage_for, findParkingViewModel.getDefaultSearchText(activity as Context))
                    }

                    nearbyZonesBottomSheetContentBinding.header.messageText.text = text

                    emptyStateView?.visibility = View.VISIBLE

                    nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.GONE
                }
                showError -> {
                    failureEmptyState.visibility = View.VISIBLE

                    // A null search mode leaves the detail text null and the retry button unbound.
                    val message = findParkingViewModel.searchModeLive.value?.let { buildErrorMessage(it) }

                    nearbyZonesBottomSheetContentBinding.header.detailText.text = message

                    if (errorStateView != null) {
                        errorStateView!!.visibility = View.VISIBLE
                    }
                }
                showLoading -> if (loadingView != null) loadingView!!.visibility = View.VISIBLE
                else -> recyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Showing also reveals the cancel button, but hiding leaves it as is; clearSearch hides it
     * itself.
     */
    private fun updateSuggestionVisibility(visible: Boolean, text: String = "") {
        if (visible) {
            nearbyZonesBottomSheetContentBinding.sideRow.cancelSearchButton.visibility = View.VISIBLE
            nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.VISIBLE
            searchSuggestion.visibility = View.VISIBLE
            val textView = searchSuggestion.findViewById<TextView>(R.id.search_suggestion_text)
            textView?.text = buildSearchLabel(text)
        } else {
            searchSuggestion.visibility = View.GONE
            nearbyZonesBottomSheetContentBinding.nearbyZonesLabel.visibility = View.GONE
        }
    }

    /**
     * Refreshes the location through the shared view model.
     */
    override fun onRetry() {
        findParkingViewModel.refreshLocation()
    }
}
