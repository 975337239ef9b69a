/*
 * Exposes NetworkModule.gsonConverterFactory to the graph; it has no inputs besides the module,
 * and get() calls the module every time.
 */
package wa;

import retrofit2.converter.gson.GsonConverterFactory;

public final class GsonConverterFactoryFactory implements dagger.internal.Factory<GsonConverterFactory> {
  private final NetworkModule module;

  public GsonConverterFactoryFactory(NetworkModule module) {
    this.module = module;
  }

  public static GsonConverterFactoryFactory create(NetworkModule module) {
    return new GsonConverterFactoryFactory(module);
  }

  public static GsonConverterFactory provideGsonConverterFactory(NetworkModule module) {
    // A null converter factory fails here with a NullPointerException.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.gsonConverterFactory());
  }

  @Override
  public GsonConverterFactory get() {
    return provideGsonConverterFactory(module);
  }
}
