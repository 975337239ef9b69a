package component

import androidx.lifecycle.ViewModel
import app.display.SelectedPaymentSharedViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

/** The payment choice the payment screens share. */
@Module
abstract class PaymentBindings {
    @Binds @IntoMap @ViewModelKey(SelectedPaymentSharedViewModel::class)
    abstract fun selectedPaymentSharedViewModel(viewModel: SelectedPaymentSharedViewModel): ViewModel
}
