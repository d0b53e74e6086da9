/*
 * Wraps Firebase Cloud Messaging topic calls and token lookup. Each method starts a Firebase task
 * and returns at once, and the outcome is handled in a completion listener. That listener updates
 * a notification ImageView and records success through saveBool under "isNotificationStarted" or
 * "isNewsSubscribed". The per-user topic is theUser.id, so theUser must be set before subscribing
 * or unSubscribing is called.
 */
package iq.alkafeel.shamsalghary.fcm

import android.content.Context
import android.util.Log
import android.widget.ImageView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.saveBool
import iq.alkafeel.shamsalghary.utils.theUser

/**
 * Holds no state; every call issues its own Firebase task.
 */
class FCMHandler {

    @Suppress("NAME_SHADOWING")
    fun subscribing(context: Context, notificationIcon: ImageView) {

        Log.d(TAG, "Subscribing to >>>>>>>>>>>>>>>>>> ${theUser.id} topic")

        Firebase.messaging.subscribeToTopic(theUser.id).addOnCompleteListener { task ->

            var msg: String = context.getString(R.string.msg_subscribed)
            if (task.isSuccessful) {
                notificationIcon.setImageResource(R.drawable.ic_notification_on_icon)
                // The flag is saved only when the subscription succeeds; a failed attempt leaves
                // both the icon and the stored value unchanged.
                saveBool(context, true, "isNotificationStarted")
            } else {
                msg = context.getString(R.string.msg_subscribe_failed)
            }
            Log.d(TAG, msg)

        }
    }

    fun mainSubscribing(context: Context) {
        // The topic name comes from a string resource, so every install subscribes to the same
        // shared topic, unlike the per-user topic above.
        val topic = context.resources.getString(R.string.news_topic)
        Firebase.messaging.subscribeToTopic(topic).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d(TAG, "Subscribing to $topic topic")
                saveBool(context, true, "isNewsSubscribed")
            }
        }
    }

    fun unSubscribing(
        context: Context,
        notificationIcon: ImageView
    ) {
        Log.d(TAG, "UnSubscribing to weather topic")
        Firebase.messaging.unsubscribeFromTopic(theUser.id)
            .addOnCompleteListener { task ->

                var msg: String = context.getString(R.string.msg_unsubscribed)
                if (task.isSuccessful) {
                    notificationIcon.setImageResource(R.drawable.ic_notification_off_icon)
                } else {
                    msg = context.getString(R.string.msg_unsubscribe_failed)
                }
                Log.d(TAG, msg)

            }
    }

    fun getFcmToken(context: Context): String {
        var theToken = ""
        // The token arrives asynchronously; the value returned here is the initial one.
        Firebase.messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            } else {
                theToken = task.result
                Log.d(TAG, theToken)
            }
        })

        return theToken
    }

}
