/*
 * Supplies the UserDao that DataModule.userDao takes from a ParkingDb; get() fetches the database
 * from parkingDbProvider and delegates, so each call goes back to the module.
 */
package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.user.UserDao;

public final class UserDaoFactory implements dagger.internal.Factory<UserDao> {
  private final DataModule module;

  private final javax.inject.Provider<ParkingDb> parkingDbProvider;

  public UserDaoFactory(DataModule module, javax.inject.Provider<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static UserDaoFactory create(DataModule module, javax.inject.Provider<ParkingDb> parkingDbProvider) {
    return new UserDaoFactory(module, parkingDbProvider);
  }

  public static UserDao provideUserDao(DataModule module, ParkingDb parkingDb) {
    // checkNotNullFromProvides turns a null DAO into a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.userDao(parkingDb));
  }

  @Override
  public UserDao get() {
    return provideUserDao(module, parkingDbProvider.get());
  }
}
