/*
 * Handles a pick on the reload amount sheet: it takes the charge option at the picked index, shows
 * its fee as a rounded price on the deposit button and stores it as the view model's selected
 * option.
 */
package ui.wallet

import android.content.Context
import app.format.formatRoundedPrice
import io.parking.core.data.wallet.Wallet
import io.parking.core.databinding.ViewEditWalletBinding

class ChargeOptionSelected(private val wallet: Wallet, private val binding: ViewEditWalletBinding, private val context: Context, private val controller: EditWalletController) :
    (Int) -> Unit {
    override fun invoke(it: Int) {
        val option = wallet.offer.chargeOptions.get(it)
        binding.depositAmountButton.amountText.text =
            formatRoundedPrice(option.fee, wallet.offer.currency, context)
        controller.viewModel.setSelectedChargeOption(option)
    }
}
