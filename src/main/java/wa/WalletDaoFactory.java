/*
 * Supplies the WalletDao that DataModule.walletDao returns for a ParkingDb; get() fetches the
 * database from parkingDbProvider and delegates to the static provideWalletDao.
 */
package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.wallet.WalletDao;

public final class WalletDaoFactory implements aa.d_2<WalletDao> {
  private final DataModule module;

  private final id.a_2<ParkingDb> parkingDbProvider;

  public WalletDaoFactory(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static WalletDaoFactory create(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    return new WalletDaoFactory(module, parkingDbProvider);
  }

  public static WalletDao provideWalletDao(DataModule module, ParkingDb parkingDb) {
    return aa.g_2.e(module.walletDao(parkingDb));
  }

  @Override
  public WalletDao get() {
    // Nothing is cached, so each call asks the module again.
    return provideWalletDao(module, parkingDbProvider.get());
  }
}
