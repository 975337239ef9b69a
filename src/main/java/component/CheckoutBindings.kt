/*
 * Registers member injectors for the three checkout screen types and builds the confirm-payment
 * view model by hand. Its display rules are made from an SMS routing view model and the app-review
 * rules. The view model is unscoped, so each screen that injects it gets its own instance with its
 * own display rules.
 */
package component

import account.sms.SmsRoutingViewModel
import app.display.ConfirmPaymentController
import app.display.ConfirmPaymentViewModel
import app.display.DisplayRulesViewModel
import app.display.PaymentMethodsFragment
import app.display.WalletFragment
import crashreporting.CrashReporter
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.config.ConfigRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import review.AppReviewRules

/** Checkout: the confirm-payment screens (card, wallet) and their view model, with the prompt rules that follow a payment. */
@Module
abstract class CheckoutBindings {
    @ContributesAndroidInjector abstract fun confirmPaymentController(): ConfirmPaymentController
    @ContributesAndroidInjector abstract fun paymentMethodsFragment(): PaymentMethodsFragment
    @ContributesAndroidInjector abstract fun walletFragment(): WalletFragment

    companion object {
        /**
         * DisplayRulesViewModel and SmsRoutingViewModel are constructed here rather than injected,
         * so they belong to this one ConfirmPaymentViewModel and are rebuilt with it. The user
         * repository is handed both to the view model and to the SMS routing part.
         */
        @Provides
        fun confirmPaymentViewModel(
            quotes: QuoteRepository, cards: CardRepository, sessions: SessionRepository, wallets: WalletRepository,
            users: UserRepository, userSettings: UserSettingsProvider, appReviewRules: AppReviewRules,
            crashReporter: CrashReporter, config: ConfigRepository
        ): ConfirmPaymentViewModel = ConfirmPaymentViewModel(quotes, cards, sessions, wallets, users, userSettings,
            DisplayRulesViewModel(SmsRoutingViewModel(users), appReviewRules), crashReporter, config)
    }
}
