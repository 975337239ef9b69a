/*
 * Supplies the VehicleDao that DataModule.vehicleDao produces from a ParkingDb, which is read from
 * parkingDbProvider on each get() call.
 */
package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.vehicle.VehicleDao;

public final class VehicleDaoFactory implements dagger.internal.Factory<VehicleDao> {
  private final DataModule module;

  /**
   * The same kind of ParkingDb provider feeds the user, wallet, wallet transaction and zone DAO
   * factories here.
   */
  private final javax.inject.Provider<ParkingDb> parkingDbProvider;

  public VehicleDaoFactory(DataModule module, javax.inject.Provider<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static VehicleDaoFactory create(DataModule module, javax.inject.Provider<ParkingDb> parkingDbProvider) {
    return new VehicleDaoFactory(module, parkingDbProvider);
  }

  public static VehicleDao provideVehicleDao(DataModule module, ParkingDb parkingDb) {
    // A null DAO raises a NullPointerException instead of being returned.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.vehicleDao(parkingDb));
  }

  @Override
  public VehicleDao get() {
    return provideVehicleDao(module, parkingDbProvider.get());
  }
}
