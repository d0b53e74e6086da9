/*
 * Robolectric tests check four things: topic subscriptions made when MainActivity starts, the bell
 * icon that shows whether notifications are on, data messages handed to
 * MyFirebaseMessagingService, and what MainActivity opens when started with a notification's
 * "type" and "body" extras. Each test begins with Host.prepare, an empty allFragments and an empty
 * topic collection, so topic checks see only what that test's own activities did. Every wait goes
 * through Host.runUntil, whose Boolean result the tests assert. A call with the condition `{ false
 * }` is only a way to let time pass, for a given number of seconds.
 */
package iq.alkafeel.shamsalghary

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import iq.alkafeel.shamsalghary.communication.MessangerAC
import iq.alkafeel.shamsalghary.complaints.ComplaintsFR
import iq.alkafeel.shamsalghary.fcm.MyFirebaseMessagingService
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.orders.MyOrdersFR
import iq.alkafeel.shamsalghary.utils.YesNoDialogAC
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.loadBool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 14: push notifications (topics, the bell, data messages, a tapped notification's start). */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * A getter, so each use fetches the application context afresh rather than keeping one from an
     * earlier test.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Fetched through getInstance() on every read; the tests clear, remove from and add to this
     * collection directly to set up and observe subscriptions.
     */
    private val topics get() = FirebaseMessaging.getInstance().subscribedTopics

    /**
     * Clearing the topics here means a test's first assertion cannot be satisfied by a
     * subscription left over from the test before.
     */
    @Before
    fun setUp() { Host.prepare(); allFragments.clear(); topics.clear() }

    /**
     * Drawables loaded separately are different objects, so the check compares their
     * constantState, which matches when both come from the same resource.
     */
    private fun bellIs(a: MainActivity, res: Int) =
        a.findViewById<ImageView>(R.id.notification_image).drawable.constantState == ctx.getDrawable(res)!!.constantState

    @Test
    fun startSubscribesTheNewsTopicOnce() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Subscribing is asynchronous, so the test waits for the saved "isNewsSubscribed" flag to
        // turn true before reading the topics.
        assertTrue(Host.runUntil { loadBool(ctx, "isNewsSubscribed", false) })
        assertEquals(setOf(ctx.getString(R.string.news_topic)), topics.toSet())   // a guest has no topic of its own
        assertTrue(bellIs(a, R.drawable.ic_notification_off_icon))
        // the saved flag keeps a later start from subscribing again
        topics.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // No condition is awaited here; the second activity just gets a second to subscribe if it
        // were going to.
        Host.runUntil(1) { false }
        assertTrue(topics.isEmpty())
    }

    @Test
    fun signedInUserTopicTurnsTheBellOnAndSignOutTurnsItOff() {
        Host.signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        // The bell turning on is the sign the signed-in start has finished, so the topic and the
        // "isNotificationStarted" flag are checked only after it.
        assertTrue(Host.runUntil { bellIs(a, R.drawable.ic_notification_on_icon) })
        assertTrue("1001" in topics && loadBool(ctx, "isNotificationStarted", false))
        // once started, a later resume leaves the subscription alone
        topics.remove("1001")
        controller.pause().resume()
        Host.runUntil(1) { false }
        assertFalse("1001" in topics)
        // Put back so that the sign-out step below is what removes it.
        topics.add("1001")

        a.findViewById<TextView>(R.id.drawer_signout_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { bellIs(a, R.drawable.ic_notification_off_icon) })
        assertFalse("1001" in topics)
        // Sign-out starts MainActivity again, and the test builds the guest activity from that
        // very intent, so any extras it carries take effect.
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val guest = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        Host.runUntil(1) { false }
        assertEquals(ctx.getString(R.string.you_are_aguest), guest.findViewById<TextView>(R.id.user_name_txt).text.toString())
        assertTrue(bellIs(guest, R.drawable.ic_notification_off_icon))
        assertFalse("1001" in topics)
    }

    /**
     * Data entries become string extras on a messaging-event intent, the service is created and
     * given one start command, and the next activity the application started is returned, or null
     * when none was.
     */
    private fun deliver(data: Map<String, String>): Intent? {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        return shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
    }

    @Test
    fun dataMessageOpensTheDialogWithItsTypesTitleAndBody() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The queue is emptied so that the first deliver() returns the dialog rather than
        // something MainActivity itself started.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).clearNextStartedActivities()
        val titles = mapOf("offers" to R.string.new_offers, "orders" to R.string.my_orders, "myOffers" to R.string.my_offeres,
            "complaints" to R.string.complains, "news" to R.string.latest_news, "suggestion" to R.string.suggestions)
        // The button alternates between OK and cancel from one type to the next: offers uses OK,
        // orders cancel, and so on. Both buttons are shown to close the dialog.
        var button = R.id.alert_ok_btn
        for ((type, title) in titles) {
            val started = deliver(mapOf("type" to type, "body" to "body of $type"))!!
            assertEquals(YesNoDialogAC::class.java.name, started.component!!.className)
            val dialog = Robolectric.buildActivity(YesNoDialogAC::class.java, started).setup().get()
            assertEquals(ctx.getString(title), dialog.findViewById<TextView>(R.id.alert_ok_txt_title2).text.toString())
            assertEquals("body of $type", dialog.findViewById<TextView>(R.id.alert_ok_txt_message2).text.toString())
            dialog.findViewById<TextView>(button).performClick()
            assertTrue(dialog.isFinishing)
            button = if (button == R.id.alert_ok_btn) R.id.alert_cancel_btn else R.id.alert_ok_btn
        }
        // chat messages come over Pusher: their notification opens no dialog
        assertNull(deliver(mapOf("type" to "message", "body" to "hello")))
    }

    @Test
    fun tappedNotificationStartOpensItsSection() {
        Host.signIn()
        val sections: Map<String, (Fragment?) -> Boolean> = mapOf(
            "offers" to { f -> f is OffersFR && f.requireView().findViewById<TextView>(R.id.offers_page_title_txt).text == ctx.getString(R.string.new_offers) },
            "myOffers" to { f -> f is OffersFR && f.requireView().findViewById<TextView>(R.id.offers_page_title_txt).text == ctx.getString(R.string.my_offeres) },
            "orders" to { f -> f is MyOrdersFR },
            "complaints" to { f -> f is ComplaintsFR && f.requireView().findViewById<TextView>(R.id.complains_page_title).text == ctx.getString(R.string.complains) },
            "suggestion" to { f -> f is ComplaintsFR && f.requireView().findViewById<TextView>(R.id.complains_page_title).text == ctx.getString(R.string.suggestions) },
            "news" to { f -> f is NewsFR })
        // Builds MainActivity the way a tapped notification would, with the message's type and
        // body as extras.
        fun start(type: String, body: String) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(ctx, MainActivity::class.java).putExtra("type", type).putExtra("body", body)).setup().get()
        for ((type, shown) in sections) {
            val a = start(type, "tapped $type")
            // Passing the type as the assertion message names the section that failed.
            assertTrue(type, Host.runUntil { shown(a.supportFragmentManager.findFragmentById(R.id.main_fullscreen_container)) })
        }
        val chat = start("message", "tapped message")
        assertEquals(MessangerAC::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // a notification without a body leaves the home as it is
        val home = start("news", "")
        Host.runUntil(1) { false }
        // Nothing was placed in the full-screen container, so the home page stays in view.
        assertNull(home.supportFragmentManager.findFragmentById(R.id.main_fullscreen_container))
    }
}
