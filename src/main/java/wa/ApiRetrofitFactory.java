/*
 * Wraps a NetworkModule and five providers so a dependency graph can obtain a Retrofit on demand.
 * get() pulls one value from each provider in argument order (context, Gson converter, LiveData
 * adapter, RxJava2 adapter, client) and hands them to the static provideRetrofit, which delegates
 * to module.retrofit and rejects a null result. The factory keeps no instance of its own, so each
 * get() call runs module.retrofit again unless something outside this class caches the result.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.LiveDataCallAdapterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Supplies the Retrofit that module.retrofit builds from a Context, a Gson converter, LiveData and
 * RxJava2 call adapters, and an OkHttpClient. Several factories here implement dagger.internal.Factory<Retrofit>,
 * so which one a consumer receives depends on wiring, not on the type.
 */
public final class ApiRetrofitFactory implements dagger.internal.Factory<Retrofit> {
  /**
   * The module whose retrofit method does the actual construction; this class only gathers its
   * arguments.
   */
  private final NetworkModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<GsonConverterFactory> gsonFactoryProvider;

  private final javax.inject.Provider<LiveDataCallAdapterFactory> liveDataFactoryProvider;

  private final javax.inject.Provider<RxJava2CallAdapterFactory> rxJava2FactoryProvider;

  private final javax.inject.Provider<OkHttpClient> clientProvider;

  public ApiRetrofitFactory(NetworkModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<GsonConverterFactory> gsonFactoryProvider,
      javax.inject.Provider<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      javax.inject.Provider<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      javax.inject.Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonFactoryProvider = gsonFactoryProvider;
    this.liveDataFactoryProvider = liveDataFactoryProvider;
    this.rxJava2FactoryProvider = rxJava2FactoryProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Static alternative to the constructor that takes the same six arguments in the same order.
   */
  public static ApiRetrofitFactory create(NetworkModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<GsonConverterFactory> gsonFactoryProvider,
      javax.inject.Provider<LiveDataCallAdapterFactory> liveDataFactoryProvider,
      javax.inject.Provider<RxJava2CallAdapterFactory> rxJava2FactoryProvider,
      javax.inject.Provider<OkHttpClient> clientProvider) {
    return new ApiRetrofitFactory(module, contextProvider, gsonFactoryProvider, liveDataFactoryProvider, rxJava2FactoryProvider, clientProvider);
  }

  /**
   * Lets a caller that already holds every dependency build the Retrofit without a factory
   * instance; it does nothing but forward all arguments to module.retrofit.
   */
  public static Retrofit provideRetrofit(NetworkModule module, Context context,
      GsonConverterFactory gsonConverterFactory,
      LiveDataCallAdapterFactory liveDataCallAdapterFactory,
      RxJava2CallAdapterFactory rxjav2CallAdapterFactory, OkHttpClient client) {
    // checkNotNullFromProvides throws a NullPointerException if module.retrofit returns null, so a
    // null never reaches a consumer.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.retrofit(context, gsonConverterFactory, liveDataCallAdapterFactory, rxjav2CallAdapterFactory, client));
  }

  @Override
  public Retrofit get() {
    // Java evaluates arguments left to right, so if one provider throws, the providers after it
    // are not read and the module is not called.
    return provideRetrofit(module, contextProvider.get(), gsonFactoryProvider.get(), liveDataFactoryProvider.get(), rxJava2FactoryProvider.get(), clientProvider.get());
  }
}
