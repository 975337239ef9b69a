/*
 * Supplies the CrashReporter returned by NetworkModule.crashReporter; provideService and get()
 * both lead to that single module call.
 */
package wa;

import crashreporting.CrashReporter;

public final class ServiceProviderFactory implements dagger.internal.Factory<CrashReporter> {
  private final NetworkModule module;

  public ServiceProviderFactory(NetworkModule module) {
    this.module = module;
  }

  public static ServiceProviderFactory create(NetworkModule module) {
    return new ServiceProviderFactory(module);
  }

  public static CrashReporter provideService(NetworkModule module) {
    // A null from the module raises a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.crashReporter());
  }

  @Override
  public CrashReporter get() {
    return provideService(module);
  }
}
