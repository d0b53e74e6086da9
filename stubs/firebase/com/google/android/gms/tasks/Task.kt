// A plain stand-in for Firebase's com.google.android.gms.tasks (not available here), written for
// running this app on this machine. It holds only what the app calls.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * A task that is already complete when it is made: successful when exception is null, failed
 * otherwise. Each listener added is run once, posted to the main thread.
 */
class Task<TResult> internal constructor(private val value: TResult?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    /**
     * The value of a successful task; reading it from a failed task throws.
     */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() {
            if (exception != null) throw IllegalStateException("The task failed", exception)
            return value as TResult
        }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
