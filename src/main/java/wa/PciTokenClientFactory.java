/*
 * Lets a dependency graph obtain an OkHttpClient from HttpClientModule.pciTokenClient, given a
 * Context, a Cache, a GlobalHeaderInterceptor and an AddPCITokenAuthHeaderInterceptor. get() reads
 * the four providers and passes the values through the static provideOkHttpClient, which delegates
 * to the module and turns a null result into a NullPointerException. It differs from
 * AuthCodesClientFactory only in the type of the fourth interceptor and in the module method it
 * calls, so the graph binding decides which of these clients a consumer gets.
 */
package wa;

import android.content.Context;

import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class PciTokenClientFactory implements dagger.internal.Factory<OkHttpClient> {
  private final HttpClientModule module;

  private final javax.inject.Provider<Context> contextProvider;

  private final javax.inject.Provider<Cache> cacheProvider;

  private final javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider;

  /**
   * The only input that sets this factory apart from GlobalHeaderClientFactory.
   */
  private final javax.inject.Provider<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider;

  public PciTokenClientFactory(HttpClientModule module, javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<Cache> cacheProvider, javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.pciTokenHeaderProvider = pciTokenHeaderProvider;
  }

  public static PciTokenClientFactory create(HttpClientModule module,
      javax.inject.Provider<Context> contextProvider, javax.inject.Provider<Cache> cacheProvider,
      javax.inject.Provider<GlobalHeaderInterceptor> globalHeaderProvider,
      javax.inject.Provider<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider) {
    return new PciTokenClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, pciTokenHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddPCITokenAuthHeaderInterceptor addPCITokenAuthHeaderInterceptor) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.pciTokenClient(context, cache, globalHeaderInterceptor, addPCITokenAuthHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    // Every call re-reads all providers and builds again; no client is held here.
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), pciTokenHeaderProvider.get());
  }
}
