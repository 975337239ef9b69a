/*
 * Lists the states and provinces a plate can be registered in and reports the one tapped.
 * onCreated loads the countries and flattens their subdivisions into jurisdictions. jurisdictions
 * is Compose state that the list built in onCreateView reads, so each load redraws the list. Taps
 * go out on selections, and a pick does not close this screen; only the back button here calls
 * closeFragment.
 */
package jurisdiction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import app.ui.switches.AppTopBar
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import ui.base.BaseFragment
import ui.theme.AppTheme
import ui.theme.PassTheme

/**
 * The states and provinces a plate can be issued in: those of the country [KEY_COUNTRY_CODE], or
 * of every country when none is given or [KEY_ALL_COUNTRIES] is set. A tap hands the pick to
 * [selectedItem]; the screen that opened the picker closes it with [closeFragment].
 */
class JurisdictionPickerFragment(args: Bundle) : BaseFragment(args) {

    override val screenName = "select_jurisdiction"

    @Inject
    lateinit var jurisdictionRepository: JurisdictionRepository

    /**
     * Subscribers get only the taps made after they subscribe.
     */
    private val selections = PublishSubject.create<JurisdictionSelection>()

    /**
     * As Compose state, each assignment recomposes the list that reads it.
     */
    private var jurisdictions by mutableStateOf(emptyList<JurisdictionSelection>())

    fun selectedItem(): Observable<JurisdictionSelection> = selections

    fun closeFragment() {
        // Removes this screen from its router's stack.
        router.popController(this)
    }

    override fun onCreated() {
        super.onCreated()
        val countryCode = args.getString(KEY_COUNTRY_CODE)
        val allCountries = args.getBoolean(KEY_ALL_COUNTRIES)
        // Runs for each resource delivered. On error, onLoadError runs, and the list still takes
        // whatever data came with the resource, empty when none.
        jurisdictionRepository.loadCountries().observe(this) { resource ->
            if (resource.status == Status.ERROR) onLoadError()
            // A country passes when allCountries is set, when no code was given, or when its code
            // equals countryCode exactly. A subdivision code without "-" is kept whole.
            jurisdictions = resource.data.orEmpty()
                .filter { allCountries || countryCode == null || it.code == countryCode }
                .flatMap { country ->
                    // "US-CA" is kept as "CA", the short code that a vehicle is saved with.
                    country.subdivisions.map { JurisdictionSelection(it.name, it.code.substringAfter("-"), country.code) }
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        ComposeView(inflater.context).apply {
            // The composition is disposed when the view leaves the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                PassTheme {
                    Column(modifier = Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                        AppTopBar(
                            title = stringResource(R.string.manage_vehicle_state_label),
                            onBack = { closeFragment() }
                        )
                        // Composes only the rows on screen.
                        LazyColumn {
                            items(jurisdictions) { jurisdiction ->
                                Text(
                                    text = jurisdiction.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selections.onNext(jurisdiction) }
                                        .padding(AppTheme.spacing.medium)
                                )
                            }
                        }
                    }
                }
            }
        }

    companion object {
        const val KEY_COUNTRY_CODE = "countryCode"
        const val KEY_ALL_COUNTRIES = "allCountries"

        /**
         * A null countryCode is stored as null, so onCreated reads null and lists every country.
         */
        fun newInstance(countryCode: String?, allCountries: Boolean) = JurisdictionPickerFragment(
            bundleOf(KEY_COUNTRY_CODE to countryCode, KEY_ALL_COUNTRIES to allCountries)
        )
    }
}
