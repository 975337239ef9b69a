package wa;

import android.app.Application;

import okhttp3.Cache;

/**
 * Supplies the okhttp3 Cache. module.cache takes the Application rather than a Context, and each
 * get() calls the module again.
 */
public final class CacheFactory implements aa.d_2<Cache> {
  private final NetworkModule module;

  private final id.a_2<Application> applicationProvider;

  public CacheFactory(NetworkModule module, id.a_2<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static CacheFactory create(NetworkModule module,
      id.a_2<Application> applicationProvider) {
    return new CacheFactory(module, applicationProvider);
  }

  public static Cache provideCache(NetworkModule module, Application application) {
    return aa.g_2.e(module.cache(application));
  }

  @Override
  public Cache get() {
    return provideCache(module, applicationProvider.get());
  }
}
