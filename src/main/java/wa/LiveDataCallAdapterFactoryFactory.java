/*
 * Exposes NetworkModule.liveDataCallAdapterFactory to the graph; the adapter factory it yields is
 * one of the inputs that the Retrofit factories in this package take.
 */
package wa;

import io.parking.core.data.api.LiveDataCallAdapterFactory;

public final class LiveDataCallAdapterFactoryFactory implements
    dagger.internal.Factory<LiveDataCallAdapterFactory> {
  private final NetworkModule module;

  public LiveDataCallAdapterFactoryFactory(NetworkModule module) {
    this.module = module;
  }

  public static LiveDataCallAdapterFactoryFactory create(NetworkModule module) {
    return new LiveDataCallAdapterFactoryFactory(module);
  }

  public static LiveDataCallAdapterFactory provideLiveDataCallAdapterFactory(NetworkModule module) {
    // checkNotNullFromProvides throws if the module returns null.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.liveDataCallAdapterFactory());
  }

  @Override
  public LiveDataCallAdapterFactory get() {
    return provideLiveDataCallAdapterFactory(module);
  }
}
