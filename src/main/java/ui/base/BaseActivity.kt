package ui.base

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import base.InjectingApplication
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject

/**
 * Base of the app's activities: injects the activity's fields, gives its preferences and logs its
 * analytics events under its screen name.
 */
abstract class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    abstract fun getScreenName(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as InjectingApplication).activityInjector.inject(this)
        super.onCreate(savedInstanceState)
    }

    fun preferences(): SharedPreferences = sharedPreferences

    fun storage(): SharedPreferences = preferences()

    fun logEvent(action: String, bundle: Bundle) {
        bundle.putString("screen", getScreenName())
        FirebaseAnalytics.getInstance(this).logEvent(action, bundle)
    }
}
