/*
 * Supplies the ZoneDao that DataModule.zoneDao returns for a ParkingDb; get() reads
 * parkingDbProvider and delegates through the static provideZoneDao.
 */
package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.zone.ZoneDao;

public final class ZoneDaoFactory implements aa.d_2<ZoneDao> {
  private final DataModule module;

  private final id.a_2<ParkingDb> parkingDbProvider;

  public ZoneDaoFactory(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static ZoneDaoFactory create(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    return new ZoneDaoFactory(module, parkingDbProvider);
  }

  public static ZoneDao provideZoneDao(DataModule module, ParkingDb parkingDb) {
    return aa.g_2.e(module.zoneDao(parkingDb));
  }

  @Override
  public ZoneDao get() {
    // Each call goes back to the module, and nothing is cached.
    return provideZoneDao(module, parkingDbProvider.get());
  }
}
