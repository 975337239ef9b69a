/*
 * Supplies a TokenRepository from DataModule.tokenRepository, built on the SharedPreferences read
 * from preferencesProvider; get() fetches the preferences and delegates on every call and holds no
 * repository itself.
 */
package wa;

import android.content.SharedPreferences;

import io.parking.core.data.auth.TokenRepository;

public final class TokenRepositoryFactory implements dagger.internal.Factory<TokenRepository> {
  private final DataModule module;

  /**
   * The repository is built from whichever SharedPreferences instance this provider is bound to.
   */
  private final javax.inject.Provider<SharedPreferences> preferencesProvider;

  public TokenRepositoryFactory(DataModule module,
      javax.inject.Provider<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.preferencesProvider = preferencesProvider;
  }

  public static TokenRepositoryFactory create(DataModule module,
      javax.inject.Provider<SharedPreferences> preferencesProvider) {
    return new TokenRepositoryFactory(module, preferencesProvider);
  }

  public static TokenRepository provideTokenRepository(DataModule module,
      SharedPreferences preferences) {
    // A null repository from the module raises a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.tokenRepository(preferences));
  }

  @Override
  public TokenRepository get() {
    return provideTokenRepository(module, preferencesProvider.get());
  }
}
