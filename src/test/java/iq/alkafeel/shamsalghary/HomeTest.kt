/*
 * Drives MainActivity's home screen under Robolectric: the dashboard counters and their labels,
 * the unread-chat badge, the slider and its dots, the bottom tabs that swap section fragments, the
 * side drawer, and the counters shown offline. Each test runs Host.prepare, launches a fully
 * set-up activity, then polls with Host.runUntil. Polling is needed because the screen fills from
 * ShopServer's HTTP answers off the main thread, while the main looper only moves when it is
 * idled. Connectivity is switched by giving the active network capabilities with or without a
 * Wi-Fi transport.
 */
package iq.alkafeel.shamsalghary

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.utils.allFragments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 1: the home screen (MainFragment in MainActivity). */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so the application context is fetched on each use instead of being captured when
     * the test object is built.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Host.prepare must run before any launch so the server is listening and the network looks
     * connected. allFragments is emptied so entries from an earlier test's activity do not carry
     * over.
     */
    @Before
    fun setUp() { Host.prepare(); allFragments.clear() }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun counters(a: MainActivity) = listOf(R.id.customers_number_txt, R.id.requests_number_txt, R.id.products_count_txt).map { a.text(it) }
    /**
     * True only when every counter reads digits, one or more spaces, then its own label, paired in
     * the order counters() returns them. For example, "25 " followed by the customers string
     * passes, while a bare "0" fails; Regex.escape keeps each label literal.
     */
    private fun labelled(a: MainActivity) = counters(a).zip(listOf(R.string.customers, R.string.requests, R.string.product))
        .all { (t, l) -> t.matches(Regex("\\d+ +" + Regex.escape(ctx.getString(l)))) }
    /**
     * getDrawable builds a new object on each call, so the two are compared through constantState;
     * a null drawable counts as a mismatch.
     */
    private fun is_(d: Drawable?, res: Int) = d != null && d.constantState == ctx.getDrawable(res)!!.constantState
    /**
     * compoundDrawables is ordered left, top, right, bottom, so index 1 is the icon above the
     * tab's text.
     */
    private fun top(a: MainActivity, id: Int) = a.findViewById<Button>(id).compoundDrawables[1]


    /**
     * A new NetworkCapabilities carries no transport, so off leaves it empty and on adds Wi-Fi
     * before it is attached to the active network.
     */
    private fun online(on: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun homeShowsCountersUnreadBadgeAndSliderWithItsDots() {
        // the shop writes to the seed user's chat, so it has at least one unread message
        val chat = Host.http("GET", "admin/chats").getJSONArray("result").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("userId") == "1001" } }
        Host.http("POST", "admin/chats/${chat.getInt("id")}/messages", "{\"content\":\"home ${System.nanoTime()}\"}")
        val sliders = Host.http("GET", "api-as/Dashboard").getJSONObject("result").getJSONArray("sliders").length()
        // Signing in before launch makes the activity start as user 1001, whose chat has just
        // received the message.
        Host.signIn()
        val a = launch()
        assertTrue(Host.runUntil(20) { labelled(a) })
        val badge = a.findViewById<TextView>(R.id.unread_messages_count_txt)
        assertEquals(View.VISIBLE, badge.visibility)
        assertTrue(badge.text.toString().toInt() >= 1)
        // the slider holds the dashboard's images, one dot each; the auto-slide marks the current dot
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        val dots = a.findViewById<LinearLayout>(R.id.indicator_layout)
        assertTrue(Host.runUntil(20) { pager.adapter?.itemCount == sliders })
        assertEquals(sliders, dots.childCount)
        // Polled because the auto-slide keeps moving currentItem; each pass requires the current
        // dot at alpha 1 and every other dot at 0.5.
        assertTrue(Host.runUntil(20) {
            (0 until dots.childCount).all { i -> dots.getChildAt(i).alpha == if (i == pager.currentItem) 1f else 0.5f }
        })
    }

    @Test
    fun tabsSwitchSectionsWithActiveIconsAndBackReturnsHome() {
        val a = launch()
        // The topmost fragment in the full-screen container, or null when only the home is
        // showing.
        val section = { a.supportFragmentManager.fragments.lastOrNull { it.id == R.id.main_fullscreen_container } }
        a.findViewById<View>(R.id.new_offers_btn).performClick()
        assertTrue(Host.runUntil { section() is OffersFR })
        assertEquals(ctx.getString(R.string.new_offers), a.text(R.id.offers_page_title_txt))
        assertTrue(is_(top(a, R.id.new_offers_btn), R.drawable.ic_offers_icon_ictive) && is_(top(a, R.id.main_home_btn), R.drawable.home_icon_inactive))
        assertEquals(1f, a.findViewById<View>(R.id.new_offers_btn).alpha)
        assertEquals(0.6f, a.findViewById<View>(R.id.main_home_btn).alpha)

        a.findViewById<View>(R.id.latest_news_btn).performClick()
        assertTrue(Host.runUntil { section() is NewsFR })
        assertTrue(is_(top(a, R.id.latest_news_btn), R.drawable.newspaper2_active_icon) && is_(top(a, R.id.new_offers_btn), R.drawable.ic_offers_icon))
        assertEquals(0.6f, a.findViewById<View>(R.id.new_offers_btn).alpha)

        a.findViewById<View>(R.id.main_home_btn).performClick()
        assertTrue(Host.runUntil { section() == null })
        assertTrue(is_(top(a, R.id.main_home_btn), R.drawable.home_icon) && is_(top(a, R.id.latest_news_btn), R.drawable.newspaper2_icon))
        assertEquals(1f, a.findViewById<View>(R.id.main_home_btn).alpha)

        // back from a section returns to the home, which stays open
        a.findViewById<View>(R.id.new_offers_btn).performClick()
        assertTrue(Host.runUntil { section() is OffersFR })
        // Back with a section open only pops the section: the activity is not finishing and the
        // home's section buttons are shown again.
        a.onBackPressed()
        assertTrue(Host.runUntil { section() == null })
        assertFalse(a.isFinishing)
        assertTrue(a.findViewById<View>(R.id.sections_btn1_products).isShown)
    }

    @Test
    fun drawerOpensAndCloses() {
        val a = launch()
        val drawer = a.findViewById<View>(R.id.drawer_frame)
        val bg = a.findViewById<View>(R.id.drawer_bg)
        val width = a.resources.displayMetrics.widthPixels.toFloat()
        // Closed, the drawer sits shifted right by the full screen width, outside the visible
        // area.
        assertTrue(Host.runUntil { drawer.translationX == width })
        a.findViewById<View>(R.id.main_menu_btn).performClick()
        assertTrue(Host.runUntil { drawer.translationX == 0f && bg.alpha == 1f && bg.visibility == View.VISIBLE })
        bg.performClick()
        // Tapping the dimmed background closes the drawer: it returns to the screen width, and the
        // background fades to 0 and is gone.
        assertTrue(Host.runUntil { drawer.translationX == width && bg.alpha == 0f && bg.visibility == View.GONE })
    }

    @Test
    fun offlineHomeShowsTheCountersSavedByTheLastOnlineStart() {
        online(false)
        val first = launch()
        // With no network and nothing saved yet, each counter is a bare "0" without its label.
        assertEquals(listOf("0", "0", "0"), counters(first))
        // offline, the slider shows the built-in logo pages, one dot each
        assertEquals(5, first.findViewById<LinearLayout>(R.id.indicator_layout).childCount)

        online(true)
        val second = launch()
        // An online start fills the counters; their text is kept to compare with the next offline
        // start, which must show exactly the same texts.
        assertTrue(Host.runUntil(20) { labelled(second) })
        assertEquals(View.INVISIBLE, second.findViewById<View>(R.id.unread_messages_count_txt).visibility)   // a guest has no chat
        val shown = counters(second)

        online(false)
        val third = launch()
        assertEquals(shown, counters(third))
    }
}
