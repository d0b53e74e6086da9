// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Nothing is reported anywhere: logs and exceptions only go to the device log.
 */
class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Recorded exception", throwable)
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        // Nothing is collected, so there is nothing to switch.
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
