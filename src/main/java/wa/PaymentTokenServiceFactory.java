package wa;

import io.parking.core.data.payments.PaymentTokenService;

import retrofit2.Retrofit;

/**
 * Supplies the PaymentTokenService that NetworkModule builds from a Retrofit. Which Retrofit it
 * gets depends on what retrofitProvider was wired to, because several factories yield that type.
 */
public final class PaymentTokenServiceFactory implements aa.d_2<PaymentTokenService> {
  private final NetworkModule module;

  private final id.a_2<Retrofit> retrofitProvider;

  public PaymentTokenServiceFactory(NetworkModule module, id.a_2<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static PaymentTokenServiceFactory create(NetworkModule module,
      id.a_2<Retrofit> retrofitProvider) {
    return new PaymentTokenServiceFactory(module, retrofitProvider);
  }

  public static PaymentTokenService providePaymentTokenService(NetworkModule module,
      Retrofit retrofit) {
    return aa.g_2.e(module.paymentTokenService(retrofit));
  }

  @Override
  public PaymentTokenService get() {
    return providePaymentTokenService(module, retrofitProvider.get());
  }
}
