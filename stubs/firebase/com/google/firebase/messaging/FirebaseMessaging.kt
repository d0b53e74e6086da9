// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

import java.util.Collections

/**
 * Topic subscriptions are only kept in memory, in subscribedTopics, and always succeed. Messages
 * reach the app by starting its FirebaseMessagingService with a MESSAGING_EVENT intent.
 */
class FirebaseMessaging private constructor() {

    /**
     * The topics subscribed to and not unsubscribed from since the process started.
     */
    val subscribedTopics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        return Task(null, null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribedTopics.remove(topic)
        return Task(null, null)
    }

    /**
     * No registration token can be had without Firebase's servers, so this task fails.
     */
    val token: Task<String>
        get() = Task(null, IllegalStateException("No Firebase registration token on this machine"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
