/*
 * Lets a dependency graph obtain an OkHttpClient from HttpClientModule.globalHeaderClient, which
 * receives only a Context, a Cache and a GlobalHeaderInterceptor. get() reads the three providers
 * and routes the values through the static provideOkHttpClient, which delegates to the module and
 * rejects null. The other OkHttpClient factories here take these same three inputs plus one or two
 * extra interceptors.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class GlobalHeaderClientFactory implements dagger.internal.Factory<OkHttpClient> {
  private final HttpClientModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<Cache> cacheProvider;

  private final javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider;

  public GlobalHeaderClientFactory(HttpClientModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<Cache> cacheProvider, javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
  }

  public static GlobalHeaderClientFactory create(HttpClientModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<Cache> cacheProvider,
      javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider) {
    return new GlobalHeaderClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor) {
    // A NullPointerException is thrown if globalHeaderClient returns null.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.globalHeaderClient(context, cache, globalHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // Nothing is cached; each call builds through the module again.
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get());
  }
}
