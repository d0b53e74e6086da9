// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A started service. An intent with the action com.google.firebase.MESSAGING_EVENT delivers a data
 * message: its String extras become RemoteMessage.data, and onMessageReceived is called on the
 * main thread before the service stops itself.
 */
open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action == ACTION_MESSAGING_EVENT) {
            val data = LinkedHashMap<String, String>()
            val extras = intent.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    val value = extras.getString(key)
                    if (value != null) data[key] = value
                }
            }
            onMessageReceived(RemoteMessage(data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
