/*
 * Supplies the JurisdictionService that NetworkModule.jurisdictionService creates from a Retrofit;
 * get() pulls the Retrofit from retrofitProvider and delegates.
 */
package wa;

import io.parking.core.data.jurisdiction.JurisdictionService;

import retrofit2.Retrofit;

public final class JurisdictionServiceFactory implements dagger.internal.Factory<JurisdictionService> {
  private final NetworkModule module;

  /**
   * Several factories here yield Retrofit, so which instance backs the service depends on what
   * this provider was wired to.
   */
  private final javax.inject.Provider<Retrofit> retrofitProvider;

  public JurisdictionServiceFactory(NetworkModule module, javax.inject.Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static JurisdictionServiceFactory create(NetworkModule module,
      javax.inject.Provider<Retrofit> retrofitProvider) {
    return new JurisdictionServiceFactory(module, retrofitProvider);
  }

  public static JurisdictionService provideJurisdictionService(NetworkModule module,
      Retrofit retrofit) {
    // A null from the module becomes a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.jurisdictionService(retrofit));
  }

  @Override
  public JurisdictionService get() {
    return provideJurisdictionService(module, retrofitProvider.get());
  }
}
