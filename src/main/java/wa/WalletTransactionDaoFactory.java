/*
 * Supplies the WalletTransactionDao that DataModule.walletTransactionDao returns for a ParkingDb;
 * get() reads parkingDbProvider and delegates through the static provideWalletTransactionDao.
 */
package wa;

import io.parking.core.data.db.ParkingDb;
import io.parking.core.data.wallet.WalletTransactionDao;

public final class WalletTransactionDaoFactory implements aa.d_2<WalletTransactionDao> {
  private final DataModule module;

  /**
   * Whatever ParkingDb is bound here is passed straight to the module, with no check in this
   * class.
   */
  private final id.a_2<ParkingDb> parkingDbProvider;

  public WalletTransactionDaoFactory(DataModule module, id.a_2<ParkingDb> parkingDbProvider) {
    this.module = module;
    this.parkingDbProvider = parkingDbProvider;
  }

  public static WalletTransactionDaoFactory create(DataModule module,
      id.a_2<ParkingDb> parkingDbProvider) {
    return new WalletTransactionDaoFactory(module, parkingDbProvider);
  }

  public static WalletTransactionDao provideWalletTransactionDao(DataModule module,
      ParkingDb parkingDb) {
    return aa.g_2.e(module.walletTransactionDao(parkingDb));
  }

  @Override
  public WalletTransactionDao get() {
    // Every call reaches the module again, and no DAO is held.
    return provideWalletTransactionDao(module, parkingDbProvider.get());
  }
}
