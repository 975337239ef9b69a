package wa;

import android.content.Context;

import io.parking.core.data.api.AddAuthorizationHeaderInterceptor;
import io.parking.core.data.api.CheckAuthorizationInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * One of four factories here that yield an OkHttpClient. This one gives the module both
 * AddAuthorizationHeaderInterceptor and CheckAuthorizationInterceptor, alongside the global header
 * interceptor and cache. The type does not tell these clients apart, so the provider handed to a
 * Retrofit factory decides which interceptors its client was built with.
 */
public final class AuthHeadersClientFactory implements aa.d_2<OkHttpClient> {
  private final HttpClientModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<Cache> cacheProvider;

  private final id.a_2<GlobalHeaderInterceptor> globalHeaderProvider;

  private final id.a_2<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider;

  private final id.a_2<CheckAuthorizationInterceptor> checkAuthProvider;

  public AuthHeadersClientFactory(HttpClientModule module, id.a_2<Context> contextProvider,
      id.a_2<Cache> cacheProvider, id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider,
      id.a_2<CheckAuthorizationInterceptor> checkAuthProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.addAuthHeaderProvider = addAuthHeaderProvider;
    this.checkAuthProvider = checkAuthProvider;
  }

  public static AuthHeadersClientFactory create(HttpClientModule module,
      id.a_2<Context> contextProvider, id.a_2<Cache> cacheProvider,
      id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider,
      id.a_2<CheckAuthorizationInterceptor> checkAuthProvider) {
    return new AuthHeadersClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, addAuthHeaderProvider, checkAuthProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddAuthorizationHeaderInterceptor addAuthorizationHeaderInterceptor,
      CheckAuthorizationInterceptor checkAuthorizationInterceptor) {
    return aa.g_2.e(module.authHeadersClient(context, cache, globalHeaderInterceptor, addAuthorizationHeaderInterceptor, checkAuthorizationInterceptor));
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), addAuthHeaderProvider.get(), checkAuthProvider.get());
  }
}
