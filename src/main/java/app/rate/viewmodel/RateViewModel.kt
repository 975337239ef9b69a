/*
 * Holds rate screen state. Setters post duration, fee, rate, session id and quote time into
 * LiveData, while label and quote are plain fields. Posting a quoteTime reloads session, and
 * loadQuote reads the current rate and duration. Because postValue applies later, reading a value
 * right after setting it may return the old one.
 */
package app.rate.viewmodel

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository

import org.threeten.bp.OffsetDateTime

class RateViewModel(
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: ConfigRepository,
    private val preferences: AppPreferences
) : ViewModel() {
    val duration = MutableLiveData<Long>()
    val sessionId = MutableLiveData<Long>()
    val parkingFee = MutableLiveData<Float>()
    val rate = MutableLiveData<Resource<Rate>>()


    private var quote: Quote? = null
    private var label: String? = null
    private val shortcut = MutableLiveData<Rate.Shortcut>()
    val quoteTime = MutableLiveData<Long>()
    /**
     * Each new quoteTime replaces the previous source, so only the latest lookup is observed. The
     * Resource wrapper is dropped, so session emits null when no data is present.
     */
    val session: LiveData<Session?> = quoteTime.switchMap {
        sessionRepository.get(it).map { it.data }
    }
    /**
     * The getter calls loadConfig on every access rather than caching the result.
     */
    val settings: LiveData<Resource<AppConfig>>
        get() = settingsRepository.loadConfig()

    // Uses the explicitly set label, falling back to the default one when none is set.
    fun getDisplayLabel(context: Context): String {
        val default = preferences.getDefaultLabel(context)
        // An empty label counts as unset, so setLabel("") also yields the default.
        return if (label.isNullOrEmpty()) {
            default
        } else {
            label!!
        }
    }

    fun getIsEnabled() = preferences.isRatingEnabled()

    fun loadLegacyRate(id: Long): LiveData<Resource<Rate>> {
        return rateRepository.getLegacyRateForSession(id).map { it }
    }

    fun loadRate(id: Long): LiveData<Resource<Rate>> {
        return rateRepository.getRateForSession(id).map { it }
    }

    // Requests a quote only when a rate and a duration are available.
    fun loadQuote(): LiveData<Resource<Quote>> {
        // Reads the current values directly, so a rate or duration posted just before this call
        // may not be seen yet. Without rate data, an empty LiveData is returned.
        rate.value?.data?.let {
            val startTime: OffsetDateTime = it.createdAt
            val time = quoteTime.value
            val duration = this.duration.value
            // The quote starts at the rate's createdAt and lasts the current duration. A null
            // quoteTime is passed through as is.
            val parkingFee = duration?.let { it1 ->
                quoteRepository.requestQuote(startTime, it1, null, null, null, time).map { it }
            }
            return parkingFee ?: AbsentLiveData.create()
        }
        return AbsentLiveData.create()
    }

    fun setDuration(value: Long) {
        duration.postValue(value)
    }

    fun setSessionId(value: Long) {
        sessionId.postValue(value)
    }

    fun setParkingFee(value: Float) {
        parkingFee.postValue(value)
    }

    fun setLabel(value: String?) {
        label = value
    }

    fun setQuote(value: Quote? = null) {
        quote = value
    }

    fun setRate(value: Resource<Rate>) {
        rate.postValue(value)
    }

    /**
     * A shortcut with duration 60 makes duration emit 60 and parkingFee emit the shortcut's fee.
     */
    fun applyShortcut(shortcut: Rate.Shortcut) {
        this.shortcut.postValue(shortcut)
        setDuration(shortcut.duration)
        setParkingFee(shortcut.parkingFee)
    }

    fun setQuoteTime(value: Long) {
        quoteTime.postValue(value)
    }
}
