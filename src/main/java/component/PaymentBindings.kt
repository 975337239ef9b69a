/*
 * Registers injectors for the payment-method screens and the picker and warning dialogs they use.
 * It also puts SelectedPaymentSharedViewModel into the ViewModel map, so the factory can create it
 * by class.
 */
package component

import androidx.lifecycle.ViewModel
import app.account.paypal.EditPaypalFragment
import app.display.SelectedPaymentSharedViewModel
import app.payments.view.CardListController
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import dialogs.CardSaveWarningController
import io.parking.core.ui.scenes.payments.card.CardEditController
import region.StatePickerController

/** The payment methods screens (card list, card, PayPal) and the payment choice they share. */
@Module
abstract class PaymentBindings {
    @ContributesAndroidInjector abstract fun cardListController(): CardListController
    @ContributesAndroidInjector abstract fun cardEditController(): CardEditController
    @ContributesAndroidInjector abstract fun editPaypalFragment(): EditPaypalFragment
    @ContributesAndroidInjector abstract fun statePickerController(): StatePickerController
    @ContributesAndroidInjector abstract fun cardSaveWarningController(): CardSaveWarningController

    @Binds @IntoMap @ViewModelKey(SelectedPaymentSharedViewModel::class)
    abstract fun selectedPaymentSharedViewModel(viewModel: SelectedPaymentSharedViewModel): ViewModel
}
