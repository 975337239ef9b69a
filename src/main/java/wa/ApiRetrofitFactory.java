package wa;

import android.content.Context;

import io.parking.core.data.api.LiveDataCallAdapterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Supplies the Retrofit that module.retrofit builds from a Context, a Gson converter, LiveData and
 * RxJava2 call adapters, and an OkHttpClient. Several factories here implement aa.d_2<Retrofit>,
 * so which one a consumer receives depends on wiring, not on the type.
 */
public final class ApiRetrofitFactory implements aa.d_2<Retrofit> {
  private final NetworkModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<GsonConverterFactory> gsonFactoryProvider;

  private final id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider;

  private final id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider;

  private final id.a_2<OkHttpClient> clientProvider;

  public ApiRetrofitFactory(NetworkModule module, id.a_2<Context> contextProvider,
      id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonFactoryProvider = gsonFactoryProvider;
    this.liveDataFactoryProvider = liveDataFactoryProvider;
    this.rxJava2FactoryProvider = rxJava2FactoryProvider;
    this.clientProvider = clientProvider;
  }

  public static ApiRetrofitFactory create(NetworkModule module,
      id.a_2<Context> contextProvider, id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    return new ApiRetrofitFactory(module, contextProvider, gsonFactoryProvider, liveDataFactoryProvider, rxJava2FactoryProvider, clientProvider);
  }

  /**
   * The client is whichever OkHttpClient clientProvider was wired to. Nothing here checks which of
   * the client factories produced it.
   */
  public static Retrofit provideRetrofit(NetworkModule module, Context context,
      GsonConverterFactory gsonConverterFactory,
      LiveDataCallAdapterFactory liveDataCallAdapterFactory,
      RxJava2CallAdapterFactory rxjav2CallAdapterFactory, OkHttpClient client) {
    return aa.g_2.e(module.retrofit(context, gsonConverterFactory, liveDataCallAdapterFactory, rxjav2CallAdapterFactory, client));
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(module, contextProvider.get(), gsonFactoryProvider.get(), liveDataFactoryProvider.get(), rxJava2FactoryProvider.get(), clientProvider.get());
  }
}
