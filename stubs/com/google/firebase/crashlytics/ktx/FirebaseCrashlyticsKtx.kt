/* Stand-in for firebase-crashlytics-ktx (not served): Firebase.crashlytics is the Crashlytics stand-in's instance. */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
