/*
 * Forwards calls to the user, session and wallet repositories and holds one flag that the fragment
 * sets from the wallet list and reads before allowing a delete.
 */
package app.account.paypal

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.Gated
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject

/**
 * View model for Edit PayPal Screen.
 */
class EditPaypalViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val sessionRepository: SessionRepository,
    private val walletRepository: WalletRepository
) : ViewModel() {

    /**
     * Starts false and changes only through setPaypalChecked, so it reflects the last successful
     * wallet read.
     */
    private var paypalChecked: Boolean = false

    fun deletePaypal() = userRepository.deletePayPal()

    fun getSessions() = sessionRepository.getAll()

    /**
     * Passes true to the repository on every call.
     */
    fun getWallets() = walletRepository.getWallets(true)

    fun isPaypalChecked() = paypalChecked

    /**
     * Sends a gated-token update built from true and an empty list; the fragment deletes PayPal
     * only after this reports success.
     */
    fun updateGatedToken(): LiveData<Resource<Gated>> = userRepository.updateForObriNix(UserService.UpdateGatedToken(true, emptyList()))

    fun setPaypalChecked(d: Boolean) {
        paypalChecked = d
    }
}
