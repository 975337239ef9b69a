package wa;

import io.parking.core.data.payments.CardPaymentTokenService;

import retrofit2.Retrofit;

/**
 * Supplies the CardPaymentTokenService that NetworkModule builds from a Retrofit. Which Retrofit it
 * gets depends on what retrofitProvider was wired to, because several factories yield that type.
 */
public final class PaymentTokenServiceFactory implements dagger.internal.Factory<CardPaymentTokenService> {
  private final NetworkModule module;

  private final javax.inject.Provider<Retrofit> retrofitProvider;

  public PaymentTokenServiceFactory(NetworkModule module, javax.inject.Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static PaymentTokenServiceFactory create(NetworkModule module,
      javax.inject.Provider<Retrofit> retrofitProvider) {
    return new PaymentTokenServiceFactory(module, retrofitProvider);
  }

  public static CardPaymentTokenService providePaymentTokenService(NetworkModule module,
      Retrofit retrofit) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(module.paymentTokenService(retrofit));
  }

  @Override
  public CardPaymentTokenService get() {
    return providePaymentTokenService(module, retrofitProvider.get());
  }
}
