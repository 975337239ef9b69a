package io.parking.core.ui.widgets.active_session

import android.content.Context
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldavik.mobile.R
import io.parking.core.utils.TimeProvider
import io.parking.core.data.session.Session
import io.parking.core.ui.timeLeft
import app.format.formatTimeOrDate
import subject.ActionSubject
import io.reactivex.Observable
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import io.reactivex.disposables.Disposable
import activesession.ActiveSessionFragment.Event
import kotlin.reflect.KClass

class ActiveSession : RelativeLayout {

  /**
   * Views are only inflated from XML, so only the two-argument constructor is provided.
   */
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  /**
   * When set these are the Session details bound to the view.
   */
  private var session: Session? = null
  /**
   * Signed seconds until the session ends: positive while time remains, zero or negative once it
   * has ended. It stays 0 until the first clock tick arrives.
   */
  private var remainingSeconds: Long = 0

  /**
   * When set these are the Events to bind to the view.
   *
   * Events such as clicking on the session card get published here.
   */
  private var clickSubject: ActionSubject<Event>? = null

  /**
   * When set these are the clock ticks that update the view.
   */
  private var clockTicks: Observable<OffsetDateTime>? = null
  private var clockSubscription: Disposable? = null

  /** The string to display for the Parking Zone label */
  private var locationPhrase: String? = null

  private val secondsPerMinute = 60
  /**
   * The last background applied by updateStatus, so it repaints only when the state flips. It
   * starts as black, so the first tick always paints.
   */
  private var backgroundColor = android.R.color.black

  init {
    inflate(getContext(), R.layout.view_active_session, this)
  }

  /**
   * @param session to display.
   * @param clicks Emit whenever the user clicks something like the More link.
   */
  private fun bindSession(
      session: Session,
      clicks: ActionSubject<Event>
  ) {
    val endTime = session.endTime
    val endTimeString = formatTimeOrDate(endTime!!, getContext(), ZoneId.of(session.zone.timeZone))
    val ss = SpannableString(formatTimeOrDate(endTime, getContext(),  ZoneId.of(session.zone.timeZone)))
    // The text from "on" to the end is shown at half size. If the formatted text has no "on", no
    // span is applied.
    val onStringPos = ss.toString().indexOf("on")
    if (onStringPos != -1) {
      ss.setSpan(RelativeSizeSpan(0.5f), onStringPos, endTimeString.length, 0)
    }

    it(R.id.end_time, TextView::class).run {
      text = ss
      setTextColor(ContextCompat.getColor(this@ActiveSession.context, R.color.white))
    }

    it(R.id.zone_label, TextView::class).text =
        resources.getString(R.string.card_zone_label, locationPhrase, session.zone.number)

    it(R.id.time_left, TextView::class)
    .setTextColor(ContextCompat.getColor(context, R.color.white))
    val spaceVehicleString =
        if (session.space?.number != null) resources.getString(
            R.string.space_format, session.space?.number) else (session.vehicle?.nickname
            ?: session.vehicle?.licensePlateNumber)
    // When there is neither a space number nor a vehicle name, the label keeps its layout text.
    if (spaceVehicleString != null && spaceVehicleString.isNotEmpty()) {
      it(R.id.space_vehicle_label, TextView::class).text =
          resources.getString(R.string.active_session_space_vehicle, spaceVehicleString)
    }

    // In a "single" zone the space/vehicle text moves into the zone label and its own row is
    // hidden.
    if (session.zone.type == "single") {
      it(R.id.zone_label, TextView::class).text =
          it(R.id.space_vehicle_label, TextView::class).text
      it(R.id.space_vehicle_label, TextView::class).visibility = View.GONE
    }

    it(R.id.more, CardView::class).setOnClickListener {
      clicks.onNext(
          Event(Event.EventType.SESSION_DETAIL_REQ, session.id)
      )
    }

    it(R.id.extendTimeCTA, TextView::class).background?.alpha = 216
    it(R.id.extendTimeCTA, TextView::class).setOnClickListener {
      // ADD_TIME is only emitted while time remains.
      if (remainingSeconds > 0) {
        clicks.onNext(
            Event(
                Event.EventType.ADD_TIME, session.id)
        )
      }
    }

    // bindSession runs before the first tick while remainingSeconds is still 0, so the button
    // starts visible whenever extensions are enabled.
    it(R.id.extendTimeCTA, TextView::class).visibility =
        if (remainingSeconds < 0 || !session.zone.settings.extensionsEnabled)
          View.GONE else View.VISIBLE
  }

  private fun updateStatus(time: OffsetDateTime) {
    if (remainingSeconds > 0) {
      if (backgroundColor != R.color.accent) {
        it(R.id.holder, View::class).run {
          setBackgroundColor(ContextCompat.getColor(this@ActiveSession.context, R.color.accent))
        }
        it(R.id.extendTimeCTA, TextView::class).setBackgroundColor(ContextCompat.getColor(context, R.color.accent))
        it(R.id.extendTimeCTA, TextView::class).background?.alpha = 216
        backgroundColor = R.color.accent
      }
    } else {
      if (backgroundColor != R.color.onPrimaryVariant) {
        it(R.id.holder, View::class).run {
          setBackgroundColor(ContextCompat.getColor(this@ActiveSession.context, R.color.onPrimaryVariant))
          it(R.id.holder, View::class).layoutParams = ConstraintLayout.LayoutParams(
              ConstraintLayout.LayoutParams.MATCH_PARENT,
              ConstraintLayout.LayoutParams.MATCH_PARENT)
        }
        it(R.id.extendTimeCTA, TextView::class).visibility = View.GONE
        backgroundColor = R.color.onPrimaryVariant
      }
    }

    // When time remains, the text is computed from TimeProvider.now() rather than the tick time.
    it(R.id.time_left, TextView::class).text = formatRemaining(remainingSeconds, time)
    it(R.id.time_left, TextView::class).invalidate()
    it(R.id.more, CardView::class).invalidate()
    it(R.id.extendTimeCTA, TextView::class).invalidate()
  }

  /**
   * Positive while now is before endTime. For example, an end of 10:05:00 and a now of 10:00:00
   * gives 300.
   */
  fun secondsBetween(
      endTime: OffsetDateTime,
      timeZone: String?,
      now: OffsetDateTime
  ): Long {
    val endTimeZoned = endTime.atZoneSameInstant(ZoneId.of(timeZone))
    val nowTimeZoned = now.atZoneSameInstant(ZoneId.of(timeZone))
    return ChronoUnit.SECONDS.between(
        nowTimeZoned,
        endTimeZoned
    )
  }

  fun formatRemaining(diff: Long, endTime: OffsetDateTime): String
      = when {
      diff > 0 -> TimeProvider.now().timeLeft(getContext(), endTime)
      else -> {
        // Integer division truncates. For example, a diff of -150 seconds shows as 2 minutes, and
        // a diff of 0 shows as 0.
        val minutes = diff * -1 / secondsPerMinute
        val minuteOrMinutes = resources.getQuantityString(R.plurals.minuteStr, minutes.toInt())
        resources.getString(R.string.session_ended_mins_ago,
            minutes, minuteOrMinutes)
      }
  }

  /**
   * Associate the Clock Ticks with the displayed view
   * and updates the view with the duration until the end of
   * parking time.
   *
   * As time goes by the view is updated with a new color background
   * and text description of how long is remaining to the end of parking.
   *
   * Publish to [clickSubject] when the user clicks component like a link
   * or button.
   */
  fun bind() {
    // This does nothing unless setSession and setClickSubject were called first. Without
    // setClockTicks, the text and colours are never updated.
    session?.run run1@ {
      clickSubject?.run sub@ {
        bindSession(this@run1, this@sub)
        clockSubscription?.dispose()
        clockSubscription = clockTicks?.let { ticker ->
          ticker.subscribe { time ->
            remainingSeconds = secondsBetween(
                this@run1.endTime!!,
                this@run1.zone.timeZone,
                time
            )
            updateStatus(this@run1.endTime!!)
          }
        }
      }
    }
  }

  fun setClickSubject(clicks: ActionSubject<Event>) {
    clickSubject = clicks
  }

  fun setClockTicks(ticks: Observable<OffsetDateTime>) {
    clockTicks = ticks
  }

  fun setLocationPhrase(locationPhrase: String) {
    this.locationPhrase = locationPhrase
  }

  fun setSession(session: Session) {
    this.session = session
  }

  private var resubscribeOnAttach = false

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (resubscribeOnAttach) {
      resubscribeOnAttach = false
      bind()
    }
  }

  override fun onDetachedFromWindow() {
    resubscribeOnAttach = clockSubscription != null
    clockSubscription?.dispose()
    clockSubscription = null
    super.onDetachedFromWindow()
  }

  // Views looked up by id are kept here so each lookup happens once.
  private val viewCache = mutableMapOf<Int, View>()
  /**
   * The cast is unchecked. A view that is missing or of a different type fails at the call site.
   */
  private fun <T : View> it(id: Int, clazz: KClass<T>) = it(id) as T
  fun it(id: Int): View? {
    var view = viewCache[id]
    // Only found views are cached, so an id that is absent is looked up again on every call.
    if (view == null) {
      view = findViewById<View>(id)
      if (view != null) {
        viewCache[id] = view
      }
    }
    return view
  }
}
