package wa;

import io.parking.core.data.jurisdiction.JurisdictionService;

import retrofit2.Retrofit;

/**
 * Supplies the JurisdictionService that NetworkModule builds from the Retrofit yielded by
 * retrofitProvider. No instance is kept, so every get() calls module.jurisdictionService again.
 */
public final class JurisdictionServiceFactory implements aa.d_2<JurisdictionService> {
  private final NetworkModule module;

  private final id.a_2<Retrofit> retrofitProvider;

  public JurisdictionServiceFactory(NetworkModule module, id.a_2<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static JurisdictionServiceFactory create(NetworkModule module,
      id.a_2<Retrofit> retrofitProvider) {
    return new JurisdictionServiceFactory(module, retrofitProvider);
  }

  public static JurisdictionService provideJurisdictionService(NetworkModule module,
      Retrofit retrofit) {
    return aa.g_2.e(module.jurisdictionService(retrofit));
  }

  @Override
  public JurisdictionService get() {
    return provideJurisdictionService(module, retrofitProvider.get());
  }
}
