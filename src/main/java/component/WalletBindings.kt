/*
 * Registers injectors for five wallet screen types and provides the wallet view models in two
 * ways: WalletViewModel directly by its type, and ParkingSelectionViewModel through the ViewModel
 * map. Both are unscoped, so each injection, or each call of the map provider, makes a new
 * instance.
 */
package component

import androidx.lifecycle.ViewModel
import app.display.ParkingSelectionViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import io.parking.core.config.ConfigRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import ui.wallet.EditWalletController
import obrinix.wallet.GatedPurchaseWalletController
import wallet.ui.EvChargingWalletController
import wallet.PurchaseWalletOnlyController
import wallet.WalletViewModel
import wallet.transactions.WalletTransactionsFragment

/** The wallet screens: their injectors and view models. */
@Module
abstract class WalletBindings {
    @ContributesAndroidInjector abstract fun purchaseWalletOnlyController(): PurchaseWalletOnlyController
    @ContributesAndroidInjector abstract fun editWalletController(): EditWalletController
    @ContributesAndroidInjector abstract fun walletTransactionsFragment(): WalletTransactionsFragment
    @ContributesAndroidInjector abstract fun gatedPurchaseWalletController(): GatedPurchaseWalletController
    @ContributesAndroidInjector abstract fun evChargingWalletController(): EvChargingWalletController

    /**
     * The map entry below returns a fresh ParkingSelectionViewModel on every call, so any sharing
     * between screens comes from the store the factory's result is kept in, not from this method.
     */
    companion object {
        /**
         * The return type is inferred, so Dagger binds WalletViewModel itself; code has to inject
         * that type rather than ViewModel.
         */
        @Provides
        fun walletViewModel(
            quoteRepository: QuoteRepository,
            walletRepository: WalletRepository,
            cardRepository: CardRepository,
            userRepository: UserRepository,
            settingsProvider: UserSettingsProvider,
            configRepository: ConfigRepository
        ) = WalletViewModel(quoteRepository, walletRepository, cardRepository, userRepository, settingsProvider, configRepository)

        /** The zone, space or vehicle being paid for, shared by the screens of one activity. */
        @Provides @IntoMap @ViewModelKey(ParkingSelectionViewModel::class)
        fun parkingSelectionViewModel(): ViewModel = ParkingSelectionViewModel()
    }
}
