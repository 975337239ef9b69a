/*
 * Builds a Retrofit through NetworkModule.vaGsonRetrofit from a TrustedUrlBuilder, a
 * GsonConverterFactory and an OkHttpClient. Unlike the other Retrofit factories here, it passes no
 * call adapter factory. get() reads the three providers and delegates through the static
 * provideRetrofit.
 */
package wa;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.TrustedUrlBuilder;

public final class VaGsonRetrofitFactory implements aa.d_2<Retrofit> {
  private final NetworkModule module;

  /**
   * Holds the TrustedUrlBuilder for the module under the field name vaProvider.
   */
  private final id.a_2<TrustedUrlBuilder> vaProvider;

  private final id.a_2<GsonConverterFactory> gsonFactoryProvider;

  private final id.a_2<OkHttpClient> clientProvider;

  public VaGsonRetrofitFactory(NetworkModule module, id.a_2<TrustedUrlBuilder> vaProvider,
      id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    this.module = module;
    this.vaProvider = vaProvider;
    this.gsonFactoryProvider = gsonFactoryProvider;
    this.clientProvider = clientProvider;
  }

  public static VaGsonRetrofitFactory create(NetworkModule module,
      id.a_2<TrustedUrlBuilder> vaProvider, id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    return new VaGsonRetrofitFactory(module, vaProvider, gsonFactoryProvider, clientProvider);
  }

  public static Retrofit provideRetrofit(NetworkModule module,
      TrustedUrlBuilder trustedUrlBuilder, GsonConverterFactory gsonConverterFactory,
      OkHttpClient client) {
    return aa.g_2.e(module.vaGsonRetrofit(trustedUrlBuilder, gsonConverterFactory, client));
  }

  @Override
  public Retrofit get() {
    // Providers are read left to right on each call, and no Retrofit is cached.
    return provideRetrofit(module, vaProvider.get(), gsonFactoryProvider.get(), clientProvider.get());
  }
}
