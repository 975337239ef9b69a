/*
 * Supplies the PPLoggerService that NetworkModule.ppLoggerService builds from a Retrofit; get()
 * reads retrofitProvider once per call and delegates.
 */
package wa;

import io.parking.core.data.logging.PPLoggerService;

import retrofit2.Retrofit;

public final class PPLoggerServiceFactory implements dagger.internal.Factory<PPLoggerService> {
  private final NetworkModule module;

  /**
   * The service is tied to whichever Retrofit this provider is bound to, since more than one
   * factory here produces that type.
   */
  private final javax.inject.Provider<Retrofit> retrofitProvider;

  public PPLoggerServiceFactory(NetworkModule module, javax.inject.Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static PPLoggerServiceFactory create(NetworkModule module,
      javax.inject.Provider<Retrofit> retrofitProvider) {
    return new PPLoggerServiceFactory(module, retrofitProvider);
  }

  public static PPLoggerService providePPLoggerService(NetworkModule module, Retrofit retrofit) {
    // A null service fails fast with a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.ppLoggerService(retrofit));
  }

  @Override
  public PPLoggerService get() {
    return providePPLoggerService(module, retrofitProvider.get());
  }
}
