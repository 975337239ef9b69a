/*
 * Lets a dependency graph obtain an OkHttpClient from HttpClientModule.authHeadersClient, given a
 * Context, a Cache, a GlobalHeaderInterceptor, an AddAuthorizationHeaderInterceptor and a
 * CheckAuthorizationInterceptor. get() reads the five providers in that order and sends the values
 * through the static provideOkHttpClient, which forwards them to the module and refuses a null
 * result. Among the OkHttpClient factories here, it is the only one that takes two interceptors
 * beyond the global-header one.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.AddAuthorizationHeaderInterceptor;
import io.parking.core.data.api.CheckAuthorizationInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class AuthHeadersClientFactory implements dagger.internal.Factory<OkHttpClient> {
  private final HttpClientModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<Cache> cacheProvider;

  private final javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider;

  private final javax.inject.Provider<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider;

  /**
   * Second of the two extra interceptors; the module receives it as the last argument of
   * authHeadersClient.
   */
  private final javax.inject.Provider<CheckAuthorizationInterceptor> checkAuthProvider;

  public AuthHeadersClientFactory(HttpClientModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<Cache> cacheProvider, javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider,
      javax.inject.Provider<CheckAuthorizationInterceptor> checkAuthProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.addAuthHeaderProvider = addAuthHeaderProvider;
    this.checkAuthProvider = checkAuthProvider;
  }

  public static AuthHeadersClientFactory create(HttpClientModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<Cache> cacheProvider,
      javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddAuthorizationHeaderInterceptor> addAuthHeaderProvider,
      javax.inject.Provider<CheckAuthorizationInterceptor> checkAuthProvider) {
    return new AuthHeadersClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, addAuthHeaderProvider, checkAuthProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddAuthorizationHeaderInterceptor addAuthorizationHeaderInterceptor,
      CheckAuthorizationInterceptor checkAuthorizationInterceptor) {
    // module.authHeadersClient does the construction, and the check turns a null result into a
    // NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.authHeadersClient(context, cache, globalHeaderInterceptor, addAuthorizationHeaderInterceptor, checkAuthorizationInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // Each call pulls fresh values from all five providers and builds through the module again; no
    // result is stored.
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), addAuthHeaderProvider.get(), checkAuthProvider.get());
  }
}
