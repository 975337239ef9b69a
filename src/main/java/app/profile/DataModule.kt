package app.profile

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.format.getCountryCode as localeCountry
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import javax.inject.Inject

/**
 * The profile screen's view model: the signed-in user, saving the profile's changes, deleting the
 * account and signing out.
 */
class DataModule @Inject constructor(
    private val context: Context,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository
) : ViewModel() {

    /** Why a save failed. */
    enum class ErrorType {
        /** The server could not save the changes. */
        SERVER_ERROR,
        /** The phone number belongs to another account: this one is split from it and signs out. */
        SPLIT_ACCOUNT_ERROR,
        /** The server refused a field (the phone number). */
        INVALID_INPUT
    }

    /** The signed-in user; none is given while the database has none (after signing out). */
    val user: LiveData<User> = MediatorLiveData<User>().apply {
        addSource(userRepository.getUser()) { user -> user?.let { value = it } }
    }

    val loading = MutableLiveData(false)

    val errors = MutableLiveData<ErrorType>()

    /** The account's cards, for the onboarding set-up. */
    val cards: LiveData<Resource<List<Card>>> by lazy { cardRepository.getAll() }

    private var hasCards = false

    fun setHasCards(hasCards: Boolean) {
        this.hasCards = hasCards
    }

    /** The country the country picker starts on: the device's. */
    fun getSelectedCountryIso(): String = localeCountry(context).ifEmpty { "US" }

    /** The country of the user's phone number; the device's when it has none. */
    fun getCountryCode(): String = user.value?.phone?.let {
        try {
            val util = PhoneNumberUtil.getInstance()
            util.getRegionCodeForNumber(util.parse(it, getSelectedCountryIso()))
        } catch (e: NumberParseException) {
            null
        }
    } ?: getSelectedCountryIso()

    /** A user who signed in with the phone number has verified it with the code sent to it. */
    fun isPhoneVerified(): Boolean = user.value?.userType == UserType.PHONE

    /** Saves the changes; true once saved, false (and an error in [errors]) when refused. */
    fun updateUser(updates: UserService.UserUpdates): LiveData<Boolean> {
        val result = MediatorLiveData<Boolean>()
        val call = userRepository.update(updates)
        loading.value = true
        result.addSource(call) {
            if (it.status == Status.LOADING) return@addSource
            result.removeSource(call)
            loading.value = false
            if (it.status == Status.ERROR) {
                errors.value = when (it.error?.code) {
                    400 -> ErrorType.INVALID_INPUT
                    409 -> ErrorType.SPLIT_ACCOUNT_ERROR
                    else -> ErrorType.SERVER_ERROR
                }
            }
            result.value = it.status == Status.SUCCESS
        }
        return result
    }

    fun deleteAccount(): LiveData<Resource<User>> = userRepository.delete()

    fun signOut() = userRepository.signOut()
}
