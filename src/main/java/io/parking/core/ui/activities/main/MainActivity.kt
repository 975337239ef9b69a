/*
 * Hosts a Conductor router in a single frame and chooses its root each time the activity resumes.
 * Every resume re-registers the current-user observer, which passes the user to the tracker and
 * sets the Firebase Analytics user id. Only when the router has no root does it start a terms
 * check. That check's subscription is kept on the view model so that a pending one is disposed
 * before a new one starts and again once it finishes. The result either opens the main flow or
 * sets the terms controller as root.
 */
package io.parking.core.ui.activities.main

import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.lifecycle.Observer
import app.binding.RouterFrameBinding
import app.format.UserTracker
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.firebase.analytics.FirebaseAnalytics
import home.MainViewModel
import io.parking.core.config.AppPreferences
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import navigation.MainNavigationEventHandler
import terms.TermsAndConditionsController
import ui.base.BaseActivity
import javax.inject.Inject

class MainActivity : BaseActivity() {

    lateinit var router: Router
    @Inject
    lateinit var viewModel: MainViewModel
    @Inject
    lateinit var intercomHelper: UserTracker
    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    @Inject
    lateinit var preferences: AppPreferences

    private lateinit var activityMainBinding: RouterFrameBinding

    private var screenName = "main"

    override fun getScreenName(): String {
        return screenName
    }

    /**
     * Null users are ignored. For a user with an id, the id goes through toLong() and back to
     * text, so analytics receives its decimal number form.
     */
    private val userObserver = Observer<User?> {
        it?.run {
            intercomHelper.onUserUpdated(it)
            FirebaseAnalytics.getInstance(this@MainActivity).run {
                id?.run {
                    setUserId(this.toLong().toString())
                }
            }
        }
    }

    override fun onBackPressed() {
        // handleBack returns false when the router has nothing left to pop, so only then does the
        // activity's default back handling run.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activityMainBinding = RouterFrameBinding.inflate(layoutInflater)
        setContentView(activityMainBinding.root)

        // Passing savedInstanceState lets the router restore its controller stack after
        // recreation, which is why onResume checks hasRootController before choosing a root.
        router = Conductor.attachRouter(this, activityMainBinding.root, savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button pops the top controller. Other items return false, so they fall
        // through to other handlers.
        return if (item.itemId == android.R.id.home) {
            router.popCurrentController()
            true
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()

        viewModel.currentUser().reObserve(this, userObserver)

        // A restored or already-set root is left as it is, so the terms check runs only when
        // nothing is showing yet.
        if (!router.hasRootController()) {
            // Drops any check still pending from an earlier resume, so that two subscriptions
            // never both set the root.
            disposePending()
            val termsDisposable = viewModel.checkTermsAccepted()
                .doFinally {
                    // On success or error, the stored subscription is disposed, so a later
                    // disposePending call has nothing live to cancel.
                    disposePending()
                }
                .subscribe({ termsAccepted ->
                    if (termsAccepted) {
                        if (preferences.termsFlowEnabled()) {
                            val repo = viewModel.termsAndConditions()
                            repo.reObserve(this) {
                                val data = it.data
                                // A null or empty terms list sends nothing to acceptTerms.
                                if (!data.isNullOrEmpty()) {
                                    viewModel.acceptTerms(data.map { terms -> terms.id })
                                }
                            }
                            // openMain runs right after the observer is registered; it does not
                            // wait for the terms data.
                            mainNavigationEventHandler.openMain(this)
                        } else {
                            router.setRoot(RouterTransaction.with(TermsAndConditionsController.newInstance()))
                        }
                    } else {
                        mainNavigationEventHandler.openMain(this)
                    }
                }, {
                    // Any error from the terms check falls back to showing the terms controller as
                    // root.
                    router.setRoot(RouterTransaction.with(TermsAndConditionsController.newInstance()))
                })

            viewModel.disposable = termsDisposable
        }
    }

    private fun disposePending() {
        viewModel.disposable?.dispose()
    }
}
