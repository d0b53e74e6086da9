/*
 * Receives Firebase Cloud Messaging data messages and turns them into in-app prompts.
 * onMessageReceived hops onto mainActivity's UI thread and passes the data map to handleNow, which
 * starts YesNoDialogAC with the body and type as extras. Other helpers in the class map a type
 * string to a fragment transaction on mainActivity's container, post a system notification that
 * reopens MainActivity, and enqueue MyWorker through WorkManager. mainActivity is a shared
 * reference that must be set for any UI path to run.
 */
package iq.alkafeel.shamsalghary.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import iq.alkafeel.shamsalghary.MainActivity
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.communication.MessangerAC
import iq.alkafeel.shamsalghary.complaints.ComplaintsFR
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.orders.MyOrdersFR
import iq.alkafeel.shamsalghary.utils.YesNoDialogAC
import iq.alkafeel.shamsalghary.utils.mainActivity

import kotlin.random.Random
import kotlin.random.nextInt

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private var messageBody: String = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Only data payloads are acted on, and only on mainActivity's UI thread. When mainActivity
        // is null, the message is dropped.
        if(remoteMessage.data.isNotEmpty())
            mainActivity?.runOnUiThread {
               // Messages whose type is "message" are skipped here. A missing type becomes the
               // string "null" through toString, so it does not equal "message" and still reaches
               // handleNow.
               if(remoteMessage.data["type"].toString() != "message")
                   handleNow(remoteMessage.data)
            }

        remoteMessage.notification

    }

    /**
     * Firebase calls this when the registration token is issued or refreshed, and the token is
     * forwarded to sendRegistrationToServer.
     */
    override fun onNewToken(token: String) {

        sendRegistrationToServer(token)
    }

    private fun scheduleJob() {

        // The request is one-time, with no constraints or input data, so WorkManager may run
        // MyWorker as soon as it can.
        val work = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
        WorkManager.getInstance(this).beginWith(work).enqueue()

    }

    private fun handleNow(message: Map<String, String>) {

        val intent = Intent(this, YesNoDialogAC::class.java)
        // Absent keys turn into the literal string "null" rather than null, so YesNoDialogAC
        // always receives non-null body and type extras.
        val body = "${message["body"].toString()}"
        val type = "${message["type"].toString()}"
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("body",body)
        intent.putExtra("type",type)
        startActivity(intent)

    }

    /**
     * Each screen case needs mainActivity to be non-null, since !! throws otherwise. It replaces
     * main_fullscreen_container and adds to the back stack, so Back returns to the previous
     * screen. Unknown types do nothing.
     */
    private fun notificationHandling(notificationType : String){
        when (notificationType) {
            "suggestion" -> {
                // The suggestion and complaints cases open the same ComplaintsFR and differ only
                // in the first argument, 0 here and 1 below.
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(0, ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "complaints" -> {
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(1, ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "news" -> {
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, NewsFR.newInstance("", ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "offers" -> {
                // The offers and myOffers cases share OffersFR and differ only in the first
                // argument, "1" versus "2".
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, OffersFR.newInstance("1", ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "myOffers" -> {
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, OffersFR.newInstance("2", ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "orders" -> {
                mainActivity?.supportFragmentManager!!.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, MyOrdersFR.newInstance("", ""))
                    addToBackStack(null)
                    commit()
                }
            }
            "message" -> {
                // Unlike the other cases, this opens a separate activity rather than swapping a
                // fragment into mainActivity.
                startActivity(Intent(applicationContext,MessangerAC::class.java))
            }
        }
    }

    private fun sendNotification(messageBody: String?) {
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is random in 0..1000, so pending intents of different notifications are
        // likely to be distinct. FLAG_ONE_SHOT lets each intent be used once, and FLAG_IMMUTABLE
        // stops the receiver from altering it.
        val pendingIntent = PendingIntent.getActivity(
            this, Random.nextInt((0..1000)), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.main_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel whose id already exists does not change its importance, so repeated
        // calls on every notification keep the settings from the first one.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Shams Alghary App",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // The notification id is drawn from the 1001 values 0..1000. A repeated id replaces the
        // notification already shown with that id instead of adding a new one.
        notificationManager.notify(Random.nextInt((0..1000)), notificationBuilder.build())
    }

    private fun sendRegistrationToServer(token: String?) { }


}
