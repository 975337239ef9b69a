package ui.wallet

import app.reload.ReloadAmountPickerSheet
import io.parking.core.data.wallet.Wallet

class ReloadAmountConfig(private val wallet: Wallet, private val controller: EditWalletController) : (ReloadAmountPickerSheet) -> Unit {
    override fun invoke(it: ReloadAmountPickerSheet) {
        configureAmountSheet(it)
    }

    /**
     * Fills the sheet from offerChargeOptions and preselects the one whose amount equals the
     * selected option's value. indexOfFirst gives -1 when nothing matches.
     */
    private fun configureAmountSheet(it: ReloadAmountPickerSheet) {
        val chargeOptions = wallet.offer.offerChargeOptions
        it.setOptions(chargeOptions)
        val index =
            chargeOptions.indexOfFirst { option -> option.amount == controller.viewModel.getSelectedChargeOption()?.value }
        it.setSelectedIndex(index)
    }
}
