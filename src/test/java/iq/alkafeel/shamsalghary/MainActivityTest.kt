/*
 * Checks a first start with nobody signed in: the guest text in the name field, the six section
 * buttons and three tabs visible, the customers counter filled from ShopServer's dashboard with
 * its label, and the splash layout hidden at the end.
 */
package iq.alkafeel.shamsalghary

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Host.prepare()

    @Test
    fun startShowsTheHomeScreenOfAGuest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guest = activity.getString(R.string.you_are_aguest)
        assertEquals(guest, activity.findViewById<TextView>(R.id.user_name_txt).text.toString())
        for (id in listOf(R.id.sections_btn1_products, R.id.sections_btn2_my_orders, R.id.sections_btn4_online,
                R.id.sections_btn5_complains, R.id.sections_btn6_offers, R.id.sections_btn7_wecare,
                R.id.main_home_btn, R.id.new_offers_btn, R.id.latest_news_btn))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        // the counters come from the backend replacement's dashboard, with their labels
        val customers = activity.findViewById<TextView>(R.id.customers_number_txt)
        val label = activity.getString(R.string.customers)
        // Polled because the counter arrives from an HTTP call; it must read digits, spaces, then
        // the customers label.
        assertTrue(Host.runUntil { customers.text.matches(Regex("\\d+ +$label")) })
        // The splash layout has to be GONE within the default ten seconds.
        assertTrue(Host.runUntil { activity.findViewById<View>(R.id.splasher_constraint_layout).visibility == View.GONE })
    }
}
