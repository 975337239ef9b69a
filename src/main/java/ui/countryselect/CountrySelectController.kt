/*
 * Shows a list of countries with loading, error and retry states, and reports the picked country
 * to the controller that opened it. The view model supplies a country list and a jurisdiction
 * resource. A row click goes to the view model, and its selectedCountry update then tells the
 * target controller, marks the row, logs an event and pops this screen. The initial country comes
 * from the "country" argument and must be read before the adapter is built.
 */
package ui.countryselect

import adapters.CountryAdapter
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.bluelinelabs.conductor.Controller
import events.EventParams
import extensions.addTo
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.reObserve
import io.parking.core.databinding.ViewCountryListBinding
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import analytics.Analytics
import ui.base.BaseFragment

class CountrySelectController(args: Bundle) : BaseFragment(args), StatusViews.RefreshHandler {

    private var layoutManager: LinearLayoutManager? = null

    private lateinit var countryAdapter: CountryAdapter
    private lateinit var countrySelected: String

    override val screenName: String = "select_country"

    @Inject
    lateinit var viewModel: CountrySelectViewModel

    private val countryListBinding by viewBinding(ViewCountryListBinding::bind)

    companion object Factory {
        fun newInstance(
            country: String,
            controller: Controller
        ): CountrySelectController {
            // Stores the country under the "country" key that onViewCreated reads; a missing key
            // there throws.
            val arguments = Bundle().apply {
                putString("country", country)
            }
            val instance = CountrySelectController(arguments)
            // The target receives onCountrySelected later, so it has to implement
            // CountrySelectedListener or the cast in setupView fails.
            instance.targetController = controller
            return instance
        }
    }

    /**
     * Called from setupView and again from onRefresh, each time with fresh LiveData taken from the
     * view model.
     */
    private fun observeViewModel() {
        viewModel.getCountries().reObserve(this) {
            onCountriesChanged(it)
        }

        viewModel.getJurisdictions().reObserve(this) {
            handleResource(it)
        }
    }

    private fun onCountriesChanged(list: List<String>) {
        countryAdapter.countries = list
    }

    private fun handleResource(jurisdictionListResource: Resource<List<Jurisdiction>?>) {
        when (jurisdictionListResource.status) {

            Status.LOADING -> {
                countryListBinding.statusViews.setState(StatusViews.State.LOADING)
            }

            Status.SUCCESS -> {
                // Null data on success is shown as an empty list rather than leaving the old rows.
                countryAdapter.items = jurisdictionListResource.data ?: emptyList()
                countryListBinding.statusViews.setState(StatusViews.State.SUCCESS_LOAD)
            }

            Status.ERROR -> {
                // On error the old rows are cleared, so no stale countries stay listed under the
                // error message.
                countryAdapter.items = emptyList()
                countryListBinding.statusViews.setState(StatusViews.State.ERROR)
                countryListBinding.statusViews.showError(
                    resources?.getString(R.string.unable_to_load_status),
                    null
                )
            }

            else -> {}
        }
    }

    private fun setupView(s: ViewCountryListBinding) {

        val activity = activity as Activity
        // Reads countrySelected, a lateinit that onViewCreated sets just before this call; reading
        // it any earlier throws.
        countryAdapter = CountryAdapter(activity, countrySelected)

        // The click subscription is kept in disposables; a click carrying a null country throws at
        // the !! before reaching the view model.
        disposables.addTo(
            countryAdapter.countryClicks()
                .subscribe { country ->
                    viewModel.selectCountry(country!!)
                }
        )
        observeViewModel()

        val recyclerView = s.recyclerView
        recyclerView.adapter = countryAdapter

        s.statusViews.setRefreshHandler(this)
        s.recyclerView.setEmptyView(s.statusViews)
        layoutManager = LinearLayoutManager(activity)
        s.recyclerView.layoutManager = layoutManager

        s.root.setOnApplyWindowInsetsListener { view: View, windowInsets: WindowInsets ->
            consumeInsets(
                view,
                windowInsets
            )
        }
        // Fires once selectCountry's postValue is delivered. The order is: notify the target, mark
        // the row, log the event, then pop. A null value throws at the !! after the target has
        // already been told.
        viewModel.selectedCountry.observe(this, Observer { s ->
            (targetController as CountrySelectedListener).onCountrySelected(s)

            countryAdapter.selectCountry(s!!)

            analytics().logEvent(
                "login_select_country",
                EventParams.of(Pair("country_code", s))
            )

            if (router.backstackSize > 0) {
                router.popCurrentController()
            }
        })
    }

    private fun consumeInsets(
        view: View,
        insets: WindowInsets
    ): WindowInsets {
        // Consumes the system window insets on the root, so they are not passed further down to
        // child views.
        return insets.consumeSystemWindowInsets()
    }

    override fun onRefresh() {
        // Retry from the status views subscribes again, which asks the view model for the
        // countries and jurisdictions anew.
        observeViewModel()
    }

    override fun onViewCreated(view: View) {
        super<BaseFragment>.onViewCreated(view)

        val toolbar = countryListBinding.countryListToolbar
        setupToolbar(toolbar)
        // A missing "country" argument fails here with IllegalArgumentException, before any view
        // setup happens.
        countrySelected = (args.getString("country")
            ?: throw IllegalArgumentException("Country key should not be null"))

        setupView(countryListBinding)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_country_list, container, false)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        Analytics.unregister(this)
    }

    /**
     * Implemented by the target controller; the parameter is nullable, although the observer above
     * only passes a value after its !! check would have thrown on null.
     */
    interface CountrySelectedListener {
        fun onCountrySelected(country: String?)
    }

}
