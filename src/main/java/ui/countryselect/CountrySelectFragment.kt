/*
 * Fragment form of the country picker: it lists countries with loading, error and retry states,
 * and hands the chosen code to an activity-scoped shared view model. The arguments give the
 * preselected country, and onCreate obtains the shared model. onCreateView inflates the binding
 * that onDestroyView clears, and onViewCreated builds the adapter, the subscriptions and the
 * toolbar. A row click goes through the view model's selectedCountry; its observer forwards the
 * value, marks the row, logs an event and removes this fragment by its tag.
 */
package ui.countryselect

import adapters.CountryAdapter
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.MaterialToolbar
import events.EventParams
import extensions.addTo
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.reObserve
import io.parking.core.databinding.ViewCountryListBinding
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject
import ui.base.BaseController

class CountrySelectFragment : BaseController(), StatusViews.RefreshHandler {


    private var layoutManager: LinearLayoutManager? = null
    private lateinit var countryAdapter: CountryAdapter
    /**
     * An empty string means no preselected country; onCreate overwrites it only when the argument
     * is present.
     */
    private var countrySelected = ""

    @Inject
    lateinit var viewModel: CountrySelectViewModel
    private lateinit var countrySelectedSharedViewModel: SharedCountryViewModel
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: ViewCountryListBinding? = null


    companion object Factory {
        fun newInstance(country: String?): CountrySelectFragment {
            val instance = CountrySelectFragment()
            val arguments = Bundle().apply {
                // A null country is stored as is, and onCreate then leaves countrySelected empty.
                putString("COUNTRY_SELECTED_KEY", country)
            }
            instance.arguments = arguments
            return instance
        }
    }

    /**
     * Each call takes fresh LiveData from the view model; onRefresh repeats it for a retry.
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
                requireBinding().statusViews.setState(StatusViews.State.LOADING)
            }

            Status.SUCCESS -> {
                // Null data on success becomes an empty list.
                countryAdapter.items = jurisdictionListResource.data ?: emptyList()
                requireBinding().statusViews.setState(StatusViews.State.SUCCESS_LOAD)
            }

            Status.ERROR -> {
                // An error clears the rows before the unable-to-load message is shown.
                countryAdapter.items = emptyList()
                requireBinding().statusViews.setState(StatusViews.State.ERROR)
                requireBinding().statusViews.showError(
                    resources.getString(R.string.unable_to_load_status),
                    null
                )
            }

            else -> {}
        }
    }

    private fun requireBinding(): ViewCountryListBinding {
        // Throws NullPointerException outside the view's lifetime, for example from a callback
        // that arrives after onDestroyView.
        return binding!!
    }

    override fun clearMenu(toolbar: MaterialToolbar) {
        super.clearMenu(toolbar)

        // Keeps the base menu clearing, then sets a back arrow whose click removes this fragment.
        val activity = activity as Context
        val res = ContextCompat.getDrawable(activity, R.drawable.ic_parking_arrow_left)

        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        toolbar.navigationIcon = res
    }

    private fun onNavigationClick(view: View) {
        popBackStack()
    }

    private fun popBackStack() {

        val activity = activity
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        // Only a fragment added under the "COUNTRY_SELECTED_FRAGMENT" tag is found; otherwise
        // nothing is removed and the screen stays.
        val fragment: Fragment? = activity?.supportFragmentManager?.findFragmentByTag("COUNTRY_SELECTED_FRAGMENT")

        if (fragmentManager != null && fragment != null) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.remove(fragment)
            // commit schedules the removal to run later rather than running it at once.
            fragmentTransaction.commit()
        }
    }


    private fun setupView(s: ViewCountryListBinding) {

            val activity = activity as Activity
            // Built with countrySelected, which onCreate has already read from the arguments.
            countryAdapter = CountryAdapter(activity, countrySelected)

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


        // Observed with viewLifecycleOwner, so it stops when the view is destroyed. A null value
        // skips the shared model and the adapter, but is still logged and still closes the screen.
        viewModel.selectedCountry.observe(viewLifecycleOwner) {
            if (it != null) {
                countrySelectedSharedViewModel.selectCountry(it)
                countryAdapter.selectCountry(it)
            }
            analytics.logEvent("login_select_country", EventParams.of(Pair("country_code", it)))

            popBackStack()
        }
        }


    override fun onRefresh() {
        observeViewModel()
    }

    /**
     * If the argument is missing, countrySelected stays empty and no country is marked. The
     * shared view model is scoped to the activity so other screens there see the selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            val country = arguments.getString("COUNTRY_SELECTED_KEY")
            if (country != null) {
                countrySelected = country
            }
        }
        val activity = activity
        if (activity != null) {
            countrySelectedSharedViewModel =
                ViewModelProvider(activity).get(SharedCountryViewModel::class.java)
        } else {
            // Without a host activity the activity-scoped shared model can't be obtained, so
            // creation fails here.
            throw Exception("Invalid Activity")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

            // attachToRoot is false because the fragment framework adds the returned root to the
            // container itself.
            binding = ViewCountryListBinding.inflate(inflater, container, false)
            val root = requireBinding().root
            return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the fragment holds no view after teardown; any later requireBinding call
        // throws.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupView runs before the toolbar is bound, and both need the binding created in
        // onCreateView.
        setupView(requireBinding())

        val toolbar = requireBinding().countryListToolbar
        bindToolBar(toolbar, true)
    }


}
