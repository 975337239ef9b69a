/*
 * Builds the rows of a session list for a RecyclerView. One adapter instance shows a single kind
 * of row, chosen by listType, except when listType is 2: then each session gets an active or an
 * expired card. Each row kind has its own view holder. It fills a view binding from a Session, a
 * saved quick-park record or a warning text, and reports taps by pushing
 * ActiveSessionFragment.Event values into clickSubject. Holders that show live times subscribe to
 * timeSubject when bound and dispose their previous subscription first, so a recycled holder
 * follows only its newest session. Quick-park headers show a progress bar until
 * quickParkSavedSubject emits false, then read the saved list from viewModel state to choose
 * between the saved and unsaved look.
 */
package activesession

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.format.formatDaysHoursMinutes
import app.format.formatTimeOrDate
import app.payments.view.getBrandIcon
import app.payments.view.getMaskedTail
import extensions.DisposableExtensions
import extensions.getColorCompat
import vehicles.VehicleFormatter
import subject.ActionSubject
import dialogs.AlertDialogBuilder
import io.parking.core.R
import io.parking.core.ui.timeLeft
import io.parking.core.ui.timeLeftShort
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService.QPSavedSessionResponse
import io.parking.core.utils.TimeProvider
import io.reactivex.disposables.Disposable
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import app.binding.CardBinding
import app.binding.DetailBinding
import databinding.EvChargingSessionBinding
import databinding.ExpiredSessionBinding
import app.binding.FrameCardButtonBinding
import databinding.GatedParkingSessionBinding
import databinding.InformationBinding
import databinding.LoadingBinding
import databinding.QuickParkBinding
import databinding.ViewInfoCardBinding

/**
 * The lists and warning fields are read-only vals with no setters here, so every row is built from
 * the values passed in. listType sets the row kind for every position, except that 2 lets each
 * session choose between an active and an expired card. clickSubject and timeSubject may be null:
 * a null clickSubject means taps are not reported, and on active, expired, gated and charging
 * cards the static details are not filled at all; a null timeSubject means no time refresh.
 */
class SessionListAdapter internal constructor(
    private val listType: Int?,
    private val activityContext: Context,
    private val isFullWidth: Boolean,
    private val isObriNixEnabled: Boolean,
    private val gatedZoneNumbers: String?,
    private val isWalletMode: Boolean,
    private val sessions: List<Session>?,
    private val emptyMessage: String?,
    val viewModel: ActiveSessionViewModel?,
    val clickSubject: ActionSubject<ActiveSessionFragment.Event>?,
    val timeSubject: ActionSubject<OffsetDateTime>?,
    val quickParkSavedSubject: ActionSubject<Boolean>?,
    private val quickParkSessions: List<QPSavedSessionResponse>?,
    private val warningText: String?,
    private val warningType: ActiveSessionFragment.SessionModel.WarningType?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {}

    /**
     * Counts rows from quickParkSessions when listType is 7 and from sessions otherwise. A null
     * list still yields one row, so a loading, empty-message, information or warning row can
     * appear, while an empty but non-null list yields none. Example: listType 4 with sessions null
     * gives 1; listType 2 with three sessions gives 3.
     */
    override fun getItemCount(): Int {
        return if (listType == 7) quickParkSessions?.size
            ?: 1
        else
            sessions?.size ?: 1
    }

    /**
     * With listType 2 each position is checked on its own: a session for which
     * DisposableExtensions.isActive gives false becomes type 5, the expired card. Anything else
     * stays type 2. Every other listType is returned as it is, and a null listType falls back to
     * 4, the loading row. Example: listType 2 with sessions [running, ended] yields types 2 then
     * 5.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listType == 2) {
            // If sessions is null, or isActive gives anything but false, the position keeps type
            // 2.
            if (sessions != null && sessions[position]?.let { session ->
                    DisposableExtensions.isActive(
                        session
                    )
                } == false) {
                5
            } else {
                2
            }
        } else {
            listType ?: 4
        }
    }

    /**
     * Maps each view type to its binding and holder. Types 3 and 7 inflate the same
     * QuickParkBinding layout but get different holders: 3 builds a quick-park row from a live
     * Session, and 7 shows a record that is already saved. Any type not listed, including 1, gets
     * the no-sessions message layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> {
                val activeSessionBinding = CardBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ActiveSessionViewHolder(activeSessionBinding)
            }

            5 -> {
                val expiredSessionBinding = ExpiredSessionBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ExpiredSessionViewHolder(expiredSessionBinding)
            }

            4 -> {
                val loadingBinding = LoadingBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                LoadingViewHolder(loadingBinding)
            }

            6 -> {
                val infoBinding = InformationBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                InformationViewHolder(infoBinding)
            }

            3 -> {
                val infoBinding = QuickParkBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                QuickParkViewHolder(infoBinding)
            }

            7 -> {
                val infoBinding = QuickParkBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                SaveQuickParkViewHolder(infoBinding)
            }

            8 -> {
                val binding = GatedParkingSessionBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                ObriNixSessionViewHolder(binding)
            }

            9 -> {
                val binding = EvChargingSessionBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                EvChargingSessionViewHolder(binding)
            }

            10 -> {
                val binding = FrameCardButtonBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )

                LongOpenSessionWarningViewHolder(binding)
            }

            11 -> {
                val binding = ViewInfoCardBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )

                ViewInfoCardViewHolder(binding)
            }

            else -> {
                val noActiveSessionsBinding = DetailBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                NoActiveSessionsViewHolder(noActiveSessionsBinding)
            }
        }
    }

    /**
     * Dispatches on the holder's own itemViewType, so each cast matches the holder that
     * onCreateViewHolder made for that type. Session rows read sessions or quickParkSessions at
     * pos. The no-sessions, loading, information and warning rows ignore pos, so if several such
     * rows exist they all show the same content. A holder made by the else branch of
     * onCreateViewHolder is filled only when its type is exactly 1.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        when (holder.itemViewType) {
            2 -> (holder as ActiveSessionViewHolder).bindSession(
                sessions?.get(pos)
            )

            5 -> (holder as ExpiredSessionViewHolder).bind(
                sessions?.get(pos)
            )

            1 -> (holder as NoActiveSessionsViewHolder).bindMessage(
                emptyMessage
            )

            4 -> (holder as LoadingViewHolder).bind()

            6 -> (holder as InformationViewHolder).bindClicks()
            3 -> (holder as QuickParkViewHolder).bindSession(
                sessions?.get(pos)
            )

            7 -> (holder as SaveQuickParkViewHolder).bindSession(
                quickParkSessions?.get(pos)
            )

            8 -> (holder as ObriNixSessionViewHolder).bind(
                sessions?.get(pos)
            )

            9 -> (holder as EvChargingSessionViewHolder).bind(
                sessions?.get(pos)
            )

            10 -> (holder as LongOpenSessionWarningViewHolder).bindWarning(
                warningText,
                warningType
            )

            // The info card reuses warningText as its message.
            11 -> (holder as ViewInfoCardViewHolder).bindMessage(
                warningText
            )
        }
    }

    /**
     * Asks before deleting a saved quick-park record. Cancel only closes the dialog. Confirming
     * hides clSave with INVISIBLE, which keeps its space so the row does not jump, shows
     * saveLoading in its place and emits DELETE_QUICK_PARK. The payload is sessionId, which every
     * caller here fills with a saved record's id and which may be null. The views are swapped back
     * by the holders' quickParkSavedSubject subscribers once that subject emits false.
     */
    private fun showDeleteConfirmation(
        sessionId: String?,
        clSave: View,
        saveLoading: View,
        clickSubject: ActionSubject<ActiveSessionFragment.Event>
    ) {
        val message = activityContext.getString(R.string.quick_park_delete_message)
        AlertDialogBuilder(activityContext)
            .setMessage(message)
            .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
            .setPositiveButton(R.string.quick_park_delete_action) { dialogInterface, _ ->
                dialogInterface.dismiss()
                clSave.visibility = View.INVISIBLE
                saveLoading.visibility = View.VISIBLE
                clickSubject.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.DELETE_QUICK_PARK,
                        sessionId
                    )
                )
            }.show()
    }

    /**
     * Maps a session id to the id of its saved quick-park record. It scans the view model's
     * current savedSessions for records whose sessionId string equals the argument and takes the
     * first. With no match, filteredSession[0] throws, and the catch turns that, or any other
     * exception, into null. A null view model or state gives an empty list and so also null.
     * Example: session 42 is looked up as "42"; if two saved records carry "42", the earlier one
     * in the list wins.
     */
    private fun findSavedSessionId(sessionId: String?): String? {
        return try {
            val savedSessions =
                viewModel?.state?.value?.savedSessions ?: ArrayList()
            val filteredSession: MutableList<QPSavedSessionResponse> = mutableListOf()
            for (session in savedSessions) {
                if (session.sessionId == sessionId) {
                    filteredSession.add(session)
                }
            }
            filteredSession[0].id
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * True when any saved quick-park record in the view model's current state has a sessionId
     * equal to the decimal text of sessionId. With no view model or state the list is empty and
     * the answer is false. The state is read on each call, so the result reflects whatever the
     * state holds at that moment.
     */
    fun isSessionSaved(sessionId: Long): Boolean {
        val saveSessions = viewModel?.state?.value?.savedSessions ?: ArrayList()
        var count = 0
        saveSessions.forEach { session ->
            if (session.sessionId == sessionId.toString())
                count++
        }
        return count > 0
    }

    /**
     * Shows a running session as a card whose countdown is refreshed on each timeSubject emission.
     * bindSessionDetails sets the static text, layout and tap handlers once per bind. The tick
     * subscription updates remainingSeconds, raises the expiry event and rewrites the status line.
     * remainingSeconds is shared with the title's tap handler, which asks for more time only while
     * it is positive.
     */
    inner class ActiveSessionViewHolder(activeSessionBinding: CardBinding) :
        RecyclerView.ViewHolder(
            activeSessionBinding.root
        ) {
        private val binding: CardBinding = activeSessionBinding
        /**
         * Subscription to timeSubject for the session bound now. bindSession disposes it before
         * subscribing again, so a recycled holder stops updating for its previous session.
         */
        private var timeDisposable: Disposable? = null
        /**
         * Subscription that refreshes the quick-park header; it is replaced the same way on each
         * bind that shows the header.
         */
        private var quickParkDisposable: Disposable? = null
        /**
         * Signed seconds left before endTime as of the latest tick. Only the tick subscriber
         * writes it, so right after binding it holds 0 for a new holder, or the previous session's
         * value for a recycled one, until the next tick arrives.
         */
        private var remainingSeconds: Long = 0
        /**
         * This starts as liveColor. The first updateTimeDisplay call sees colorPrimary as
         * different, so it repaints leftLayout and title and shows title. Later ticks skip that
         * block and only refresh the text.
         */
        private var currentColor = ContextCompat.getColor(
            activeSessionBinding.root.context, R.color.liveColor
        )
        /**
         * Location type label fetched once when the holder is created and reused for every session
         * bound to it; it is null when there is no view model.
         */
        private val sessionLabel: String? = viewModel?.getLocationType(activeSessionBinding.root.context)

        /**
         * A null session leaves the holder as it was. Without a clickSubject the static details
         * are not filled, but the countdown still subscribes when timeSubject is present.
         */
        fun bindSession(session: Session?) {

            if (session != null) {
                clickSubject?.let { bindSessionDetails(session, it) }

                timeDisposable?.dispose()
                // Each tick works out the remaining time from the emitted time, not from
                // TimeProvider. Example: endTime 18:30 and a tick at 18:00 in the zone give 1800
                // seconds; a tick at 18:31 gives -60, which raises SESSION_EXPIRED.
                timeDisposable = timeSubject?.subscribe { time: OffsetDateTime? ->
                    remainingSeconds = secondsBetween(session.endTime!!, session.zone.timeZone, time!!)

                    // Fires on every tick while the session is expired
                    if (remainingSeconds <= 0) {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.SESSION_EXPIRED,
                                session.id
                            )
                        )
                    }
                    // Runs after the expiry check, so on an expired tick the event is sent before
                    // the status text is rewritten.
                    updateTimeDisplay(session.endTime!!)
                }
            }

        }


        /**
         * Fills everything on the card that does not change with time: size, EV button, end time,
         * location, space or vehicle, tap handlers and the quick-park header. Every tap is
         * reported through the clickSubject passed in; none is acted on here.
         */
        private fun bindSessionDetails(
            session: Session,
            clickSubject: ActionSubject<ActiveSessionFragment.Event>
        ) {

            // Full-width cards stretch to the parent and get an end margin, and narrower app
            // sessions get a fixed small width. Any other session keeps the width its layout
            // params already hold, which for a recycled holder may be the width an earlier bind
            // set.
            if (isFullWidth) {
                val params =
                    binding.card.layoutParams as ViewGroup.MarginLayoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.marginEnd =
                    activityContext.resources.getDimension(
                        R.dimen.extra_large_padding
                    ).toInt()
                binding.card.layoutParams = params
            } else if (session.entryexittype == "app") {
                binding.card.layoutParams.width =
                    activityContext.resources.getDimension(R.dimen.active_session_small_card_width)
                        .toInt()
            }

            // EV Charging button
            val evChargingButton = binding.rightLayout
            val chargingPorts = session.zone.chargingPorts
            // The EV button appears only when the ObriNix flag is on and the zone lists at least
            // one charging port; a null or empty port list hides it.
            evChargingButton.visibility =
                if (isObriNixEnabled && chargingPorts != null && !chargingPorts.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            // The tap shows frame as a loading indicator and asks the view model whether the zone
            // can charge. The callback emits ADD_EV_CHARGING only on a yes, and hides frame again
            // whatever the answer.
            evChargingButton.setOnClickListener {
                // Show loading indicator
                binding.frame.visibility = View.VISIBLE
                viewModel?.checkEvChargingAvailable(session.zone.id) { hasChargingPoints ->
                    if (hasChargingPoints) {
                        clickSubject.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.ADD_EV_CHARGING,
                                session
                            )
                        )
                    }
                    // Hide loading indicator
                    binding.frame.visibility = View.GONE
                }
            }

            // Both end-time strings are built from the same inputs, so their lengths match and
            // formattedEndTime.length is also the end of endTimeText.
            val formattedEndTime =
                formatTimeOrDate(session.endTime!!, itemView.context, ZoneId.of(session.zone.timeZone))


            val endTimeText = formatTimeOrDate(session.endTime!!, itemView.context, ZoneId.of(session.zone.timeZone))
            val expiresSpannableString = SpannableString(endTimeText)
            val stringText = expiresSpannableString.toString()
            // indexOf finds the first "on" in the text. For a text of the form "A on B", the span
            // below covers "on B".
            val index = stringText.indexOf("on")
            // Shrink the text from "on" onwards to half size
            if (index != -1) {
                expiresSpannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    index,
                    formattedEndTime.length,
                    0
                )
            }
            binding.footer.endTimeText.text = expiresSpannableString
            binding.footer.endTimeText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.spaceInfoColor
                )
            )


            // textB gets the location line built from sessionLabel and the zone number; for single
            // zones it is overwritten below.
            binding.textB.text =
                itemView.context.resources.getString(
                    R.string.session_detail_location,
                    sessionLabel,
                    session.zone.number
                )
            binding.footer.statusText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.spaceInfoColor
                )
            )

            // A space number wins over the vehicle and is passed through string_with_comma.
            // Without one, the vehicle nickname is used, then its plate. Example: no space and a
            // vehicle with no nickname shows the licence plate.
            var vehicleNumber: String? =
                if (session.space?.number != null)
                    itemView.context.resources.getString(
                        R.string.string_with_comma,
                        session.space?.number
                    )
                else {
                    session.vehicle?.nickname ?: session.vehicle?.licensePlateNumber
                }

            // When there is no usable text, textA keeps whatever text it already had.
            if (vehicleNumber != null && vehicleNumber.isNotEmpty()) {
                binding.textA.text = vehicleNumber
            }

            // This must run after textB and textA are set above. For single zones, the location line is
            // replaced by the space or vehicle text and textA is hidden.
            if (session.zone.type == "single") {
                binding.textB.text = binding.textA.text
                binding.textA.visibility = View.GONE
            } else {
                binding.textA.visibility = View.VISIBLE
            }

            // ADD_TIME is sent only while remainingSeconds is positive, so taps on an expired
            // session, or on a new holder before its first tick, do nothing.
            binding.title.setOnClickListener { v: View? ->
                if (remainingSeconds > 0) clickSubject.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.ADD_TIME,
                        session.id
                    )
                )
            }

            // Without extensions the title is made INVISIBLE rather than GONE, so it still takes
            // up its space.
            binding.title.visibility =
                if (session.zone.settings.extensionsEnabled) View.VISIBLE else View.INVISIBLE

            // Tapping anywhere else on the card asks for the session detail by id.
            binding.card.setOnClickListener { v: View? ->
                clickSubject.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.SESSION_DETAIL_REQ,
                        session.id
                    )
                )
            }

            // quickPark section
            if (isFullWidth && session.entryexittype == "app") {
                // The quick-park header exists only for full-width app sessions. It starts with
                // the progress bar shown and the content hidden, and stays that way until
                // quickParkSavedSubject emits false.
                binding.header.root.visibility = View.VISIBLE
                binding.header.contentLayout.visibility = View.INVISIBLE
                binding.header.progressBar.visibility = View.VISIBLE
                // saved is captured by both the subscriber and the click listener below, so it is
                // their shared record of whether this session is saved. It starts from the view
                // model state.
                var saved = isSessionSaved(session.id)
                quickParkDisposable?.dispose()
                // On each emission of false, the header is redrawn from fresh view model state. A
                // saved session gets the filled heart, the saved message and the primary color; an
                // unsaved one gets the outline heart, the reminder message and pink. Emissions of
                // true are ignored, leaving whatever progress state a tap set.
                quickParkDisposable = quickParkSavedSubject?.subscribe { updating ->
                    if (!updating) {
                        binding.header.contentLayout.visibility = View.VISIBLE
                        binding.header.progressBar.visibility = View.INVISIBLE
                        saved = isSessionSaved(session.id)
                        binding.header.iconImage.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                            if (saved)
                                R.drawable.ic_heart_filled
                            else
                                R.drawable.ic_heart
                        )
                        )
                        binding.header.messageText.setText(
                            if (saved)
                                R.string.quick_park_saved
                            else
                                R.string.remember_parking
                        )
                        binding.header.messageText.setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                if (saved)
                                    R.color.colorPrimary
                                else
                                    R.color.quickParkPink
                            )
                        )
                    }
                }

                // A tap on a saved session opens the delete dialog with the saved record's id. A
                // tap on an unsaved one shows progress, emits SAVE_QUICK_PARK with the whole
                // session and sets saved to true at once, before any reply, so a second tap goes
                // down the delete path.
                binding.header.contentLayout.setOnClickListener {
                    if (saved) {
                        val savedSessionId = findSavedSessionId(session.id.toString())
                        showDeleteConfirmation(
                            savedSessionId,
                            binding.header.contentLayout,
                            binding.header.progressBar,
                            clickSubject
                        )
                        saved = binding.header.root.visibility == View.VISIBLE
                    } else {
                        binding.header.contentLayout.visibility = View.INVISIBLE
                        binding.header.progressBar.visibility = View.VISIBLE
                        clickSubject.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.SAVE_QUICK_PARK,
                                session
                            )
                        )
                        saved = true
                    }
                }
            } else {
                // Other sessions hide the header with GONE, so it takes no space.
                binding.header.root.visibility = View.GONE
            }
        }

        /** Seconds between two times in the given timezone (signed).  */
        private fun secondsBetween(time: OffsetDateTime, timeZone: String?, reference: OffsetDateTime): Long {
            // Both times are moved to local date-times in the zone before subtracting, so the
            // result counts wall-clock seconds from reference to time and is positive while time
            // is later. Across a daylight-saving change this differs from elapsed seconds.
            // Example: from 01:30 to 03:30 local, on a day that jumps from 02:00 to 03:00, the
            // result is 7200 although only 3600 seconds pass. ZoneId.of throws for an unknown zone
            // id.
            val zone = ZoneId.of(timeZone)
            val today = time.atZoneSameInstant(zone).toLocalDateTime()
            val tomorrow = reference.atZoneSameInstant(zone).toLocalDateTime()
            return ChronoUnit.SECONDS.between(tomorrow, today)
        }

        /**
         * Repaints the left panel and title only when the cached currentColor differs from
         * colorPrimary, then writes the remaining-time text. That text is based on
         * TimeProvider.instance.now() rather than on the tick's time, while remainingSeconds
         * follows the subject.
         */
        private fun updateTimeDisplay(endTime: OffsetDateTime) {
            val newColor = ContextCompat.getColor(
                binding.root.context, R.color.colorPrimary
            )
            if (currentColor != newColor) {
                binding.leftLayout.setBackgroundColor(newColor)
                binding.title.setBackgroundColor(newColor)
                binding.title.visibility = View.VISIBLE
                currentColor = newColor
            }
            binding.footer.statusText.text = formatRemainingTime(endTime)
            binding.footer.statusText.invalidate()
            binding.card.invalidate()
            binding.title.invalidate()
        }

        /**
         * Formats the span from TimeProvider's current time to endTime with the timeLeft extension
         * in this item's context. Unlike the other helpers in this holder, it is public.
         */
        fun formatRemainingTime(endTime: OffsetDateTime): String {
            return TimeProvider.instance.now().timeLeft(
                itemView.context,
                endTime
            )
        }
    }

    /**
     * Shows the empty-list message inside a scroll view nested in the list. It is not an inner
     * class, so it sees nothing of the adapter and works only from the message passed in.
     */
    internal class NoActiveSessionsViewHolder(noActiveSessionsBinding: DetailBinding) :
        RecyclerView.ViewHolder(
            noActiveSessionsBinding.root
        ) {
        private val binding: DetailBinding = noActiveSessionsBinding
        fun bindMessage(message: String?) {
            binding.titleText.text = message
            // scrollView and divider are nullable in the binding, so a layout without them just
            // shows the message. On each touch the scroll view asks its parent to stop
            // intercepting touch events, so the RecyclerView does not take the gesture. Returning
            // false lets the scroll view still handle the touch itself.
            binding.scrollView?.setOnTouchListener { view, _ ->
                view.parent
                    .requestDisallowInterceptTouchEvent(true)

                false
            }
            // divider is shown only while the content is scrolled away from the top (scrollY != 0).
            binding.scrollView?.setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                    if (scrollY == 0) binding.divider?.visibility = View.INVISIBLE else
                        binding.divider?.visibility = View.VISIBLE
                })
        }
    }

    /**
     * Shows a session that getItemViewType marked as expired. Size, text and tap handlers are set
     * once per bind, and the status line is rebuilt on each timeSubject tick.
     */
    inner class ExpiredSessionViewHolder(expiredSessionBinding: ExpiredSessionBinding) :
        RecyclerView.ViewHolder(
            expiredSessionBinding.root
        ) {
        private val binding: ExpiredSessionBinding = expiredSessionBinding
        private var endTimeDisposable: Disposable? = null
        private var quickParkDisposable: Disposable? = null
        private val sessionLabel: String? = viewModel?.getLocationType(expiredSessionBinding.root.context)

        /**
         * Follows the same order as the active card: static details only when clickSubject exists,
         * then a fresh tick subscription that replaces the old one. The tick's time value is not
         * used; each tick rebuilds the status text from TimeProvider's current time.
         */
        fun bind(session: Session?) {
            if (session != null) {
                clickSubject?.let { bindSession(session, it) }

                endTimeDisposable?.dispose()
                endTimeDisposable = timeSubject?.subscribe { time: OffsetDateTime? ->
                    updateEndTimeText(session.endTime!!, session.entryexittype)
                }
            }
        }

        /**
         * Picks the charging wording for sessions of type ocpi_ev and the parking wording for
         * every other type, including null. The wording is filled with the short gap between
         * TimeProvider's current time and endTime.
         */
        private fun formatExpiryText(endTime: OffsetDateTime, entryExitType: String?): String {
            val tilResId = if (entryExitType == "ocpi_ev")
                R.string.session_left_charging_until
            else
                R.string.parked_until
            return itemView.context.resources.getString(
                tilResId,
                TimeProvider.instance.now().timeLeftShort(
                    itemView.context, endTime
                )
            )
        }


        private fun updateEndTimeText(endTime: OffsetDateTime, entryExitType: String?) {
            binding.footer.statusText.text = formatExpiryText(endTime, entryExitType)
            binding.footer.statusText.invalidate()
        }

        /**
         * Mirrors the active card's bindSessionDetails, without the EV button, the title or the
         * countdown guard. The card tap differs by session type.
         */
        private fun bindSession(
            session: Session,
            clickSubject: ActionSubject<ActiveSessionFragment.Event>
        ) {
            // Sizing applies only when entryexittype is non-empty; a null or empty type keeps the
            // existing width. Full-width app sessions stretch with an end margin, and other app
            // sessions get the small fixed width.
            if (session.entryexittype != null && session.entryexittype!!.isNotEmpty()) {
                if (isFullWidth && session.entryexittype == "app") {
                    val params =
                        binding.card.layoutParams as ViewGroup.MarginLayoutParams
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.marginEnd =
                        activityContext.resources.getDimension(
                            R.dimen.extra_large_padding
                        ).toInt()
                    binding.card.layoutParams = params
                } else if (session.entryexittype == "app") {
                    binding.card.layoutParams.width =
                        activityContext.resources.getDimension(R.dimen.active_session_small_card_width)
                            .toInt()
                }
            }

            // As on the active card, both strings come from identical formatTimeOrDate calls, so
            // the span end fits within endTimeText.
            val formattedEndTime =
                formatTimeOrDate(session.endTime!!, binding.root.context, ZoneId.of(session.zone.timeZone))

            val endTimeText = formatTimeOrDate(session.endTime!!, binding.root.context, ZoneId.of(session.zone.timeZone))
            val expiresSpannableString = SpannableString(endTimeText)
            val stringText = expiresSpannableString.toString()
            val index = stringText.indexOf("on")
            // Shrink the text from "on" onwards to half size
            if (index != -1) {
                expiresSpannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    index,
                    formattedEndTime.length,
                    0
                )
            }
            binding.footer.endTimeText.text =
                expiresSpannableString

            val colorText = ContextCompat.getColor(
                itemView.context, R.color.spaceInfoColor
            )

            binding.footer.endTimeText.setTextColor(colorText)
            binding.locationText.text =
                itemView.context.resources.getString(
                    R.string.session_detail_location,
                    sessionLabel,
                    session.zone.number
                )
            binding.footer.statusText.setTextColor(
                ContextCompat.getColor(
                    binding.root.context,
                    R.color.spaceInfoColor
                )
            )

            // Makes the same choice as the active card: space number first, then vehicle nickname,
            // then plate. A missing or empty value leaves vehicleText as it was.
            var vehicleNumber: String? =
                if (session.space?.number != null) {
                    itemView.context.resources.getString(
                        R.string.string_with_comma,
                        session.space?.number
                    )
                } else {
                    session.vehicle?.nickname ?: session.vehicle?.licensePlateNumber
                }

            if (vehicleNumber != null && vehicleNumber.isNotEmpty()) {
                binding.vehicleText.text = vehicleNumber
            }

            // For single zones, locationText takes vehicleText's current text and vehicleText is
            // hidden, so this must run after both assignments above.
            if (session.zone.type == "single") {
                binding.locationText.text = binding.vehicleText.text
                binding.vehicleText.visibility = View.GONE
            } else {
                binding.vehicleText.visibility = View.VISIBLE
            }

            // App sessions open the detail by id. Any other type, including null, since equals on
            // a null String? gives false, opens the detail by the pair of id and
            // platformSessionId. A null platformSessionId makes the tap do nothing.
            binding.card.setOnClickListener { v: View? ->
                if (session.entryexittype.equals("app")) {
                    clickSubject.onNext(
                        ActiveSessionFragment.Event(
                            ActiveSessionFragment.Event.EventType.SESSION_DETAIL_REQ,
                            session.id
                        )
                    )
                } else {
                    if (session.platformSessionId != null) clickSubject.onNext(
                        ActiveSessionFragment.Event(
                            ActiveSessionFragment.Event.EventType.OPEN_SESSION_DETAIL_REQ,
                            Pair(session.id, session.platformSessionId)
                        )
                    )
                }
            }

            // The quick-park header works as on the active card: it shows progress until
            // quickParkSavedSubject emits false, then the saved look from view model state. This
            // subscriber also checks that the type is app before redrawing.
            if (isFullWidth && session.entryexittype == "app") {
                binding.header.root.visibility = View.VISIBLE
                binding.header.contentLayout.visibility = View.INVISIBLE
                binding.header.progressBar.visibility = View.VISIBLE
                var saved = isSessionSaved(session.id)
                quickParkDisposable?.dispose()
                quickParkDisposable = quickParkSavedSubject?.subscribe { updating ->
                    if (!updating && session.entryexittype == "app") {
                        binding.header.contentLayout.visibility = View.VISIBLE
                        binding.header.progressBar.visibility = View.INVISIBLE
                        saved = isSessionSaved(session.id)
                        binding.header.iconImage.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                            if (saved)
                                R.drawable.ic_heart_filled
                            else
                                R.drawable.ic_heart
                        )
                        )
                        binding.header.messageText.setText(
                            if (saved)
                                R.string.quick_park_saved
                            else
                                R.string.remember_parking
                        )
                        binding.header.messageText.setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                if (saved)
                                    R.color.colorPrimary
                                else
                                    R.color.quickParkPink
                            )
                        )
                    }
                }

                // Tap handling matches the active card: the delete dialog when saved, otherwise an
                // immediate SAVE_QUICK_PARK, with saved set to true before any reply.
                binding.header.contentLayout.setOnClickListener {
                    if (saved) {
                        val savedSessionId = findSavedSessionId(session.id.toString())
                        showDeleteConfirmation(
                            savedSessionId,
                            binding.header.contentLayout,
                            binding.header.progressBar,
                            clickSubject
                        )
                        saved = binding.header.root.visibility == View.VISIBLE
                    } else {
                        binding.header.contentLayout.visibility = View.INVISIBLE
                        binding.header.progressBar.visibility = View.VISIBLE
                        clickSubject.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.SAVE_QUICK_PARK,
                                session
                            )
                        )
                        saved = true
                    }
                }
            } else {
                binding.header.root.visibility = View.GONE
            }

        }
    }

    /**
     * The loading row is only its inflated layout; bind has nothing to fill.
     */
    internal class LoadingViewHolder(
        loadingBinding: LoadingBinding
    ) : RecyclerView.ViewHolder(loadingBinding.root) {

        fun bind() {
        }
    }

    /**
     * Information tile with two buttons whose events carry no payload: close asks to remove the
     * tile, and history asks to open the parking history. Neither does anything when clickSubject
     * is null.
     */
    inner class InformationViewHolder(informationBinding: InformationBinding) :
        RecyclerView.ViewHolder(informationBinding.root) {
        private val binding: InformationBinding = informationBinding

        fun bindClicks() {
            binding.closeButton.setOnClickListener { v: View? ->
                clickSubject?.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.REMOVE_INFORMATION_TILE,
                        null
                    )
                )
            }

            binding.historyButton.setOnClickListener { v: View? ->
                clickSubject?.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.VIEW_PARKING_HISTORY,
                        null
                    )
                )
            }
        }
    }

    /**
     * Turns a live Session into a quick-park suggestion. It shows the duration, the vehicle or
     * space and the zone, and builds an unsaved QPSavedSessionResponse, which a tap on the row
     * sends as a QUICK_PARK request.
     */
    inner class QuickParkViewHolder(quickParkBinding: QuickParkBinding) :
        RecyclerView.ViewHolder(
            quickParkBinding.root
        ) {
        private val binding: QuickParkBinding = quickParkBinding

        fun bindSession(session: Session?) {

            // initialPurchasedEndTime is used only when the quickParkUsePurchasedEndTime flag is
            // true and that time is after the start. Otherwise, including when the config or flags
            // are missing, the session's endTime is used.
            val featureFlags = viewModel?.configRepository?.getCurrentConfig()?.featureFlags
            val endTime = session?.initialPurchasedEndTime?.takeIf {
                featureFlags?.quickParkUsePurchasedEndTime == true &&
                        it.isAfter(session.startTime)
            } ?: session?.endTime

            val defaultName = itemView.context.resources.getString(
                R.string.space
            ) ?: "Space"

            // Duration is whole minutes from the start to the chosen end, cut down by integer
            // division. Example: start 10:00:00 and end 11:29:59 give 5399 seconds, so 89 minutes.
            // A missing end gives 0 through the elvis, and a missing session or start gives 0L.
            val duration = if (session != null && session.startTime != null) {
                val startSeconds = session.startTime!!.toEpochSecond()
                val endSeconds = endTime?.toEpochSecond()?.minus(startSeconds)
                val durationMinutes = endSeconds?.div(60) ?: 0
                durationMinutes
            } else {
                0L
            }

            // id and coupon_id are null because this record has not been saved yet. sessionId is
            // the decimal text of the session id, the same form isSessionSaved matches on.
            val quickParkResponse = if (session != null) {
                QPSavedSessionResponse(
                    coupon_id = null,
                    duration = duration,
                    sessionId = session.id.toString(),
                    space = session.space,
                    zone = session.zone,
                    vehicle = session.vehicle,
                    id = null
                )
            } else null

            // Duration text is the short gap from the start to the chosen end; with no end, start
            // or session it is cleared to null.
            binding.durationText.text =
                if (endTime != null && session != null && session.startTime != null) {
                    session.startTime!!.timeLeftShort(
                        itemView.context,
                        endTime
                    )
                } else null
            // A vehicle is shown by its formatted plate; without one, the row shows the space
            // label followed by the space number.
            binding.vehicleText.text =
                session?.vehicle?.let { VehicleFormatter.formatPlate(it) } ?: "$defaultName ${session?.space?.number}"

            binding.zoneText.text = session?.zone?.number

            // Every bind resets the header to show its content. Nothing in this holder listens for
            // the save to finish, so after a tap the progress bar stays until the row is bound
            // again.
            binding.header.contentLayout.visibility = View.VISIBLE
            binding.header.progressBar.visibility = View.INVISIBLE

            // Saving sends the whole Session, not the response built above.
            binding.header.contentLayout.setOnClickListener {
                binding.header.contentLayout.visibility = View.INVISIBLE
                binding.header.progressBar.visibility = View.VISIBLE
                clickSubject?.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.SAVE_QUICK_PARK,
                        session
                    )
                )
            }

            // The row tap sends the built response, which is null when the session was null.
            binding.root.setOnClickListener {
                clickSubject?.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.QUICK_PARK,
                        quickParkResponse
                    )
                )
            }
        }
    }

    /**
     * Shows one saved quick-park record from quickParkSessions. The header always shows the saved
     * look. Tapping it starts deletion by the record's own id, and tapping the row sends the
     * record itself as a QUICK_PARK request.
     */
    inner class SaveQuickParkViewHolder(saveQuickParkBinding: QuickParkBinding) :
        RecyclerView.ViewHolder(
            saveQuickParkBinding.root
        ) {
        private val binding: QuickParkBinding = saveQuickParkBinding
        private var saveStatusDisposable: Disposable? = null

        fun bindSession(response: QPSavedSessionResponse?) {
            val defaultName =
                itemView.context.resources.getString(
                    R.string.space
                ) ?: "Space"
            val licensePlateId = response?.vehicle?.id
            // The plate line is built only when the vehicle has an id other than 0; it joins the
            // jurisdiction country code and the formatted plate through license_plate_text. A null
            // vehicle or id, or an id of 0, falls back to the space label and number.
            val licensePlate =
                licensePlateId?.let {
                    if (response?.vehicle?.id != 0L)
                        itemView.context.resources.getString(
                            R.string.license_plate_text,
                            response?.vehicle?.jurisdiction?.countryCode,
                            response?.vehicle?.let { vehicle ->
                                VehicleFormatter.formatPlate(
                                    vehicle
                                )
                            }
                        )
                    else
                        null
                }
            // The stored duration is turned into a Long and passed to formatDaysHoursMinutes; a
            // missing duration leaves the text null.
            binding.durationText.text = response?.duration?.toLong()?.let {
                formatDaysHoursMinutes(it, itemView.context)
            }
            binding.vehicleText.text = licensePlate ?: "$defaultName ${response?.space?.number}"
            binding.zoneText.text = response?.zone?.number
            binding.header.iconImage.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_heart_filled))
            binding.header.messageText.setText(R.string.quick_park_saved)
            binding.header.messageText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorPrimary
                )
            )

            // After a delete confirmation hides the content, this subscriber shows it again once
            // quickParkSavedSubject emits false.
            saveStatusDisposable?.dispose()
            saveStatusDisposable = quickParkSavedSubject?.subscribe { updating ->
                if (!updating) {
                    binding.header.contentLayout.visibility = View.VISIBLE
                    binding.header.progressBar.visibility = View.INVISIBLE
                }
            }

            // Deletion uses response.id directly, the saved record's own id, so no lookup through
            // findSavedSessionId is needed. Without a clickSubject the header tap does nothing.
            binding.header.contentLayout.setOnClickListener {
                clickSubject?.let { subject ->
                    showDeleteConfirmation(
                        response?.id,
                        binding.header.contentLayout,
                        binding.header.progressBar,
                        subject
                    )
                }
            }

            // The row tap sends the saved record as a QUICK_PARK request.
            binding.root.setOnClickListener {
                clickSubject?.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.QUICK_PARK,
                        response
                    )
                )
            }
        }
    }

    /**
     * Shows the adapter's warning text with either a close button or an action button, and reports
     * which warning was dismissed. Each event carries the warning text as its payload.
     */
    inner class LongOpenSessionWarningViewHolder(viewWarningLongOpenSessionBinding: FrameCardButtonBinding) :
        RecyclerView.ViewHolder(
            viewWarningLongOpenSessionBinding.root
        ) {
        private val binding: FrameCardButtonBinding =
            viewWarningLongOpenSessionBinding

        fun bindWarning(
            warningText: String?,
            warningType: ActiveSessionFragment.SessionModel.WarningType?
        ) {
            binding.titleText.text = warningText
            // Card warnings use actionButton and hide closeButton; every other type, including
            // null, uses closeButton.
            // Both listeners send the same events, so only the visible one matters.
            if (warningType == ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRED || warningType == ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRES_SOON) {
                binding.actionButton.visibility = View.VISIBLE
                binding.closeButton.visibility = View.GONE
            } else {
                binding.actionButton.visibility = View.GONE
                binding.closeButton.visibility = View.VISIBLE
            }
            // CARD_EXPIRED gets its own tint
            if (warningType == ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRED)
                // Every type other than CARD_EXPIRED, including LONG_SESSION, REQUIRES_PARKING and
                // null, gets the cardExpiringColor tint.
                binding.iconImage.imageTintList = ColorStateList.valueOf(
                    binding.root.context.resources.getColorCompat(
                        R.color.subduedRedColor
                    )
                )
            else
                binding.iconImage.imageTintList = ColorStateList.valueOf(
                    binding.root.context.resources.getColorCompat(
                        R.color.cardExpiringColor
                    )
                )
            // Each listed warning type maps to its own dismiss event; a null type, or any type not
            // listed, sends nothing.
            binding.closeButton.setOnClickListener {
                when (warningType) {
                    ActiveSessionFragment.SessionModel.WarningType.LONG_SESSION -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_LONG_OPEN_SESSION_WARNING,
                                warningText
                            )
                        )
                    }

                    ActiveSessionFragment.SessionModel.WarningType.REQUIRES_PARKING -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_REQUIRES_PARKING_WARNING,
                                warningText
                            )
                        )

                    }

                    ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRES_SOON -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_CARD_EXPIRES_SOON,
                                warningText
                            )
                        )
                    }

                    ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRED -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_CARD_EXPIRED,
                                warningText
                            )
                        )
                    }

                    else -> {}
                }

            }
            binding.actionButton.setOnClickListener {
                when (warningType) {
                    ActiveSessionFragment.SessionModel.WarningType.LONG_SESSION -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_LONG_OPEN_SESSION_WARNING,
                                warningText
                            )
                        )
                    }

                    ActiveSessionFragment.SessionModel.WarningType.REQUIRES_PARKING -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_REQUIRES_PARKING_WARNING,
                                warningText
                            )
                        )

                    }

                    ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRES_SOON -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_CARD_EXPIRES_SOON,
                                warningText
                            )
                        )
                    }

                    ActiveSessionFragment.SessionModel.WarningType.CARD_EXPIRED -> {
                        clickSubject?.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.DISMISS_CARD_EXPIRED,
                                warningText
                            )
                        )
                    }

                    else -> {}
                }

            }
        }
    }

    /**
     * Shows a gated parking session: location, payment method, a QR code button, and a time split
     * into three text fields that is rebuilt from the session's start time on every tick.
     */
    inner class ObriNixSessionViewHolder(obriNixSessionBinding: GatedParkingSessionBinding) :
        RecyclerView.ViewHolder(
            obriNixSessionBinding.root
        ) {
        private val binding: GatedParkingSessionBinding =
            obriNixSessionBinding
        private var startTimeDisposable: Disposable? = null
        private val sessionLabel: String? = viewModel?.getLocationType(obriNixSessionBinding.root.context)

        /**
         * A tick only triggers a refresh. updateTimes works from the session's start time and
         * TimeProvider's current time, not from the emitted value.
         */
        fun bind(session: Session?) {
            if (session != null) {
                clickSubject?.let { bindSession(session, it) }
                startTimeDisposable?.dispose()
                startTimeDisposable = timeSubject?.subscribe { time: OffsetDateTime? ->
                    updateTimes(session.startTime)
                }
            }
        }

        /**
         * Hands DisposableExtensions.formatTimeParts the current time first and the given time
         * second. The three strings it returns are shown as they are.
         */
        private fun formatTimes(time: OffsetDateTime): Triple<String, String, String> {
            return DisposableExtensions.formatTimeParts(
                TimeProvider.instance.now(),
                itemView.context,
                time
            )
        }

        private fun bindSession(
            session: Session,
            clickSubject: ActionSubject<ActiveSessionFragment.Event>
        ) {
            binding.locationText.text =
                itemView.context.resources.getString(
                    R.string.session_detail_location,
                    sessionLabel,
                    session.zone.number
                )

            // EV Charging button
            val evChargingButton = binding.evChargingButton
            // Unlike the active card, this EV button depends only on the ObriNix flag, not on the
            // zone's charging ports. The tap flow is the same: loading shown, availability asked,
            // ADD_EV_CHARGING sent only on a yes, loading hidden.
            evChargingButton.visibility =
                if (isObriNixEnabled) View.VISIBLE else View.GONE
            evChargingButton.setOnClickListener {
                // Show loading indicator
                binding.loadingIndicator.visibility = View.VISIBLE
                viewModel?.checkEvChargingAvailable(session.zone.id) { hasChargingPoints ->
                    if (hasChargingPoints) {
                        clickSubject.onNext(
                            ActiveSessionFragment.Event(
                                ActiveSessionFragment.Event.EventType.ADD_EV_CHARGING,
                                session
                            )
                        )
                    }
                    // Hide loading indicator
                    binding.loadingIndicator.visibility = View.GONE
                }
            }

            binding.prefixText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.spaceInfoColor
                )
            )
            binding.prefixText.text =
                itemView.resources.getString(R.string.gated_session_parking)

            // Wallet mode replaces the card details with a fixed label and a wallet icon tinted
            // like the text. Otherwise the masked card tail and brand icon are shown, and a null
            // card leaves both views unchanged.
            if (isWalletMode) {
                binding.paymentText.text = "Wallet"
                binding.paymentText.isAllCaps = false
                binding.paymentIcon.setImageResource(R.drawable.ic_wallet)
                binding.paymentIcon.imageTintList =
                    android.content.res.ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.spaceInfoColor
                        )
                    )
            } else {
                session.card?.let { card ->
                    binding.paymentText.text = getMaskedTail(card)
                    binding.paymentIcon.setImageDrawable(getBrandIcon(card, activityContext))
                }
            }

            // Open the QR code view
            binding.qrCodeButton.setOnClickListener { v: View? ->
                clickSubject.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.VIEW_QR_CODE,
                        session.id
                    )
                )
            }

            // The card opens the detail only when platformSessionId exists, sending it paired with
            // the session id.
            binding.card.setOnClickListener { v: View? ->
                session.platformSessionId?.let { platformSessionId ->
                    clickSubject.onNext(
                        ActiveSessionFragment.Event(
                            ActiveSessionFragment.Event.EventType.OPEN_SESSION_DETAIL_REQ,
                            Pair(session.id, platformSessionId)
                        )
                    )
                }
            }
        }

        /**
         * Writes the three parts to the hours, minutes and seconds fields and dims leading zero
         * fields to half opacity. Hours dim when dayHms parses to 0; minutes dim only when both
         * dayHms and onPart parse to 0. Example: "00" and "05" dim hours only, while "00" and "00"
         * dim both. Text that is not a whole number never dims, and the seconds field is never
         * dimmed.
         */
        private fun updateTimes(time: OffsetDateTime) {
            val (dayHms, onPart, stdZone) = formatTimes(time)
            binding.hoursText.text = dayHms
            binding.hoursText.alpha = if (dayHms.toIntOrNull() == 0) 0.5f else 1.0f
            binding.minutesText.text = onPart
            binding.minutesText.alpha = if (dayHms.toIntOrNull() == 0 && onPart.toIntOrNull() == 0) 0.5f else 1.0f
            binding.secondsText.text = stdZone
            binding.card.invalidate()
        }
    }

    /**
     * Shows an EV charging session with the same three-part time, location and payment display as
     * the gated card. It adds either an add-parking or an open-detail button, chosen by the gated
     * zone list.
     */
    inner class EvChargingSessionViewHolder(evChargingSessionBinding: EvChargingSessionBinding) :
        RecyclerView.ViewHolder(
            evChargingSessionBinding.root
        ) {
        private val binding: EvChargingSessionBinding =
            evChargingSessionBinding
        private var startTimeDisposable: Disposable? = null
        private val sessionLabel: String? = viewModel?.getLocationType(evChargingSessionBinding.root.context)

        /**
         * Same bind order as the gated card: static details when clickSubject exists, then a tick
         * subscription that replaces the previous one and refreshes from the start time.
         */
        fun bind(session: Session?) {
            if (session != null) {
                clickSubject?.let { bindSession(session, it) }
                startTimeDisposable?.dispose()
                startTimeDisposable = timeSubject?.subscribe { time: OffsetDateTime? ->
                    updateTimes(session.startTime)
                }
            }
        }

        private fun formatTimes(time: OffsetDateTime): Triple<String, String, String> {
            return DisposableExtensions.formatTimeParts(
                TimeProvider.instance.now(),
                itemView.context,
                time
            )
        }

        /**
         * Unlike the gated card, a charging card has no EV or QR button, and its prefix uses the
         * session-expires label instead of the parking one.
         */
        private fun bindSession(
            session: Session,
            clickSubject: ActionSubject<ActiveSessionFragment.Event>
        ) {
            // Set prefix
            binding.prefixText.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.spaceInfoColor
                )
            )
            binding.prefixText.text = itemView.resources.getString(R.string.session_expires_label)

            // Set location
            val locationText = itemView.context.resources.getString(
                R.string.session_detail_location,
                sessionLabel,
                session.zone.number
            )
            
            binding.locationText.text = locationText

            if (isWalletMode) {
                binding.paymentText.text = "Wallet"
                binding.paymentText.isAllCaps = false
                binding.paymentIcon.setImageResource(R.drawable.ic_wallet)
                binding.paymentIcon.imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.spaceInfoColor
                        )
                    )
            } else {
                session.card?.let { card ->
                    binding.paymentText.text = getMaskedTail(card)
                    binding.paymentIcon.setImageDrawable(getBrandIcon(card, activityContext))
                }
            }

            // Parse gated parking zone numbers (comma-separated string)
            val zoneNumbersString: String = gatedZoneNumbers ?: ""
            // The zone list is split on commas without trimming, and the zone number must equal
            // one entry exactly. Example: "12,34" matches zone 34, while "12, 34" does not,
            // because that entry is " 34".
            val gatedZoneNumbersList: List<String> = zoneNumbersString.split(",")
            val showEntryButton = gatedZoneNumbersList.contains(session.zone.number)

            // A listed zone swaps the add-parking button for the open-detail button.
            binding.addParkingButton.visibility = if (showEntryButton) View.GONE else View.VISIBLE
            binding.openDetailButton.visibility = if (showEntryButton) View.VISIBLE else View.GONE

            // Add parking sends the whole session as ADD_PARKING.
            binding.addParkingButton.setOnClickListener {
                session.platformSessionId
                clickSubject.onNext(
                    ActiveSessionFragment.Event(
                        ActiveSessionFragment.Event.EventType.ADD_PARKING,
                        session
                    )
                )
            }

            // Both openDetailButton and card send the same detail pair and do nothing when platformSessionId is
            // null.
            binding.openDetailButton.setOnClickListener {
                session.platformSessionId?.let { platformSessionId ->
                    clickSubject.onNext(
                        ActiveSessionFragment.Event(
                            ActiveSessionFragment.Event.EventType.OPEN_SESSION_DETAIL_REQ,
                            Pair(session.id, platformSessionId)
                        )
                    )
                }
            }

            binding.card.setOnClickListener {
                session.platformSessionId?.let { platformSessionId ->
                    clickSubject.onNext(
                        ActiveSessionFragment.Event(
                            ActiveSessionFragment.Event.EventType.OPEN_SESSION_DETAIL_REQ,
                            Pair(session.id, platformSessionId)
                        )
                    )
                }
            }

        }

        /**
         * Uses the same dimming rules as the gated card: hours at half opacity when dayHms parses
         * to 0, and minutes when both parts parse to 0.
         */
        private fun updateTimes(time: OffsetDateTime) {
            val (dayHms, onPart, stdZone) = formatTimes(time)
            binding.hoursText.text = dayHms
            binding.hoursText.alpha = if (dayHms.toIntOrNull() == 0) 0.5f else 1.0f
            binding.minutesText.text = onPart
            binding.minutesText.alpha = if (dayHms.toIntOrNull() == 0 && onPart.toIntOrNull() == 0) 0.5f else 1.0f
            binding.secondsText.text = stdZone
            binding.card.invalidate()
        }
    }

    /**
     * Plain info card that shows the message passed in next to the info icon, with no taps wired.
     */
    inner class ViewInfoCardViewHolder(viewInfoCardBinding: ViewInfoCardBinding) :
        RecyclerView.ViewHolder(
            viewInfoCardBinding.root
        ) {
        private val binding: ViewInfoCardBinding = viewInfoCardBinding

        fun bindMessage(message: String?) {
            binding.messageText.text = message
            binding.iconImage.setImageResource(R.drawable.ic_info)
        }
    }

}
