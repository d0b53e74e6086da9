// A plain stand-in for Firebase's com.google.android.gms.tasks (not available here), written for
// running this app on this machine. It holds only what the app calls.
package com.google.android.gms.tasks

/**
 * Told once that a Task has completed, on the main thread.
 */
fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
