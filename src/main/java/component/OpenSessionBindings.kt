/*
 * Registers member injectors for four open-session screen types, covering the licence-plate entry,
 * EV charging and gated parking screens, so that dagger-android can inject each one by its class.
 * Nothing else is provided here.
 */
package component

import dagger.Module
import dagger.android.ContributesAndroidInjector
import io.parking.core.ui.scenes.evCharging.EvChargingScene
import io.parking.core.ui.scenes.evCharging.EvChargingStationController
import licencePlate.entry.LicencePlateEntryController
import obrinix.ObriNixFragment

/** Licence-plate auto pay, gated parking and EV charging: the open-session screens and the charging station. */
@Module
abstract class OpenSessionBindings {
    @ContributesAndroidInjector abstract fun licencePlateEntryController(): LicencePlateEntryController
    @ContributesAndroidInjector abstract fun evChargingScene(): EvChargingScene
    @ContributesAndroidInjector abstract fun evChargingStationController(): EvChargingStationController
    @ContributesAndroidInjector abstract fun obriNixFragment(): ObriNixFragment
}
