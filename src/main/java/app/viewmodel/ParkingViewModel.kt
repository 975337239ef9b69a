/*
 * Keeps one immutable ViewState snapshot for a parking screen and merges user loading, location
 * updates and problem-report progress into it. Every change goes through postState, which replaces
 * currentState and then publishes it, so each update copies the latest snapshot and changes only
 * its own fields. loadUser and sendReport attach repository LiveData as sources of viewState, and
 * those sources only deliver while viewState has an active observer. The app config is exposed on
 * its own and is never merged into the state.
 */
package app.viewmodel

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.logging.PPLoggerRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import javax.inject.Inject

/**
 * View model that loads the user, tracks the location and sends problem reports
 *
 */
class ParkingViewModel @Inject constructor(
    appSettingsRepository: ConfigRepository,
    private val operatorPreferences: AppPreferences,
    private val loggerRepository: PPLoggerRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    // Live data view state
    private val viewStateLiveData = MediatorLiveData<ViewState>()

    // Current state of view; represents the latest received data
    private var currentState = ViewState()
    val viewState: MediatorLiveData<ViewState>
        get() = viewStateLiveData

    // Source live data of app wide settings
    private val appSettings: LiveData<Resource<AppConfig>> = appSettingsRepository.loadConfig()
    val settings: LiveData<Resource<AppConfig>>
        get() = appSettings

    //
    // State mutation
    //

    private fun setLoading(loading: Boolean) {
        postState(currentState.copy(isLoading = loading))
    }

    /** Post a new state, updating [currentState] in the process */
    private fun postState(state: ViewState) {
        // currentState is assigned first so that a copy made from inside a later source callback
        // builds on this snapshot.
        currentState = state
        // Setting value must happen on the main thread, so every caller of postState has to run
        // there.
        viewStateLiveData.value = state
    }

    /** Clear the error flag */
    fun resetLoading() {
        postState(currentState.copy(isError = false))
    }

    /** Clear the success flag */
    fun clearError() {
        postState(currentState.copy(isSuccess = false))
    }

    //
    // User data
    //

    /** Load the user data */
    fun loadUser() {
        setLoading(true)
        viewStateLiveData.addSource(userRepository.load(true)) { userData ->
            if (userData != null) {
                when (userData.status) {
                    // The whole Resource is stored, and loading is cleared in the same post, so
                    // observers never see the user while loading is still set.
                    Status.SUCCESS -> postState(
                        currentState.copy(user = userData, isLoading = false)
                    )
                    // On error the previous user is kept and only the loading flag is cleared.
                    Status.ERROR -> setLoading(false)
                    Status.LOADING -> Unit // Intentional no-op
                }
            }
        }
    }

    fun sendReport(comment: String, appName: String) {
            // The report always carries a newly created empty zip file from the temp directory.
            val temp = createTempFile("emptyFile", ".zip")
            // A null operator id is sent as an empty string.
            val x = operatorPreferences.operatorId
            val statusLiveData = loggerRepository.reportProblem(
                comment = comment,
                appName = appName,
                serverMode = "production",
                id = "com.example.meterapp",
                whiteLabelOperatorId = x ?: "",
                file = temp
            )
            // Each status emission is mapped onto the latest snapshot, so loading, success and
            // error are set in the order the repository reports them.
            viewStateLiveData.addSource(statusLiveData) { task ->

                val newState = when (task.status) {
                    Status.LOADING -> currentState.copy(isLoading = true)
                    Status.SUCCESS -> currentState.copy(isLoading = false, isSuccess = true)
                    Status.ERROR -> currentState.copy(isLoading = false, isError = true)
                }
                postState(newState)
            }
        }


    fun setLocation(location: Location?) {
        // A null location is stored as is and replaces any earlier location.
        postState(currentState.copy(location = location))
    }

    /** Display a snapshot of the current state of the view */
    data class ViewState(
        val user: Resource<User>? = null,
        val location: Location? = null,
        val isLoading: Boolean = false,
        val isError: Boolean = false,
        val isSuccess: Boolean = false
    )
}
