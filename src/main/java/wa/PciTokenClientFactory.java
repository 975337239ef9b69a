package wa;

import android.content.Context;

import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor;
import io.parking.core.data.api.GlobalHeaderInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Yields an OkHttpClient built with the global header interceptor and
 * AddPCITokenAuthHeaderInterceptor, and no authorization or auth-codes interceptor. Only the
 * provider wiring separates it from the other three OkHttpClient factories.
 */
public final class PciTokenClientFactory implements aa.d_2<OkHttpClient> {
  private final HttpClientModule module;

  private final id.a_2<Context> contextProvider;

  private final id.a_2<Cache> cacheProvider;

  private final id.a_2<GlobalHeaderInterceptor> globalHeaderProvider;

  private final id.a_2<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider;

  public PciTokenClientFactory(HttpClientModule module, id.a_2<Context> contextProvider,
      id.a_2<Cache> cacheProvider, id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.globalHeaderProvider = globalHeaderProvider;
    this.pciTokenHeaderProvider = pciTokenHeaderProvider;
  }

  public static PciTokenClientFactory create(HttpClientModule module,
      id.a_2<Context> contextProvider, id.a_2<Cache> cacheProvider,
      id.a_2<GlobalHeaderInterceptor> globalHeaderProvider,
      id.a_2<AddPCITokenAuthHeaderInterceptor> pciTokenHeaderProvider) {
    return new PciTokenClientFactory(module, contextProvider, cacheProvider, globalHeaderProvider, pciTokenHeaderProvider);
  }

  public static OkHttpClient provideOkHttpClient(HttpClientModule module, Context context,
      Cache cache, GlobalHeaderInterceptor globalHeaderInterceptor,
      AddPCITokenAuthHeaderInterceptor addPCITokenAuthHeaderInterceptor) {
    return aa.g_2.e(module.pciTokenClient(context, cache, globalHeaderInterceptor, addPCITokenAuthHeaderInterceptor));
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module, contextProvider.get(), cacheProvider.get(), globalHeaderProvider.get(), pciTokenHeaderProvider.get());
  }
}
