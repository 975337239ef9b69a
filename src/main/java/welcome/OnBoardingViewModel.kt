package welcome

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.parking.core.R
import io.parking.core.config.LoginType
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.user.UserRepository
import javax.inject.Inject

/** OnBoardingActivity's state: whether someone is signed in, and who. */
class OnBoardingViewModel @Inject constructor(
    private val context: Context,
    private val tokenRepository: TokenRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    fun authenticated(): LiveData<Boolean> = MutableLiveData(tokenRepository.authenticated())

    fun userId(): LiveData<Long?> = userRepository.getUser().map { it?.id }

    /** Onboarding starts over: the session is dropped, so the user signs in again. */
    fun startOnboarding() {
        tokenRepository.setToken(null)
    }

    /** How new users get started, as the app is built. */
    fun loginType(): LoginType = LoginType.valueOf(context.getString(R.string.login_type))
}
