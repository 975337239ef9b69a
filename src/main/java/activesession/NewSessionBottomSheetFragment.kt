/*
 * Hosts a bottom sheet for starting parking sessions: a collapsible list of sessions above a
 * Compose area with a start button and optional auto-reload and EV charging buttons. State comes
 * from a view model shared with the host activity; the fragment observes its LiveData for list
 * items, progress, empty state and open-session data, and writes dismiss, footer, details, error,
 * loading and active-session flags back to it. The sheet behavior is attached in onViewCreated,
 * and its callback switches the overlay, the list section and the divider between a collapsed look
 * and an expanded look. A paywall dialog with a QR code opens from the auto-reload button, or
 * after layout when the view model reports an active session. Create it through newInstance,
 * because the quick-park flag is read with requireArguments.
 */
package activesession

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.base.BaseController
import app.binding.CoordinatorListBinding2
import app.format.PaymentSheetBuilder
import app.format.getXmlColor
import app.marketing.OpenSessionData
import qrcode.QRCode
import app.format.setImage
import app.ui.switches.PassLoadingButton
import app.ui.switches.PassOutLinedButton
import ui.theme.PassTheme
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.parking.core.config.AppPreferences
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.GatedToken
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.utils.doNothing
import androidx.compose.ui.graphics.Color
import io.parking.core.R
import javax.inject.Inject

class NewSessionBottomSheetFragment : BaseController() {
    @Inject
    lateinit var appConfig: AppPreferences

    @Inject
    lateinit var sessionRepository: SessionRepository

    @Inject
    lateinit var cardRepository: CardRepository

    @Inject
    lateinit var settingsProvider: UserSettingsProvider

    /**
     * Obtained from the host activity's ViewModelProvider in onCreate, so any fragment that asks
     * with the same activity gets the same instance.
     */
    private lateinit var newSessionSharedViewModel: NewSessionSharedViewModel

    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window
     * throws, because of the non-null assertion.
     */
    private var _binding: CoordinatorListBinding2? = null

    private val binding get() = _binding!!

    @Inject
    lateinit var preferences: SharedPreferences

    /**
     * Assigned in onViewCreated; onDestroyView uses it, so it depends on onViewCreated having run.
     */
    lateinit var behavior: BottomSheetBehavior<*>

    private lateinit var quickParkRV: RecyclerView

    private lateinit var quickParkAdapter: ActiveSessionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate fails outright if the fragment is not attached, since the shared view model
        // needs the activity as its owner.
        val activity = activity ?: throw Exception("Invalid Activity")
        newSessionSharedViewModel = ViewModelProvider(activity)[NewSessionSharedViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = CoordinatorListBinding2.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback is removed before the binding is cleared, so a late sheet state change
        // cannot reach a null binding.
        behavior.removeBottomSheetCallback(bottomSheetCallback)
        quickParkRV.adapter = null
        _binding = null
    }

    override fun onDetach() {
        super.onDetach()
        quickParkRV.adapter = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With quick park on, the session coordinator is shown and the Compose area gets the
        // elevated background; otherwise the coordinator is removed from layout entirely.
        if (isQuickParkEnabled()) {
            binding.coordinator.visibility = View.VISIBLE
            binding.composeView.setBackgroundColor(ContextCompat.getColor(activity as Context, R.color.ui_backgroundElevated))
        } else {
            binding.coordinator.visibility = View.GONE
        }
        behavior = BottomSheetBehavior.from(binding.sectionA)
        behavior.apply {
            // The peek height is 5% of the whole display height from system metrics, not of this
            // view; a 2000 px tall screen gives a 100 px peek.
            setPeekHeight((Resources.getSystem().displayMetrics.heightPixels * 0.05).toInt())
            addBottomSheetCallback(bottomSheetCallback)
        }

        // This must run before the items observer below is registered, because that observer uses
        // the adapter created here.
        quickParkRV = setupQuickParkCarousel()
        binding.composeView.apply {
            // Disposes the composition with the view tree's lifecycle, so it is torn down together
            // with the binding.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    // Null until the LiveData first emits; the button shows its spinner only
                    // while the new session is being prepared.
                    val animateToNewSessionScreen by newSessionSharedViewModel.showTokenPrompt.observeAsState()
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PassLoadingButton(
                            text = stringResource(id = R.string.root_controller_startNewSession_button),
                            loading = animateToNewSessionScreen ?: false,
                        ) {
                            // The start button only raises the dismiss event on the shared view
                            // model; whatever observes that event decides what happens next.
                            newSessionSharedViewModel.setDismissEvent(true)
                        }
                        renderOpenSessionButtons()
                    }
                }
            }
        }
        binding.icon.setOnClickListener { openParkingHistory() }
        binding.actionButton.setOnClickListener { openParkingHistory() }

        binding.sectionD.setOnClickListener { toggleSheet() }

        newSessionSharedViewModel.items.observe(viewLifecycleOwner) {
            // notifyDataSetChanged after submitList makes every row rebind, even rows whose data
            // did not change.
            quickParkAdapter.submitList(it)
            quickParkAdapter.notifyDataSetChanged()
        }

        // True shows the content layout with the icon title and hides sectionC; false does the
        // reverse.
        newSessionSharedViewModel.showProgress.observe(viewLifecycleOwner) { isEmptyState ->
            if (isEmptyState) {
                binding.sectionC.visibility = View.GONE
                binding.contentLayout.visibility = View.VISIBLE
                binding.textPrimary.text = buildTitleSpan()
            } else {
                binding.contentLayout.visibility = View.GONE
                binding.sectionC.visibility = View.VISIBLE
            }
        }
        newSessionSharedViewModel.showEmpty.observe(viewLifecycleOwner) {
            // Collapses only if the sheet is currently expanded; any other state is left as it is.
            if (it) collapseSheet()
        }

        // The list section starts hidden; the sheet callback shows it only while the sheet is
        // dragged or expanded.
        binding.sectionB.visibility = View.GONE
        if (newSessionSharedViewModel.isSessionActive()) {
            // Posting defers the dialog until the view is attached, because the QR code is built
            // against the view. Because the active flag lives in the activity-scoped view model, a
            // recreated view reopens a dialog that was open.
            view.post { showConfirmDialog() }
        }
    }

    /**
     * Puts the header text into the button string, then covers that text with a tinted icon. If
     * the header is not found, indexOf gives -1 and setSpan throws, so the catch returns an empty
     * title. A null drawable leaves plain text.
     */
    private fun buildTitleSpan(): SpannableString {
        return try {
            val icon = resources.getString(R.string.root_controller_header_parkingSessions)
            val btn = resources.getString(R.string.sessions_closedPmtsHeader_btn, icon)
            val lnk = SpannableString(btn)
            (activity as AppCompatActivity).let { activity ->
                ContextCompat.getDrawable(activity, R.drawable.ic_round)?.apply {
                    setTint(ContextCompat.getColor(activity, R.color.ui_secondary400))
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                    val iconLink = ImageSpan(this, ImageSpan.ALIGN_BOTTOM)
                    lnk.setSpan(
                        iconLink,
                        btn.indexOf(icon),
                        btn.indexOf(icon) + icon.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
            lnk
        } catch (e: Exception) {
            SpannableString("")
        }
    }

    private fun isQuickParkEnabled(): Boolean {
        // A missing key reads as false; missing arguments make requireArguments throw.
        return requireArguments().getBoolean("quickParkEnabled")
    }

    /**
     * Taps only switch between expanded and collapsed; while the sheet is dragging, settling or
     * hidden, a tap does nothing.
     */
    private fun toggleSheet() {
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * The dragging case gives the expanded look, so the overlay, the list and the light divider
     * appear as soon as a drag starts. INVISIBLE keeps the overlay's layout space while collapsed.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    binding.overlay.visibility = View.INVISIBLE
                    binding.sectionB.visibility = View.GONE
                    setSheetBackground(false)
                }

                BottomSheetBehavior.STATE_DRAGGING -> {
                    binding.overlay.visibility = View.VISIBLE
                    binding.sectionB.visibility = View.VISIBLE
                    setSheetBackground(true)
                }

                // Expanding may happen without a drag, so it shows the overlay, the list and the
                // light background itself.
                BottomSheetBehavior.STATE_EXPANDED -> {
                    binding.overlay.visibility = View.VISIBLE
                    binding.sectionB.visibility = View.VISIBLE
                    setSheetBackground(true)
                }

                else -> doNothing()
            }
        }

        // The look changes only on discrete state changes, not in step with the slide offset.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    private fun collapseSheet() {
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED)
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun setSheetBackground(isExpanded: Boolean) {
        if (isExpanded) {
            binding.divider.setBackgroundResource(R.drawable.root_divider_light)
        } else {
            binding.divider.setBackgroundResource(R.drawable.root_divider_dark)
        }
    }

    private fun setupQuickParkCarousel(): RecyclerView {
        val activity = activity as Context
        // The adapter's orientation follows the quick-park flag; it starts with no user token and
        // not expanded.
        quickParkAdapter = ActiveSessionAdapter(
            activityContext = activity,
            vertical = isQuickParkEnabled(),
            userToken = null,
            expanded = false
        )
        return binding.recyclerList.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = quickParkAdapter
        }
    }

    @Composable
    private fun renderOpenSessionButtons() {
        // Before uiState first emits, this is null, so hasFunding is false and neither optional
        // button is drawn.
        val openSessionData: OpenSessionData? by newSessionSharedViewModel.uiState.observeAsState()

        // Both settings are read directly from the provider each time this composable runs.
        val autoReloadEnabled = settingsProvider.getAutoReloadEnabled()
        val evAutoReloadEnabled = settingsProvider.getEvAutoReloadEnabled()

        val hasFunding: Boolean = openSessionData?.hasFunding ?: false
        val token: GatedToken? = openSessionData?.token

        // A wallet lacks reload when it has no usable card and no PayPal reload
        val isAnyWalletMissingReload = openSessionData?.wallets?.any { wallet ->
            val noCardReload = wallet.reload?.isExpired() ?: true
            // A missing card counts as having no card reload. A wallet with an expired card and a
            // PayPal id still has reload; one with neither is missing it. An empty or null wallet
            // list makes the result false.
            val noWalletReload = wallet.reload_paypal_id == null
            noCardReload && noWalletReload
        } ?: false

        // Funding and the setting alone are not enough: with funding, the setting on and no token,
        // the button falls back to the parking pass text with no reload icon.
        val isAutoReloadAvailable = hasFunding && autoReloadEnabled && token != null
        val isAutoReloadEVEnabled = hasFunding && evAutoReloadEnabled

        if (openSessionData?.obriNixEnabled == true) {
            val autoReloadButtonText = stringResource(id = if (isAutoReloadAvailable) R.string.root_controller_autoReload_button else R.string.root_controller_getParkingPass_button)
            PassOutLinedButton(text = autoReloadButtonText,
                leadingIcon = if (isAutoReloadAvailable) R.drawable.ic_reload else null,
                trailingIcon = if (isAnyWalletMissingReload && autoReloadEnabled) R.drawable.ic_warning else null,
                leadingIconTint = getXmlColor(R.color.ui_primary800),
                trailingIconTint = getXmlColor(R.color.ui_warning),
                onClick = {
                    if (!isAnyWalletMissingReload && isAutoReloadAvailable) {
                        // The dialog opens only when every wallet has a working reload and auto
                        // reload is available; otherwise the click hides the footer instead.
                        showConfirmDialog()
                    } else {
                        newSessionSharedViewModel.setShowFooter(false)
                    }
                })
        }
        // The warning icon on either button depends only on a missing wallet reload and the
        // matching setting, not on funding.
        if (openSessionData?.evChargingEnabled == true) {
            val evButtonText = stringResource(id = if (isAutoReloadEVEnabled) R.string.evCharging_button_reloadEnabled else R.string.root_controller_EV_button)
            PassOutLinedButton(text = evButtonText,
                leadingIcon = if (isAutoReloadEVEnabled) R.drawable.ic_ev_reload else R.drawable.ic_pass_ev,
                trailingIcon = if (isAnyWalletMissingReload && evAutoReloadEnabled) R.drawable.ic_warning else null,
                leadingIconTint = if (isAutoReloadEVEnabled) Color.Black else null,
                trailingIconTint = getXmlColor(R.color.ui_warning),
                borderColor = Color.Black,
                contentColor = Color.Black,
                onClick = {
                    if (!isAnyWalletMissingReload && isAutoReloadEVEnabled) {
                        // Details open only when every wallet has reload and EV auto reload is on;
                        // otherwise the error flag is set to false.
                        newSessionSharedViewModel.setShowDetails(true)
                    } else {
                        newSessionSharedViewModel.setShowError(false)
                    }
                })
        }
    }

    private fun showConfirmDialog() {
        // Shows nothing when there is no open-session data yet, or when it has no user token for
        // the QR code.
        val openSessionData = newSessionSharedViewModel.uiState.value ?: return
        val userToken = openSessionData.token?.userToken ?: return

        activity?.let { a ->
            val builder = PaymentSheetBuilder(a)
            builder.title = resources.getString(R.string.paywall_title)
            builder.itemLayoutRes = R.layout.paywall_content
            builder.headerLayoutRes = R.layout.paywall_header
            builder.subtitle = resources.getString(R.string.paywall_subtitle)
            builder.footer = resources.getString(R.string.paywall_description)
            builder.setImage(QRCode.generate(userToken, view))
            // The active flag is set before the dialog shows. The dismiss listener clears it and
            // turns loading on, so onViewCreated stops reopening the dialog after it is dismissed.
            newSessionSharedViewModel.setSessionActive(true)
            builder.dismissListener = { _ ->
                newSessionSharedViewModel.setSessionActive(false)
                newSessionSharedViewModel.setShowLoading(true)
            }
            builder.build().show()
            builder.build()
        }
    }

    private fun openParkingHistory() {
        // The icon and the action button both open the parking history through this intent.
        val startActivity =
            Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.PARKING_HISTORY_CONTROLLER)
        startActivity(startActivity)
    }

    companion object {
        /**
         * The flag goes into the arguments bundle so that it survives recreation;
         * isQuickParkEnabled reads it back under the same key.
         */
        fun newInstance(quickParkEnabled: Boolean): NewSessionBottomSheetFragment {
            val bundle = bundleOf("quickParkEnabled" to quickParkEnabled)
            return NewSessionBottomSheetFragment().apply { arguments = bundle }
        }
    }
}
