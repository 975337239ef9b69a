package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.user.UserDao;

/**
 * Supplies the UserDao that DataModule takes from the ParkingDb. Every get() asks
 * parkingDbProvider and the module again, and no result is kept.
 */
public final class UserDaoFactory implements aa.d_2<UserDao> {
  private final DataModule module;

  private final id.a_2<ParkingDb> parkingDbProvider;

  public UserDaoFactory(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static UserDaoFactory create(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    return new UserDaoFactory(module, parkingDbProvider);
  }

  public static UserDao provideUserDao(DataModule module, ParkingDb parkingDb) {
    return aa.g_2.e(module.userDao(parkingDb));
  }

  @Override
  public UserDao get() {
    return provideUserDao(module, parkingDbProvider.get());
  }
}
