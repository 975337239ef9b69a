/*
 * Lets a dependency graph obtain an OkHttpClient built by HttpClientModule.authCodesClient from a
 * Context, a Cache, a GlobalHeaderInterceptor and an AddAuthCodesHeaderInterceptor. get() fetches
 * those four values from their providers and passes them through the static provideOkHttpClient,
 * which forwards them to the module and rejects null. Other factories here also yield
 * OkHttpClient, so which client a consumer receives depends on how the graph binds this one.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.AddAuthCodesHeaderInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class AuthCodesClientFactory implements dagger.internal.Factory<OkHttpClient> {
  private final HttpClientModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<Cache> cacheProvider;

  private final javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider;

  /**
   * The one dependency this factory has beyond those of GlobalHeaderClientFactory.
   */
  private final javax.inject.Provider<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider;

  public AuthCodesClientFactory(HttpClientModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<Cache> cacheProvider, javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.authCodesHeaderProvider = authCodesHeaderProvider;
  }

  public static AuthCodesClientFactory create(HttpClientModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<Cache> cacheProvider,
      javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider) {
    return new AuthCodesClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, authCodesHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddAuthCodesHeaderInterceptor addAuthCodesHeaderInterceptor) {
    // A null from authCodesClient becomes a NullPointerException here instead of reaching callers.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.authCodesClient(context, cache, globalHeaderInterceptor, addAuthCodesHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // Providers are read on every call, and this factory caches no client.
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), authCodesHeaderProvider.get());
  }
}
