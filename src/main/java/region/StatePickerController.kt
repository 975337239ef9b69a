/*
 * [newInstance] stores the country and the all-countries flag in the arguments. Once the view
 * exists, the screen observes the repository's countries with itself as lifecycle owner, turns
 * their subdivisions into labels and shows them in a plain ListView. A tap pushes the label onto
 * picks, which [selections] exposes; only subscribers present at the tap receive it.
 */
package region

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import ui.base.BaseFragment

/**
 * Lists the states and provinces of the backend's countries (of [COUNTRY] alone unless all are
 * asked for); each one picked goes to [selections] as "Ontario (ON), CA".
 */
class StatePickerController(args: Bundle) : BaseFragment(args) {

    @Inject
    lateinit var jurisdictionRepository: JurisdictionRepository

    private val picks = PublishSubject.create<String>()

    override val screenName = "select_state"

    fun selections(): Observable<String> = picks

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = ListView(container.context)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // With ALL_COUNTRIES off, only countries whose code equals this value are listed.
        val country = args.getString(COUNTRY)
        // Each emission rebuilds the labels and adapter; null data gives an empty list. A
        // subdivision "CA-ON" named "Ontario" in "CA" becomes "Ontario (ON), CA"; a code without
        // '-' is kept whole.
        jurisdictionRepository.loadCountries().observe(this) { resource ->
            val states = resource.data.orEmpty()
                .filter { args.getBoolean(ALL_COUNTRIES) || it.code == country }
                .flatMap { c -> c.subdivisions.map { "${it.name} (${it.code.substringAfter('-')}), ${c.code}" } }
            (view as ListView).adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, states)
            // states is captured per emission, so position indexes the list the adapter shows.
            view.setOnItemClickListener { _, _, position, _ -> picks.onNext(states[position]) }
        }
    }

    companion object {
        private const val COUNTRY = "COUNTRY"
        private const val ALL_COUNTRIES = "ALL_COUNTRIES"

        fun newInstance(country: String?, allCountries: Boolean) = StatePickerController(Bundle().apply {
            putString(COUNTRY, country)
            putBoolean(ALL_COUNTRIES, allCountries)
        })
    }
}
