package wa;

import android.content.Context;

import io.parking.core.data.api.AddAuthCodesHeaderInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Yields an OkHttpClient built with the global header interceptor and
 * AddAuthCodesHeaderInterceptor, but without the two authorization interceptors
 * AuthHeadersClientFactory passes. It shares the OkHttpClient type with the other client
 * factories, so only wiring distinguishes it.
 */
public final class AuthCodesClientFactory implements aa.d_2<OkHttpClient> {
  private final HttpClientModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<Cache> cacheProvider;

  private final id.a_2<GlobalHeaderInterceptor> globalHeaderProvider;

  private final id.a_2<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider;

  public AuthCodesClientFactory(HttpClientModule module, id.a_2<Context> contextProvider,
      id.a_2<Cache> cacheProvider, id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.authCodesHeaderProvider = authCodesHeaderProvider;
  }

  public static AuthCodesClientFactory create(HttpClientModule module,
      id.a_2<Context> contextProvider, id.a_2<Cache> cacheProvider,
      id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddAuthCodesHeaderInterceptor> authCodesHeaderProvider) {
    return new AuthCodesClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, authCodesHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddAuthCodesHeaderInterceptor addAuthCodesHeaderInterceptor) {
    return aa.g_2.e(module.authCodesClient(context, cache, globalHeaderInterceptor, addAuthCodesHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), authCodesHeaderProvider.get());
  }
}
