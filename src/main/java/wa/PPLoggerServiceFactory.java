package wa;

import io.parking.core.data.logging.PPLoggerService;

import retrofit2.Retrofit;

/**
 * Supplies the PPLoggerService that NetworkModule builds from a Retrofit. Which Retrofit it gets
 * depends on retrofitProvider's wiring, because the Retrofit type alone does not identify it.
 */
public final class PPLoggerServiceFactory implements aa.d_2<PPLoggerService> {
  private final NetworkModule module;

  private final id.a_2<Retrofit> retrofitProvider;

  public PPLoggerServiceFactory(NetworkModule module, id.a_2<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static PPLoggerServiceFactory create(NetworkModule module,
      id.a_2<Retrofit> retrofitProvider) {
    return new PPLoggerServiceFactory(module, retrofitProvider);
  }

  public static PPLoggerService providePPLoggerService(NetworkModule module, Retrofit retrofit) {
    return aa.g_2.e(module.ppLoggerService(retrofit));
  }

  @Override
  public PPLoggerService get() {
    return providePPLoggerService(module, retrofitProvider.get());
  }
}
