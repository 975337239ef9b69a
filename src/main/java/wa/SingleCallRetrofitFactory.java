/*
 * Builds a Retrofit through NetworkModule.singleCallRetrofit, which takes the same inputs as the
 * module's retrofit method plus a SingleCallAdapterFactory. get() reads six providers in a fixed
 * order (context, Gson converter, LiveData adapter, RxJava2 adapter, single-call adapter, client)
 * and passes the values to the static provideRetrofit, which delegates to the module. Nothing is
 * cached here, so each get() runs the module method again.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.LiveDataCallAdapterFactory;
import io.parking.core.data.api.SingleCallAdapterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class SingleCallRetrofitFactory implements aa.d_2<Retrofit> {
  private final NetworkModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<GsonConverterFactory> gsonFactoryProvider;

  private final id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider;

  private final id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider;

  /**
   * The one provider that ApiRetrofitFactory lacks; it feeds the extra SingleCallAdapterFactory
   * argument of singleCallRetrofit.
   */
  private final id.a_2<SingleCallAdapterFactory> singleCallFactoryProvider;

  private final id.a_2<OkHttpClient> clientProvider;

  public SingleCallRetrofitFactory(NetworkModule module, id.a_2<Context> contextProvider,
      id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<SingleCallAdapterFactory> singleCallFactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonFactoryProvider = gsonFactoryProvider;
    this.liveDataFactoryProvider = liveDataFactoryProvider;
    this.rxJava2FactoryProvider = rxJava2FactoryProvider;
    this.singleCallFactoryProvider = singleCallFactoryProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Static alternative to the constructor that takes the same seven arguments in the same order.
   */
  public static SingleCallRetrofitFactory create(NetworkModule module,
      id.a_2<Context> contextProvider, id.a_2<GsonConverterFactory> gsonFactoryProvider,
      id.a_2<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      id.a_2<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      id.a_2<SingleCallAdapterFactory> singleCallFactoryProvider,
      id.a_2<OkHttpClient> clientProvider) {
    return new SingleCallRetrofitFactory(module, contextProvider, gsonFactoryProvider, liveDataFactoryProvider, rxJava2FactoryProvider, singleCallFactoryProvider, clientProvider);
  }

  /**
   * Lets a caller that already holds all six dependencies build the Retrofit without a factory
   * instance.
   */
  public static Retrofit provideRetrofit(NetworkModule module, Context context,
      GsonConverterFactory gsonConverterFactory,
      LiveDataCallAdapterFactory liveDataCallAdapterFactory,
      RxJava2CallAdapterFactory rxJava2CallAdapterFactory,
      SingleCallAdapterFactory singleCallAdapterFactory, OkHttpClient client) {
    return aa.g_2.e(module.singleCallRetrofit(context, gsonConverterFactory, liveDataCallAdapterFactory, rxJava2CallAdapterFactory, singleCallAdapterFactory, client));
  }

  @Override
  public Retrofit get() {
    // The provider calls happen in argument order, so a provider that throws stops the ones after
    // it from being read.
    return provideRetrofit(module, contextProvider.get(), gsonFactoryProvider.get(), liveDataFactoryProvider.get(), rxJava2FactoryProvider.get(), singleCallFactoryProvider.get(), clientProvider.get());
  }
}
