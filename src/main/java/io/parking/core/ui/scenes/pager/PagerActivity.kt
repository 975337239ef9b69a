/*
 * Hosts the main ViewPager2 with the find-parking, active-session and account pages, built only
 * after the view model's config load succeeds. The config decides whether the find-parking page
 * exists, sets hasAccountName and enables device registration. Page indices shift by one between
 * the two-page and three-page layouts. navigateTo, onBackPressed and the analytics callback each
 * pick their mapping from the auth state together with hasAccountName. The current item is saved
 * on state save and restored when the pager is rebuilt.
 */
package io.parking.core.ui.scenes.pager

import pager.PagerAdapter
import pager.PagerViewModel

import navigation.MainNavigationEventHandler

import ui.base.BaseActivity

import activesession.ActiveSessionFragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import app.account.overview.AccountFragment
import app.ui.findparking.FindParkingFragment

import banner.BannerController

import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.ui.scenes.pager.notifications.observeNotifications
import io.parking.core.utils.AccountStore

import app.binding.PagerBinding

import paging.SwipeAwarePageChangeCallback

import javax.inject.Inject

class PagerActivity : BaseActivity() {

    @Inject
    lateinit var viewModel: PagerViewModel
    private lateinit var pagerBinding: PagerBinding
    /**
     * Set from config and read by navigateTo, onBackPressed and the page callback to pick the
     * three-page index mapping.
     */
    private var hasAccountName : Boolean = false

    private val navigationTag = "core_navigation"

    enum class Page {
        FIND_PARKING,
        ACTIVE_SESSION,
        ACCOUNT
    }

    companion object {
        private const val ACTION_ACCOUNT_EXIT_SWIPE = "account_exit_swipe"
        private const val ACTION_ACCOUNT_EXIT_TAP = "account_exit_tap"
        private const val ACTION_ACCOUNT_SWIPE = "account_swipe"
        private const val ACTION_ACCOUNT_MYACCOUNT = "account_myaccount"
    }

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    private var bannerController : BannerController? = null

    /**
     * The adapter is detached only when the activity is finishing, not during a configuration
     * change.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations) {
            pagerBinding.viewPager.adapter = null
        }
        super.onDestroy()
    }

    override fun getScreenName(): String {
        return navigationTag
    }

    private val navigationObserver: Observer<Boolean> = Observer { isHandled ->
        handleNavigationEvent(isHandled)
    }
    private val sessionObserver: Observer<Boolean> = Observer { flag ->
        handleSessionEvent(flag)
    }
    /**
     * Non-success resources, such as loading or error states, leave the pager unbuilt. The bundle
     * passed in is the saved state from onCreate, used to restore the page.
     */
    private fun handleConfigResource(bundle: Bundle?, resource: Resource<AppConfig>) {
        val status = resource.status
        if (status != Status.SUCCESS) return

        val findParkingEnabled = resource.data?.isFindParkingEnabled ?: false
        // A null config or null mapPoisGeoJson counts as no account name.
        hasAccountName = (resource.data?.mapPoisGeoJson?.length?:0) > 0
        val evChargingEnabled = resource.data?.featureFlags?.evChargingEnabled ?: false
        val obriNixEnabled = resource.data?.featureFlags?.obriNixEnabled ?: false

        // Must be set before requestNotificationPermission, since registerDevice reads it
        // synchronously on the granted or pre-Android 13 paths.
        deviceRegistrationEnabled = evChargingEnabled || obriNixEnabled
        requestNotificationPermission()
        setupPager(findParkingEnabled || hasAccountName, bundle)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        pagerBinding = PagerBinding.inflate(layoutInflater)
        setContentView(pagerBinding.root)

        bannerController = BannerController(this)

        if(preferences().contains("accountKey"))
            AccountStore(preferences()).setAccountName("")

        // Each successful config emission rebuilds the pager and repeats the permission and
        // registration steps.
        viewModel.config.observe(this) {
            handleConfigResource(bundle, it)
        }

        viewModel.sessionEvents.observe(this, sessionObserver)
        observeNotifications(this, this)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only on Android 13 and later, so older
        // versions register straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            } else {
                registerDevice()
            }
        } else {
            registerDevice()
        }
    }

    private var deviceRegistrationEnabled : Boolean = false

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Registration follows the dialog started with the same request code. grantResults are not
        // checked here.
        if (requestCode == 101) {
            registerDevice()
        }
    }

    private fun registerDevice() {
        if(deviceRegistrationEnabled) {
            // The device is identified by the secure ANDROID_ID setting.
            viewModel.registerDevice(Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID), "com.example.mobile")
        }
    }

    private fun setCurrentPage(position: Int) {
        // Jumps without a smooth-scroll animation.
        pagerBinding.viewPager.setCurrentItem(position, false)
    }

    private fun setupPager(findParkingEnabled: Boolean, bundle: Bundle?) {
        // With the flag false the list holds two pages, so ACTIVE_SESSION is index 0 rather than
        // 1.
        val fragmentList = if (findParkingEnabled) {
            listOf(FindParkingFragment(), ActiveSessionFragment(), AccountFragment())
        } else {
            listOf(ActiveSessionFragment(), AccountFragment())
        }
        pagerBinding.viewPager.adapter = PagerAdapter(this, fragmentList)
        // A limit equal to the page count keeps every page's fragment alive.
        pagerBinding.viewPager.offscreenPageLimit = fragmentList.size
        // Bundle.getInt gives 0 for a missing key, so pagerState is null only when there is no
        // saved bundle.
        val pagerState: Int? = bundle?.getInt("current_pager_item")
        if (pagerState != null) {
            setCurrentPage(pagerState)
        } else {
            navigateTo(Page.ACTIVE_SESSION)
        }
        // A new callback is registered each time setupPager runs.
        pagerBinding.viewPager.registerOnPageChangeCallback(PageChangeListener())
    }

    override fun onResume() {
        super.onResume()
        viewModel.activeSessionState.reObserve(this, navigationObserver)
    }

    private fun handleNavigationEvent(isHandled: Boolean) {
        // Only events not yet marked handled are passed to the navigation handler.
        if (!isHandled) {
            mainNavigationEventHandler.onNavigationRequested(this)
        }
    }

    private fun handleSessionEvent(isCleared: Boolean) {
        if (isCleared) {
            viewModel.resetSession()
            navigateTo(Page.ACTIVE_SESSION)
        }
    }

    private inner class PageChangeListener : SwipeAwarePageChangeCallback() {
        /**
         * Positions are read against the layout picked by auth state or hasAccountName: index 1 or
         * 2 in the three-page layout, index 0 or 1 in the two-page one. isSwipe tells swipes from
         * taps. Any other position leaves analyticsAction unset.
         */
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            var analyticsAction = ""
            viewModel.withAuthState { authenticated ->
                if (authenticated || hasAccountName) {
                    when (position) {
                        1 -> analyticsAction = if (isSwipe()) ACTION_ACCOUNT_EXIT_SWIPE else ACTION_ACCOUNT_EXIT_TAP
                        2 -> analyticsAction = if (isSwipe()) ACTION_ACCOUNT_SWIPE else ACTION_ACCOUNT_MYACCOUNT
                    }
                } else {
                    when (position) {
                        0 -> analyticsAction = if (isSwipe()) ACTION_ACCOUNT_EXIT_SWIPE else ACTION_ACCOUNT_EXIT_TAP
                        1 -> analyticsAction = if (isSwipe()) ACTION_ACCOUNT_SWIPE else ACTION_ACCOUNT_MYACCOUNT
                    }
                }
                logEvent(analyticsAction, Bundle())
            }
        }
    }

    fun navigateTo(page: Page) {
        // Example: unauthenticated with no account name, ACCOUNT maps to 1 and FIND_PARKING falls
        // back to 0. Otherwise ACCOUNT maps to 2.
        viewModel.withAuthState { authenticated ->
            if (!authenticated && !hasAccountName) {
                when (page) {
                    Page.ACTIVE_SESSION -> setCurrentPage(0)
                    Page.ACCOUNT -> setCurrentPage(1)
                    else -> setCurrentPage(0)
                }
            } else {
                when (page) {
                    Page.FIND_PARKING -> setCurrentPage(0)
                    Page.ACTIVE_SESSION -> setCurrentPage(1)
                    Page.ACCOUNT -> setCurrentPage(2)
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back from a side page returns to the active-session page. Only from the active-session
        // page does back reach the default behavior. In the two-page layout the side page is index
        // 1; in the three-page layout it is 0 or 2.
        viewModel.withAuthState { authenticated ->
            if (!authenticated && !hasAccountName) {
                if (pagerBinding.viewPager.currentItem == 1) {
                    navigateTo(Page.ACTIVE_SESSION)
                } else {
                    super.onBackPressed()
                }
            } else {
                when (pagerBinding.viewPager.currentItem) {
                    0 -> {
                        navigateTo(Page.ACTIVE_SESSION)
                    }
                    2 -> {
                        navigateTo(Page.ACTIVE_SESSION)
                    }
                    else -> {
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in setupPager when the activity is recreated.
        outState.putInt("current_pager_item", pagerBinding.viewPager.currentItem)
    }
}
