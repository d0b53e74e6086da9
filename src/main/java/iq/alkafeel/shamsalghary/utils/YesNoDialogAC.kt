/*
 * Shows a small dialog-style activity for a notification. It reads the "body" and "type" extras
 * from the launching intent, turns the type into a localized title through getNotificationTitle,
 * and shows the body as the message. Both buttons, and a touch outside the window, simply close
 * the activity. A second method maps the same type keys either to a fragment transaction into
 * R.id.main_fullscreen_container or, for "message", to starting MessangerAC.
 */
package iq.alkafeel.shamsalghary.utils

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.communication.MessangerAC
import iq.alkafeel.shamsalghary.complaints.ComplaintsFR
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.orders.MyOrdersFR

class YesNoDialogAC : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, because requesting them after
        // the content is set throws, so this order has to stay.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_yes_no_dialog)
        // A touch outside the dialog ends the activity, just like either button.
        this.setFinishOnTouchOutside(true)

        //Initialize the parameters :
        val body = intent.getStringExtra("body") ?: "?"
        // A missing extra falls back to "?". The body then reads "?", and the type matches no key,
        // so the title is left blank.
        val type = intent.getStringExtra("type") ?: "?"

        //Init UI elements :
        val title = findViewById<TextView>(R.id.alert_ok_txt_title2)
        val message = findViewById<TextView>(R.id.alert_ok_txt_message2)
        val ok_btn = findViewById<Button>(R.id.alert_ok_btn)
        val cancel_btn = findViewById<Button>(R.id.alert_cancel_btn)

        title.text = getNotificationTitle(type)
        message.text = body

        // Neither button sends a result or navigates anywhere; each only finishes the activity.
        ok_btn.setOnClickListener { finish() }

        cancel_btn.setOnClickListener { finish() }
    }

    /**
     * Each matching branch returns its string resource directly. The local title is returned only
     * when no key matches, so an unknown type such as "?" gives an empty title.
     */
    private fun getNotificationTitle(notificationType: String): String {
        var title: String = ""
        when (notificationType) {
            "offers" -> return resources.getString(R.string.new_offers)
            "orders" -> return resources.getString(R.string.my_orders)
            "myOffers" -> return resources.getString(R.string.my_offeres)
            "complaints" -> return resources.getString(R.string.complains)
            "news" -> return resources.getString(R.string.latest_news)
            "message" -> return resources.getString(R.string.message)
            "suggestion" -> return resources.getString(R.string.suggestions)
        }
        return title
    }

    private fun notificationHandling(notificationType: String) {
        // These are the same seven keys as getNotificationTitle, so adding a type means updating
        // both methods. With no else branch, an unknown type does nothing.
        when (notificationType) {
            "offers" -> {
                // new offers
                supportFragmentManager.beginTransaction().apply {
                    // The four animations are, in order, enter, exit, pop-enter and pop-exit, so
                    // the reverse slide plays when the entry is popped.
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, OffersFR.newInstance("1", ""))
                    // Adding the entry to the back stack lets Back undo the replace and show the
                    // previous fragment again.
                    addToBackStack(null)
                }.commit()
            }
            "orders" -> {
                // my orders
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, MyOrdersFR.newInstance("", ""))
                    addToBackStack(null)
                }.commit()
            }
            "myOffers" -> {
                // my offers
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    // "myOffers" reuses OffersFR and differs from "offers" only by passing "2"
                    // instead of "1" as the first argument.
                    replace(R.id.main_fullscreen_container, OffersFR.newInstance("2", ""))
                    addToBackStack(null)
                }.commit()
            }
            "complaints" -> {
                // complaints
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(1, ""))
                    addToBackStack(null)
                }.commit()
            }
            "news" -> {
                // news
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    replace(R.id.main_fullscreen_container, NewsFR.newInstance("", ""))
                    addToBackStack(null)
                }.commit()
            }
            "message" -> {
                // message
                startActivity(Intent(this, MessangerAC::class.java))
            }
            "suggestion" -> {
                // suggest
                supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out, R.anim.slide_in_right, R.anim.slide_out_right)
                    // "suggestion" reuses ComplaintsFR with 0, while "complaints" passes 1, so
                    // that integer picks the mode.
                    replace(R.id.main_fullscreen_container, ComplaintsFR.newInstance(0, ""))
                    addToBackStack(null)
                }.commit()
            }

        }
    }
}
