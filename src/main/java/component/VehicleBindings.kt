/*
 * Registers injectors for the vehicle list, manage-vehicle and jurisdiction picker screens. It
 * also adds their two view models to the ViewModel map, keyed by class, where the factory finds
 * them.
 */
package component

import androidx.lifecycle.ViewModel
import app.vehiclelist.VehicleListViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import app.vehiclelist.VehicleListController
import dagger.multibindings.IntoMap
import jurisdiction.JurisdictionPickerFragment
import manageVehicle.ManageVehicleController
import manageVehicle.ManageVehicleViewModel

/** The vehicle screens' view models. */
@Module
abstract class VehicleBindings {
    @ContributesAndroidInjector
    abstract fun vehicleListController(): VehicleListController

    @ContributesAndroidInjector
    abstract fun manageVehicleController(): ManageVehicleController

    @ContributesAndroidInjector
    abstract fun jurisdictionPickerFragment(): JurisdictionPickerFragment

    /**
     * Each key must be unique across all modules in the component, so a second binding for the
     * same class fails to compile.
     */
    @Binds @IntoMap @ViewModelKey(ManageVehicleViewModel::class)
    abstract fun manageVehicleViewModel(viewModel: ManageVehicleViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(VehicleListViewModel::class)
    abstract fun vehicleListViewModel(viewModel: VehicleListViewModel): ViewModel
}
