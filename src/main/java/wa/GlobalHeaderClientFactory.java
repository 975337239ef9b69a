package wa;

import android.content.Context;

import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The OkHttpClient built with only the cache and global header interceptor, and no auth
 * interceptor. It shares its type with the three other client factories, so wiring alone decides
 * where it is used.
 */
public final class GlobalHeaderClientFactory implements aa.d_2<OkHttpClient> {
  private final HttpClientModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<Cache> cacheProvider;

  private final id.a_2<GlobalHeaderInterceptor> globalHeaderProvider;

  public GlobalHeaderClientFactory(HttpClientModule module, id.a_2<Context> contextProvider,
      id.a_2<Cache> cacheProvider, id.a_2<GlobalHeaderInterceptor> globalHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
  }

  public static GlobalHeaderClientFactory create(HttpClientModule module,
      id.a_2<Context> contextProvider, id.a_2<Cache> cacheProvider,
      id.a_2<GlobalHeaderInterceptor> globalHeaderProvider) {
    return new GlobalHeaderClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor) {
    return aa.g_2.e(module.globalHeaderClient(context, cache, globalHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get());
  }
}
