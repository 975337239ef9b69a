/*
 * Holds the state of a legal-document acceptance screen. At construction it reads the stored
 * acceptance flags once, picks which document screen to show first, and publishes screen changes
 * through a LiveData that the UI observes. A working list of documents is kept alongside: setTerms
 * fills it and addLegalDocuments extends it with two locally built entries. Loading documents and
 * configuration, and accepting documents, are handed to the repositories; inserting unaccepted
 * documents runs on the IO context in viewModelScope.
 */
package terms

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.utils.AcceptanceStorage
import io.parking.core.utils.CoroutineContextProvider
import io.parking.core.utils.TimeProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import io.parking.core.R
import javax.inject.Inject

class TermsViewModel @Inject constructor(
    private val termsRepository: TermsAndConditionsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    private val settingsRepo: ConfigRepository,
    private val sharedPreferences: SharedPreferences,
    private val preferences: AppPreferences
) : ViewModel() {

    private var terms: MutableList<TermsAndConditions> = mutableListOf()

    private var currentViewState = DocumentAcceptViewState()
    private val viewStateLiveData = MutableLiveData<DocumentAcceptViewState>()

    /**
     * These flags are read once in init and never refreshed, so later changes to the stored flags
     * do not affect this instance.
     */
    private val acceptedInStorage: Boolean
    private val acceptedInPreferences: Boolean
    private val flagFromPreferences: Boolean

    init {
        acceptedInStorage = AcceptanceStorage(sharedPreferences).isAccepted()
        acceptedInPreferences = preferences.isAcceptedInPreferences()
        flagFromPreferences = preferences.isTermsAcceptRowVisible()

        val initialScreen: DocumentScreen
        // Example: when terms come first and acceptance is found in AcceptanceStorage but not in
        // AppPreferences, the privacy policy opens; any other terms-first combination opens the
        // terms screen; otherwise the default documents screen opens.
        if (preferences.isTermsFirst()) {
            initialScreen =
                if (acceptedInStorage && !acceptedInPreferences) {
                    DocumentScreen.PRIVACY_POLICY_SCREEN
                } else {
                    DocumentScreen.TERMS_AND_CONDITIONS_SCREEN
                }
        } else {
            initialScreen = DocumentScreen.DEFAULT_DOCUMENTS_SCREEN
        }
        // Seeds the LiveData so the show screen methods, which copy its current value, have a
        // state to copy; with a null value they would leave it null.
        updateViewState(
            DocumentAcceptViewState(
                initialScreen
            )
        )
    }

    /**
     * Stores the given list itself, not a copy, so addLegalDocuments later appends to the caller's
     * list as well.
     */
    fun setTerms(terms: MutableList<TermsAndConditions>){
        this.terms = terms
    }

    fun getTerms(): List<TermsAndConditions>{
        return terms
    }

    fun getPreferences(): AppPreferences {
        return preferences
    }
    fun getSharedPreferences(): SharedPreferences {
        return sharedPreferences
    }
    fun isFlagSet(): Boolean {
        return flagFromPreferences
    }

    data class DocumentAcceptViewState(
        val screen: DocumentScreen = DocumentScreen.DEFAULT_DOCUMENTS_SCREEN,
        val changeScene: Boolean = true
    )

    fun getViewState(): MutableLiveData<DocumentAcceptViewState> {
        return viewStateLiveData
    }

    fun getConfig(): LiveData<io.parking.core.data.Resource<AppConfig>> {
        return settingsRepo.loadConfig()
    }

    /**
     * Copies whatever state the LiveData holds and keeps its changeScene value; currentViewState
     * is not touched.
     */
    fun showPrivacyPolicyScreen() {
        viewStateLiveData.value =
            viewStateLiveData.value?.copy(
                screen = DocumentScreen.PRIVACY_POLICY_SCREEN
            )
    }
    fun showTermsScreen() {
        viewStateLiveData.value =
            viewStateLiveData.value?.copy(
                screen = DocumentScreen.TERMS_AND_CONDITIONS_SCREEN
            )
    }
    /**
     * Appends a Terms of Service entry and a Privacy Policy entry built from string resources,
     * each stamped with the current time in epoch seconds; calling this twice adds both entries
     * again.
     */
    fun addLegalDocuments(view: View){
        val TOS = view.resources.getString(R.string.tos)
        val PRIVACY = view.resources.getString(R.string.privacy)
        terms.add(
            TermsAndConditions(
           "",
           "",
           "Terms of Service",
           "0",
            0,
            1,
           null,
           TOS,
           TimeProvider.now().toEpochSecond()
            )
        )
        terms.add(
            TermsAndConditions(
           "",
           "",
           "Privacy Policy",
           "0",
           0,
           1,
           null,
           PRIVACY,
           TimeProvider.now().toEpochSecond()
            )
        )
    }

    private fun updateViewState(newState: DocumentAcceptViewState) {
        currentViewState = newState
        viewStateLiveData.value = newState
    }

    fun getDocuments(): LiveData<io.parking.core.data.Resource<List<TermsAndConditions>>> {
        return termsRepository.getDocuments()
    }

    fun getUnacceptedDocuments(): LiveData<io.parking.core.data.Resource<List<TermsAndConditions>>> {
        return termsRepository.getUnacceptedDocuments()
    }

    /**
     * Runs the insert on the provider's IO context inside viewModelScope, so it is cancelled when
     * the ViewModel is cleared; the returned Job lets callers wait for it or cancel it.
     */
    fun insertUnacceptedDocuments(unacceptedDocs: List<TermsAndConditions>): Job {
        return viewModelScope.launch(coroutineContextProvider.io) {
            termsRepository.insertUnacceptedDocuments(unacceptedDocs)
        }
    }

    /**
     * Called directly on the caller's thread, unlike insertUnacceptedDocuments.
     */
    fun acceptDocuments(docs: List<String>) {
        termsRepository.acceptDocuments(docs)
    }
}
