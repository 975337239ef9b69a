package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.vehicle.VehicleDao;

/**
 * Supplies the VehicleDao that DataModule takes from the ParkingDb. Nothing is cached here, so
 * each get() fetches the database and calls module.vehicleDao again.
 */
public final class VehicleDaoFactory implements aa.d_2<VehicleDao> {
  private final DataModule module;

  private final id.a_2<ParkingDb> parkingDbProvider;

  public VehicleDaoFactory(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static VehicleDaoFactory create(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    return new VehicleDaoFactory(module, parkingDbProvider);
  }

  public static VehicleDao provideVehicleDao(DataModule module, ParkingDb parkingDb) {
    return aa.g_2.e(module.vehicleDao(parkingDb));
  }

  @Override
  public VehicleDao get() {
    return provideVehicleDao(module, parkingDbProvider.get());
  }
}
