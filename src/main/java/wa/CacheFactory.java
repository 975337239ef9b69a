/*
 * Supplies an okhttp3 Cache built by NetworkModule.cache from the Application; get() fetches the
 * Application and asks the module anew on every call.
 */
package wa;

import android.app.Application;

import okhttp3.Cache;

public final class CacheFactory implements dagger.internal.Factory<Cache> {
  private final NetworkModule module;

  /**
   * Typed as Application rather than Context, so only an Application can be wired in here.
   */
  private final javax.inject.Provider<Application> applicationProvider;

  public CacheFactory(NetworkModule module, javax.inject.Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static CacheFactory create(NetworkModule module,
      javax.inject.Provider<Application> applicationProvider) {
    return new CacheFactory(module, applicationProvider);
  }

  public static Cache provideCache(NetworkModule module, Application application) {
    // Rejects a null Cache with a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.cache(application));
  }

  @Override
  public Cache get() {
    return provideCache(module, applicationProvider.get());
  }
}
