/*
 * Builds a Retrofit through NetworkModule.vaRetrofit from a TrustedUrlBuilder, a Gson converter,
 * LiveData and RxJava2 call adapters, and an OkHttpClient. It takes the same inputs as
 * ApiRetrofitFactory except that a TrustedUrlBuilder replaces the Context, and it passes two more
 * call adapter factories than VaGsonRetrofitFactory does. get() reads all five providers in
 * argument order and sends the values through the static provideRetrofit, which delegates to the
 * module. As with the other Retrofit factories, the graph binding decides which Retrofit a
 * consumer gets.
 */
package wa;

import io.parking.core.data.api.LiveDataCallAdapterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.TrustedUrlBuilder;

public final class VaRetrofitFactory implements aa.d_2<Retrofit> {
  private final NetworkModule module;

  /**
   * Supplies the TrustedUrlBuilder; the field is named vaProvider but carries only that type.
   */
  private final id.a_2<TrustedUrlBuilder> vaProvider;

  private final id.a_2<GsonConverterFactory> gsonFactoryProvider;

  private final id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider;

  private final id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider;

  private final id.a_2<OkHttpClient> clientProvider;

  public VaRetrofitFactory(NetworkModule module, id.a_2<TrustedUrlBuilder> vaProvider,
      id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    this.module = module;
    this.vaProvider = vaProvider;
    this.gsonFactoryProvider = gsonFactoryProvider;
    this.liveDataFactoryProvider = liveDataFactoryProvider;
    this.rxJava2FactoryProvider = rxJava2FactoryProvider;
    this.clientProvider = clientProvider;
  }

  public static VaRetrofitFactory create(NetworkModule module,
      id.a_2<TrustedUrlBuilder> vaProvider, id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    return new VaRetrofitFactory(module, vaProvider, gsonFactoryProvider, liveDataFactoryProvider, rxJava2FactoryProvider, clientProvider);
  }

  public static Retrofit provideRetrofit(NetworkModule module,
      TrustedUrlBuilder trustedUrlBuilder, GsonConverterFactory gsonConverterFactory,
      LiveDataCallAdapterFactory liveDataCallAdapterFactory,
      RxJava2CallAdapterFactory rxjav2CallAdapterFactory, OkHttpClient client) {
    return aa.g_2.e(module.vaRetrofit(trustedUrlBuilder, gsonConverterFactory, liveDataCallAdapterFactory, rxjav2CallAdapterFactory, client));
  }

  @Override
  public Retrofit get() {
    // A fresh set of provider values is read on every call, and nothing is stored.
    return provideRetrofit(module, vaProvider.get(), gsonFactoryProvider.get(), liveDataFactoryProvider.get(), rxJava2FactoryProvider.get(), clientProvider.get());
  }
}
