/*
 * Hands out the AuthorizationEventProvider that NetworkModule.authorizationEventProvider returns;
 * it needs no other dependency, and each get() asks the module again.
 */
package wa;

import io.parking.core.data.api.AuthorizationEventProvider;

public final class AuthorizationEventProviderFactory
    implements dagger.internal.Factory<AuthorizationEventProvider> {
  private final NetworkModule module;

  public AuthorizationEventProviderFactory(NetworkModule module) {
    this.module = module;
  }

  public static AuthorizationEventProviderFactory create(NetworkModule module) {
    return new AuthorizationEventProviderFactory(module);
  }

  public static AuthorizationEventProvider provideAuthorizationEventProvider(NetworkModule module) {
    // A null from the module becomes a NullPointerException rather than a null dependency.
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.authorizationEventProvider());
  }

  @Override
  public AuthorizationEventProvider get() {
    return provideAuthorizationEventProvider(module);
  }
}
