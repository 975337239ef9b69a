/*
 * Extension functions and helpers shared by the UI layer. They cover view visibility, keyboard
 * focus, scene transitions, Epoxy list building, and the formatting, sorting and binding of
 * parking sessions into list rows. They also run the Visa branding animation shown after a
 * payment. The functions share no state of their own and only change the views, windows and lists
 * they are given. Order matters in two places: the keyboard is shown only once the window has
 * focus, and the Visa branding saves the status bar colour before changing it and restores it when
 * the animation ends.
 */
package io.parking.core.ui

import actions.SessionAction
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import clock.Clock
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyRecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.view.clicks
import com.veldavik.mobile.R
import com.visa.SensoryBrandingView
import formatting.capitalize
import formatting.formatMoney
import formatting.formatTime
import formatting.getLocale
import ids.ViewIds
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.reactivex.Observable
import listeners.ActionListener
import optional.OptionalBuilder
import optional.OptionalItem
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.TextStyle
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Returns null for empty text and for the literal text "null", which is what a null value becomes
 * after toString; any other text is returned unchanged.
 */
fun Editable.toStringOrNull(): String? {
    val str = toString()
    return if (str.isEmpty() || str == "null") null else str
}

fun Scene.applyTransition(
    activity: Activity?,
    transition: Int?,
    transitionListener: Transition.TransitionListener? = null
) {
    // With a null activity nothing happens, not even enter(); with a null transition resource the
    // scene is entered at once without animation.
    activity?.let {
        if (transition == null) {
            enter()
            return
        }
        val transitionSet = TransitionInflater.from(it)
            .inflateTransition(transition)
        // The listener is attached before TransitionManager.go so it also receives the
        // transition's start callback.
        transitionListener?.let { listener ->
            transitionSet.addListener(listener)
        }
        TransitionManager.go(this, transitionSet)
    }
}

fun View.applyStatusBarInset() {
    // Looks up the platform's status_bar_height dimension; if it is not found (id 0), the top
    // padding becomes 0, while the left, right and bottom padding are kept.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    val statusBarHeight = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    setPadding(paddingLeft, statusBarHeight, paddingRight, paddingBottom)
}

fun EpoxyRecyclerView.buildModelsWith(buildModelsCallback: EpoxyController.() -> Unit) {
    // A one-off controller whose buildModels simply runs the caller's lambda;
    // setControllerAndBuildModels attaches it and runs the first build.
    val controller = object : EpoxyController() {
        override fun buildModels() {
            buildModelsCallback()
        }
    }
    setControllerAndBuildModels(controller)
}

private fun View.requestKeyboardIfFocused() {
    if (isFocused) {
        // Posting defers the call until the current UI work finishes, so the input method sees a
        // focused, attached view.
        post {
            showKeyboard(this)
        }
    }
}

fun View.hideKeyboard(context: Context) {
    val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}
private fun showKeyboard(showTheKeyboardNow: View) {
    val imm = showTheKeyboardNow.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(showTheKeyboardNow, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * If requestFocus fails, isFocused stays false and no keyboard is shown.
 */
fun View.requestFocusAndShowKeyboard() {
    requestFocus()
    if (hasWindowFocus()) {
        requestKeyboardIfFocused()
    } else {
        // Wait until the window gets the focus.
        viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (hasFocus) {
                    requestKeyboardIfFocused()
                    // The listener removes itself after the first gain of focus, so the keyboard
                    // is requested only once.
                    viewTreeObserver.removeOnWindowFocusChangeListener(this)
                }
            }
        })
    }
}

fun View.clicksThrottled(window: Long = 1000): Observable<Unit> {
    // throttleFirst passes the first click and drops any others within the window; with the
    // default 1000 ms, a double tap counts as one click.
    return clicks().throttleFirst(window, TimeUnit.MILLISECONDS)
}

fun <T> MutableList<T>.prependAll(elements: List<T>) {
    // Inserts at index 0 and keeps the inserted order: prepending [3, 4] to [1, 2] gives [3, 4, 1,
    // 2].
    this.addAll(0, elements)
}

/**
 * The comparison is strict, so a session ending exactly now counts as inactive.
 */
fun Session.isActive() = endTime > Clock.now()

fun Session.formatTotal(language: String, country: String) =
    formatMoney(
        total,
        currency,
        language,
        country
    )

fun String.removeWhitespace(): String {
    // \s matches spaces, tabs and line breaks: "12 34\n" becomes "1234".
    return this.replace("\\s".toRegex(), "")
}


/**
 * The day name is taken in the app locale from getLocale but uppercased with the device default
 * locale, e.g. "MON".
 */
fun Session.dayOfWeekShort(context: Context): String =
    this.startTime.dayOfWeek.getDisplayName(
        TextStyle.SHORT,
        getLocale(context)
    ).toUpperCase(Locale.getDefault())

/**
 * Matching is exact and case-sensitive; any other type, including "Tax", falls back to fee_other.
 */
fun LineItem.feeLabel(context: Context): String = when (this.type) {
    "original" -> context.getString(R.string.fee_original)
    "surcharge" -> context.getString(R.string.fee_surcharge)
    "fee" -> context.getString(R.string.fee_parking)
    "validation" -> context.getString(R.string.fee_validation)
    "sms" -> context.getString(R.string.fee_sms)
    "convenience" -> context.getString(R.string.fee_convenience)
    "tax" -> context.getString(R.string.fee_tax)
    else -> context.getString(R.string.fee_other)
}

/**
 * Each key goes on its own line with its value's toString; an empty bundle gives the message
 * followed by "{" and "}" on separate lines.
 */
fun dumpBundle(message: String, bundle: Bundle): String {
    var dump = "$message: \n{"
    for (key in bundle.keySet()) {
        dump += "\n$key: ${bundle[key]} "
    }
    dump += "\n}"
    return dump
}

/**
 * Active sessions come first, sorted by soonest end; ended ones follow, most recently ended first.
 * Example: with now = 100 and ends 150, 120, 90, 50, the order is 120, 150, 90, 50.
 */
fun List<Session>.sortActiveFirst(): List<Session> {
    val now = OffsetDateTime.now().toEpochSecond()
    val activeSorted =
        filter { it.endTime.toEpochSecond() - now > 0 }
            .sortedWith(Comparator { e1, e2 -> (e1.endTime.toEpochSecond() - e2.endTime.toEpochSecond()).toInt() })
    val inactiveSorted =
        filter { it.endTime.toEpochSecond() - now <= 0 }
            .sortedWith(Comparator { e1, e2 -> (e2.endTime.toEpochSecond() - e1.endTime.toEpochSecond()).toInt() })
    return activeSorted.plus(inactiveSorted)

}


fun bindSessionItem(
    itemView: View,
    data: Session,
    language: String,
    country: String,
    locationPhrase: String,
    showDivider: Boolean,
    listener: ActionListener<SessionAction.Event>?,
    useSpaceLabel: Boolean
) {
    // total price
    itemView.findViewById<TextView>(ViewIds.totalPrice).text = data.formatTotal(language, country)

    // day of week
    itemView.findViewById<TextView>(ViewIds.dayOfWeek).text = data.dayOfWeekShort(itemView.context)

    // start time
    itemView.findViewById<TextView>(ViewIds.startTime).text = formatTime(data.startTime, itemView.context)

    // day of month
    itemView.findViewById<TextView>(ViewIds.dayOfMonth).text = data.startTime.dayOfMonth.toString()

    // space number label
    if (useSpaceLabel) {
        // Space and single zones show the space number, with space possibly null; every other zone
        // type shows the zone's location address.
        itemView.findViewById<TextView>(ViewIds.locationLabel).text =
            if (data.zone.type == "space" || data.zone.type == "single") itemView.context.getString(
                R.string.space_number,
                data.space?.number
            ) else data.zone.location.address
    } else {
        // Without space labels, the row shows the caller's location phrase together with the zone
        // number.
        itemView.findViewById<TextView>(ViewIds.locationLabel).text =
            itemView.context.getString(R.string.location_type_zone_number, locationPhrase, data.zone.number)
    }

    // hide bottom item row divide line
    if (!showDivider) {
        // Visibility is set in both branches so the divider always matches showDivider, even when
        // the same itemView is bound again.
        itemView.findViewById<View>(ViewIds.divider).visibility = View.GONE
    } else {
        itemView.findViewById<View>(ViewIds.divider).visibility = View.VISIBLE
    }
    // The row click is wired only when a listener is given; a tap sends ROW_TAP with this
    // session's id.
    listener?.also {
        itemView.findViewById<LinearLayout>(ViewIds.rowLayout).setOnClickListener {
            listener.onEvent(SessionAction.Event(SessionAction.Kind.ROW_TAP, data.id))
        }
    }
}


/**
 * Lets callers pass a nullable item; null is skipped and nothing is added.
 */
fun OptionalBuilder.add(optionalItem: OptionalItem?) {
    optionalItem?.let {
        add(it)
    }
}

fun SensoryBrandingView.showVisaBranding(
    activity: Activity?,
    card: Card?,
    callback: () -> Unit
) {
    // For a missing card, a non-Visa card or a null activity, the callback runs at once with no
    // animation.
    if (card == null ||
        card.type != "visa" ||
        activity == null
    ) {
        callback()
        return
    }
    val window = activity.window
    val decor = window.decorView
    // Saved here so the original status bar colour can be restored when the animation finishes.
    val color = window.statusBarColor
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // On API 23 and above, this clears the light-status-bar flag and paints the bar in the
        // branding backdrop colour.
        decor.systemUiVisibility = decor.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.statusBarColor = backdropColor
    }
    visibility = View.VISIBLE
    setSoundEnabled(true)

    // Runs after the animation: it hides the view with INVISIBLE, which keeps its layout space,
    // sets the light-status-bar flag, restores the colour and then calls the callback.
    val thisHandleSuccessfulPayment = {
        visibility = View.INVISIBLE
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.statusBarColor = color
            decor.systemUiVisibility = decor.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        callback()
    }
    animate { thisHandleSuccessfulPayment() }
}

fun EditText.addOnTextChangedListener(onTextChanged: (String, Int, Int, Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Only onTextChanged is forwarded; a null sequence arrives as the text "null".
            onTextChanged.invoke(s.toString(), start, before, count)
        }

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    })
}

// Replaces the app bar behavior so that dragging it can be switched on or off.
fun AppBarLayout.setDraggable(draggable: Boolean) {
    // The cast fails if the app bar is not a direct child of a CoordinatorLayout; any previous
    // behavior is replaced, not modified.
    val params = layoutParams as CoordinatorLayout.LayoutParams
    val behavior = AppBarLayout.Behavior()
    behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return draggable
        }
    })
    params.behavior = behavior
}

fun View.gone() {
    // Writes the visibility only when it changes, avoiding redundant updates.
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}
