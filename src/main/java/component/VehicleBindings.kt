package component

import androidx.lifecycle.ViewModel
import app.vehiclelist.VehicleListViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

/** The vehicle screens' view models. */
@Module
abstract class VehicleBindings {
    @Binds @IntoMap @ViewModelKey(VehicleListViewModel::class)
    abstract fun vehicleListViewModel(viewModel: VehicleListViewModel): ViewModel
}
