/*
 * Supplies a UserSettingsProvider from DataModule.userSettingsProvider, which is given a Utils
 * instance; get() reads utilsProvider and passes the value through the static
 * provideUserSettingsProvider.
 */
package wa;

import io.parking.core.data.usersettings.UserSettingsProvider;
import io.parking.core.utils.Utils;

public final class UserSettingsProviderFactory implements aa.d_2<UserSettingsProvider> {
  private final DataModule module;

  /**
   * Read once per get() call, before the module is asked.
   */
  private final id.a_2<Utils> utilsProvider;

  public UserSettingsProviderFactory(DataModule module, id.a_2<Utils> utilsProvider) {
    this.module = module;
    this.utilsProvider = utilsProvider;
  }

  public static UserSettingsProviderFactory create(DataModule module,
      id.a_2<Utils> utilsProvider) {
    return new UserSettingsProviderFactory(module, utilsProvider);
  }

  public static UserSettingsProvider provideUserSettingsProvider(DataModule module, Utils utils) {
    return aa.g_2.e(module.userSettingsProvider(utils));
  }

  @Override
  public UserSettingsProvider get() {
    // No result is kept, so repeated calls go back to the module each time.
    return provideUserSettingsProvider(module, utilsProvider.get());
  }
}
