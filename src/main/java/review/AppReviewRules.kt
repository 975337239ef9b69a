package review

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Status
import io.parking.core.data.user.UserRepository
import javax.inject.Inject

/** Whether the app review is to be asked for now. */
sealed class AppReviewState

/** The review is to be asked of the user request (their id). */
class AppReviewPending(val request: Long) : AppReviewState()

object AppReviewNotPending : AppReviewState()

/**
 * Decides, once a session has been bought, whether to ask for an app review: only when the
 * operator's configuration turns the rating prompt on, and only once for each user.
 */
class AppReviewRules @Inject constructor(
    private val userRepository: UserRepository,
    private val configRepository: ConfigRepository,
    private val preferences: SharedPreferences
) {
    private val state = MediatorLiveData<AppReviewState>()
    val reviewState: LiveData<AppReviewState>
        get() = state

    fun onSessionSet() {
        if (!configRepository.getCurrentConfig().isRatingPromptEnabled) {
            state.value = AppReviewNotPending
            return
        }
        val user = userRepository.load()
        state.addSource(user) { resource ->
            if (resource.status == Status.LOADING) return@addSource
            state.removeSource(user)
            val userId = resource.data?.id
            val key = "app_review_asked_$userId"
            state.value = if (userId != null && !preferences.getBoolean(key, false)) {
                preferences.edit().putBoolean(key, true).apply()
                AppReviewPending(userId)
            } else {
                AppReviewNotPending
            }
        }
    }
}
