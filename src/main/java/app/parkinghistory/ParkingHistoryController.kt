package app.parkinghistory

import activesession.ActiveSessionFragment
import activesession.ActiveSessionViewModel
import activesession.SessionListAdapter
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.switches.AppTopBar
import extensions.DisposableExtensions
import extensions.addDisposable
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.databinding.ViewParkingHistoryBinding
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.utils.TimeProvider
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import org.threeten.bp.OffsetDateTime
import subject.ActionSubject
import ui.base.BaseFragment
import ui.theme.PassTheme

/**
 * Parking history: the account's ended sessions, the latest end first, in the cards the sessions tab
 * shows its recent sessions in; a card opens that session's detail. With none, a text says so.
 * The account menu, the sessions tab and the new-session sheet open it.
 */
class ParkingHistoryController : BaseFragment() {

    override val screenName = "parking_history"

    /** The sessions tab's state: its sessions, as the tab loads them, and the cards' zone label. */
    @Inject
    lateinit var viewModel: ActiveSessionViewModel

    @Inject
    lateinit var preferences: AppPreferences

    private val historyBinding by viewBinding(ViewParkingHistoryBinding::bind)
    private val clicks: ActionSubject<ActiveSessionFragment.Event> = ActionSubject.create()
    private val clock: ActionSubject<OffsetDateTime> = ActionSubject.create()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_parking_history, container, false)

    override fun onCreated() {
        super.onCreated()
        // The cards' "parked until" text follows the clock, as in the sessions tab.
        viewModel.notifications.observe(this) { clock.onNext(TimeProvider.now()) }
        viewModel.state.observe(this) { state ->
            // Shown once the sessions have loaded; while they load, or when they could not be, nothing.
            if (state == null || state.isLoading || state.warning == ActiveSessionViewModel.ViewState.WarningType.SESSIONS_UNAVAILABLE) {
                return@observe
            }
            val past = state.sessions.filter { !DisposableExtensions.isActive(it) }.sortedByDescending { it.endTime }
            historyBinding.emptyText.visibility = if (past.isEmpty()) View.VISIBLE else View.GONE
            historyBinding.list.adapter = SessionListAdapter(
                5, activity!!, false, false, null, false, past, null, viewModel, clicks, clock, null, null, null, null
            )
        }
        // A card opens the session's detail as the sessions tab's do: an app session by its id, another by its platform's id too.
        disposables.addDisposable(clicks.subscribe { event ->
            val detail = Intent(activity, ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.SESSION_DETAIL_CONTROLLER)
                .putExtra("BUNDLE_IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
            when (event.type) {
                ActiveSessionFragment.Event.EventType.SESSION_DETAIL_REQ ->
                    startActivity(detail.putExtra("BUNDLE_SESSION_ID", event.data as Long).putExtra("BUNDLE_IS_OPEN_SESSION", false))
                ActiveSessionFragment.Event.EventType.OPEN_SESSION_DETAIL_REQ -> {
                    val (id, platformSessionId) = event.data as Pair<*, *>
                    startActivity(detail.putExtra("BUNDLE_SESSION_ID", id as Long?).putExtra("BUNDLE_PLATFORM_SESSION_ID", platformSessionId as String?)
                        .putExtra("BUNDLE_IS_OPEN_SESSION", true))
                }
                else -> Unit
            }
        })
        viewModel.load()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        historyBinding.toolbar.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    AppTopBar(
                        modifier = Modifier,
                        showBackButton = true,
                        title = activity?.getString(R.string.parking_history).orEmpty(),
                        onBack = ::onBackPressed
                    )
                }
            }
        }
        historyBinding.list.layoutManager = LinearLayoutManager(activity)
    }
}
