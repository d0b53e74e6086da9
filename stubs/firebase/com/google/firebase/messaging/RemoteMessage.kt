// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.messaging

/**
 * A data message: data holds its key/value pairs. Only data messages are delivered here, so
 * notification is always null.
 */
class RemoteMessage(val data: Map<String, String>) {

    val notification: Notification? = null

    class Notification private constructor()
}
