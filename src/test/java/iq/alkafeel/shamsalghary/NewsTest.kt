/*
 * Exercises MainActivity's latest-news tab against ShopServer: listing and paging, reactions from
 * a row or from the details view, attachments in the details, comments, reports, a guest's limits,
 * and failures while the server is down. Most tests first sign up a fresh customer over HTTP and
 * store it as the app would, so that reactions, comments and reports can be traced back to myId.
 * Expected values are read from the server's JSON before the UI is driven. Afterwards the server
 * is queried again to confirm what was saved. Every UI wait goes through Host.runUntil, because
 * loading runs off the main thread and the looper only moves when it is idled.
 */
package iq.alkafeel.shamsalghary

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getSinceTime
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ShopServer

/** News (PLAN.md job 11): the latest-news tab, its paging, reactions, details, comments and reports. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * Set by signUpFresh to the new account's id and matched against the userId and senderId
     * fields in the server's answers; it stays empty in the guest test.
     */
    private var myId = ""
    /**
     * Changes to the counts, ordered likes, dislikes, loves, the same order that counts(),
     * rowCounts and detailCounts return.
     */
    private val like = listOf(1, 0, 0); private val dislike = listOf(0, 1, 0); private val love = listOf(0, 0, 1)

    @Before
    fun setUp() { Host.prepare(); allFragments.clear() }


    /** A fresh account of this test's own (signed up over HTTP, the code from /admin/codes), stored as the app stores it. */
    private fun signUpFresh() {
        // A random seven-digit suffix gives each call a new phone number, so repeated runs against
        // the same server are unlikely to collide.
        myId = Host.store(Host.signUp("+964770" + (1000000..9999999).random())).id
    }

    /**
     * Pages hold ten items and pageIndex starts at 1, since page(1) is the first page the tab
     * shows.
     */
    private fun page(n: Int) = Host.http("GET", "api-as/News/all?pageSize=10&pageIndex=$n").getJSONObject("result")
    /**
     * Reads one page of 100 and searches it by id, so only items within the first hundred are
     * found; first throws if the id is absent.
     */
    private fun news(id: String) = Host.http("GET", "api-as/News/all?pageSize=100&pageIndex=1").getJSONObject("result")
        .getJSONArray("data").objects().first { it.getString("id") == id }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.counts() = listOf(getInt("likesCount"), getInt("disLikesCount"), getInt("lovesCount"))
    /**
     * An element-wise sum that, within this class, takes the place of list concatenation; for
     * example, [4, 2, 7] + like gives [5, 2, 7].
     */
    private operator fun List<Int>.plus(o: List<Int>) = zip(o) { x, y -> x + y }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun rowCounts(v: View) = listOf(R.id.item_news_likes_num_txt, R.id.item_news_dislikes_num_txt, R.id.item_news_heart_num_txt).map { v.text(it).toInt() }
    private fun detailCounts(v: View) = listOf(R.id.news_details_likes_num_txt, R.id.news_details_dislikes_num_txt, R.id.news_details_heart_num_txt).map { v.text(it).toInt() }
    /**
     * Returns the resource id the button's right-end drawable was created from, or null when no
     * drawable is set there; the tests expect null when this user has no reaction on the item.
     */
    private fun icon(b: TextView) = b.compoundDrawables[2]?.let { shadowOf(it).createdFromResId }

    /** Starts the app and taps the latest-news tab; returns the activity once the first page is listed. */
    private fun openNews(): Pair<MainActivity, RecyclerView> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.latest_news_btn).performClick()
        assertTrue(Host.runUntil(20) { (a.findViewById<RecyclerView>(R.id.news_rv)?.adapter?.itemCount ?: 0) >= 10 })
        return a to a.findViewById(R.id.news_rv)
    }

    /** Back to home and to the news tab again: a new list, loaded from the replacement. */
    private fun reopenNews(a: MainActivity): RecyclerView {
        a.findViewById<View>(R.id.main_home_btn).performClick()
        // Not asserted: it only gives the NewsFR up to three seconds to leave before the tab is
        // tapped again.
        Host.runUntil(3) { a.supportFragmentManager.fragments.none { it is NewsFR } }
        a.findViewById<View>(R.id.latest_news_btn).performClick()
        assertTrue(Host.runUntil(20) { (a.findViewById<RecyclerView>(R.id.news_rv)?.adapter?.itemCount ?: 0) >= 10 })
        return a.findViewById(R.id.news_rv)
    }

    private fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i)
        // scrollToPosition only requests a layout, so the holder exists only after the looper has
        // run that layout.
        assertTrue(Host.runUntil { rv.findViewHolderForAdapterPosition(i) != null })
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Taps the row's comments button; returns the comments list once it shows [n] comments. */
    private fun openComments(a: MainActivity, from: View, n: Int): RecyclerView {
        from.performClick()
        // Done once the comments list exists and holds exactly n items; any other count fails
        // after the default wait.
        assertTrue(Host.runUntil { a.findViewById<RecyclerView>(R.id.news_comment_rv)?.adapter?.itemCount == n })
        return a.findViewById(R.id.news_comment_rv)
    }

    private fun sendComment(a: MainActivity, text: String) {
        a.findViewById<EditText>(R.id.add_comment_edittext).setText(text)
        a.findViewById<View>(R.id.comment_send_btn).performClick()
    }

    @Test
    fun newsTabListsTheNewsOpensAnItemAndAddsAComment() {
        signUpFresh()
        val first = page(1).getJSONArray("data").getJSONObject(0)
        val (a, rv) = openNews()
        val r = row(rv, 0)
        assertEquals(first.getString("title"), r.text(R.id.news_item_title_txt))
        // The date is shown as getSinceTime's text rather than the raw timestamp, which would
        // contain a T.
        assertEquals(getSinceTime(first.getString("created")), r.text(R.id.news_item_created_txt))
        assertFalse(r.text(R.id.news_item_created_txt).contains("T"))
        assertEquals(first.counts(), rowCounts(r))
        // The image loads asynchronously, so the test polls until a drawable is set.
        assertTrue(Host.runUntil { r.findViewById<ImageView>(R.id.news_item_image).drawable != null })

        r.findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<TextView>(R.id.news_details_title_txt)?.text == first.getString("title") })
        assertEquals(first.getString("body"), a.findViewById<TextView>(R.id.news_details_body).text.toString())
        a.findViewById<View>(R.id.news_details_back_btn).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) == null })

        // the item's comments with their replies, as the replacement holds them
        val comments = first.getJSONArray("comments").objects()
        val list = openComments(a, r.findViewById(R.id.item_news_comments_btn_txt), comments.size)
        comments.forEachIndexed { i, c ->
            val v = row(list, i)
            assertEquals(c.getString("comment"), v.text(R.id.item_comment_body_txt))
            assertEquals(c.getString("userFullName"), v.text(R.id.item_comment_name_txt))
            val reply = c.getJSONArray("replies").optJSONObject(0)
            // Only the first reply is checked; the reply block is GONE when there is no reply.
            assertEquals(if (reply == null) View.GONE else View.VISIBLE, v.findViewById<View>(R.id.comment_replay_container).visibility)
            if (reply != null) assertEquals(reply.getString("comment"), v.text(R.id.item_comment_replay_body_txt))
        }
        // nanoTime makes the text unique, so the server-side check below matches this comment and
        // not an earlier one.
        val mine = "تعليق ${System.nanoTime()}"
        sendComment(a, mine)
        // The new comment must be appended to the open list without reopening it.
        assertTrue(Host.runUntil { list.adapter!!.itemCount == comments.size + 1 })
        assertEquals(mine, row(list, comments.size).text(R.id.item_comment_body_txt))
        assertEquals("", a.findViewById<EditText>(R.id.add_comment_edittext).text.toString())
        assertTrue(news(first.getString("id")).getJSONArray("comments").objects().any { it.getString("comment") == mine && it.getString("userId") == myId })
    }

    @Test
    fun theNextPageLoadsAtTheEndAndASecondPageItemHasItsOwnComments() {
        signUpFresh()
        // count is the total number of news items the server holds.
        val total = page(1).getInt("count")
        val second = page(2).getJSONArray("data").getJSONObject(0)
        val (a, rv) = openNews()
        assertEquals(10, rv.adapter!!.itemCount)
        row(rv, 9)
        // Scrolling to row 9 reaches the end of the first page and loads page 2. The test expects
        // that page to complete the list, so total must be at most 20; for example, a count of 17
        // gives rows 0 to 16.
        assertTrue(Host.runUntil(20) { rv.adapter!!.itemCount == total })
        val r = row(rv, 10)
        assertEquals(second.getString("title"), r.text(R.id.news_item_title_txt))
        // all shown: the end asks for no third page
        row(rv, total - 1)
        // A two-second pause that lets any request triggered by reaching the end run before the
        // checks.
        Host.runUntil(2) { false }
        // pageIndex still being 2 shows that no third page was requested.
        assertEquals(2, a.supportFragmentManager.fragments.filterIsInstance<NewsFR>().single().pageIndex)
        assertEquals(total, rv.adapter!!.itemCount)

        // the second page's first item: its own comments; an empty box sends nothing; a new one shows at once
        val id = second.getString("id")
        val had = second.getJSONArray("comments").length()
        val list = openComments(a, r.findViewById(R.id.item_news_comments_btn_txt), had)
        // An empty box must send nothing: after two seconds the server's comment count is
        // unchanged.
        sendComment(a, "")
        Host.runUntil(2) { false }
        assertEquals(had, news(id).getJSONArray("comments").length())
        val mine = "تعليق الصفحة الثانية ${System.nanoTime()}"
        sendComment(a, mine)
        assertTrue(Host.runUntil { list.adapter!!.itemCount == had + 1 })
        assertEquals(mine, row(list, had).text(R.id.item_comment_body_txt))
        assertEquals(mine, news(id).getJSONArray("comments").objects().last().getString("comment"))
        a.findViewById<View>(R.id.close_btn).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_comment_rv) == null })

        // the next load brings it back from the replacement, under that item only
        val rv2 = reopenNews(a)
        row(rv2, 9)
        assertTrue(Host.runUntil(20) { rv2.adapter!!.itemCount == total })
        // After a reload, the item's comments come from the server and include the new one at the
        // end.
        val again = openComments(a, row(rv2, 10).findViewById(R.id.item_news_comments_btn_txt), had + 1)
        assertEquals(mine, row(again, had).text(R.id.item_comment_body_txt))
        a.findViewById<View>(R.id.close_btn).performClick()
        val firstComments = page(1).getJSONArray("data").getJSONObject(0).getJSONArray("comments").length()
        // The first item's count, read again from the server, must match, which shows the comment
        // was added only under the second-page item.
        openComments(a, row(rv2, 0).findViewById(R.id.item_news_comments_btn_txt), firstComments)
    }

    @Test
    fun aGuestReadsTheNewsButIsAskedToRegisterToReactOrComment() {
        // No account is signed up here, so these taps are made as a guest.
        val (a, rv) = openNews()
        val r = row(rv, 0)
        r.findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) != null })
        val taps = listOf(r.findViewById<View>(R.id.item_news_like_btn_txt), r.findViewById(R.id.item_news_comments_btn_txt),
            a.findViewById(R.id.news_details_like_btn_txt), a.findViewById(R.id.news_details_comments_btn_txt))
        // Each of the four taps, two on the row and two in the details, must show the
        // register-first dialog, which is dismissed before the next tap.
        for (v in taps) {
            v.performClick()
            val d = ShadowDialog.getLatestDialog()
            assertTrue(d.isShowing)
            assertEquals(a.getString(R.string.please_register_first), d.findViewById<TextView>(R.id.alert_ok_txt_message).text.toString())
            d.dismiss()
        }
        Host.runUntil(1) { false }
        // No reaction panel was opened: it stays GONE in the row and INVISIBLE in the details, and
        // no comments list exists.
        assertEquals(View.GONE, r.findViewById<View>(R.id.item_news_likes_layout).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.news_details_lin_layout).findViewById<View>(R.id.item_news_likes_layout).visibility)
        assertNull(a.findViewById(R.id.news_comment_rv))
    }

    @Test
    fun aReactionFromTheListIsPostedThenChangedAndTheReplacementKeepsIt() {
        signUpFresh()
        val id = page(1).getJSONArray("data").getJSONObject(1).getString("id")
        val (a, rv) = openNews()
        val r = row(rv, 1)
        val before = rowCounts(r)
        assertEquals(news(id).counts(), before)
        val btn = r.findViewById<TextView>(R.id.item_news_like_btn_txt)
        val panel = r.findViewById<View>(R.id.item_news_likes_layout)
        // The like button only shows the panel; the reaction itself is chosen from the panel.
        btn.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        panel.findViewById<View>(R.id.like_btn).performClick()
        // The counts are awaited; after they change, the panel is hidden and the button shows the
        // like icon.
        assertTrue(Host.runUntil { rowCounts(r) == before + like })
        assertEquals(View.GONE, panel.visibility)
        assertEquals(R.drawable.ic_like_icon, icon(btn))
        assertEquals(before + like, news(id).counts())

        btn.performClick()
        panel.findViewById<View>(R.id.love_btn).performClick()
        // Switching to love replaces the like: for example, [4, 2, 7] becomes [4, 2, 8], not [5,
        // 2, 8].
        assertTrue(Host.runUntil { rowCounts(r) == before + love })
        assertEquals(R.drawable.ic_heart_icon, icon(btn))
        val held = news(id)
        assertEquals(before + love, held.counts())
        // The server keeps a single entry for this user, with type "3" after the change.
        assertEquals("3", held.getJSONArray("likes").objects().single { it.getString("id") == myId }.getString("type"))

        // the details opened from the row show what the row shows
        r.findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) != null })
        val details = a.findViewById<View>(R.id.news_details_lin_layout)
        assertEquals(before + love, detailCounts(details))
        assertEquals(R.drawable.ic_heart_icon, icon(a.findViewById(R.id.news_details_like_btn_txt)))
        a.findViewById<View>(R.id.news_details_back_btn).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) == null })
        // another item's details: no reaction of this user there
        row(rv, 2).findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) != null })
        // No right-hand icon on item 2's like button, so the reaction made on item 1 does not
        // carry over.
        assertNull(icon(a.findViewById(R.id.news_details_like_btn_txt)))
        a.findViewById<View>(R.id.news_details_back_btn).performClick()

        // reopened: the same counts and the reaction's icon, from the replacement
        val rv2 = reopenNews(a)
        val r2 = row(rv2, 1)
        assertEquals(before + love, rowCounts(r2))
        assertEquals(R.drawable.ic_heart_icon, icon(r2.findViewById(R.id.item_news_like_btn_txt)))
    }

    @Test
    fun detailsShowTheAttachmentsAndReactionsThereUpdateTheList() {
        signUpFresh()
        val items = page(1).getJSONArray("data").objects()
        // The first item on page 1 that has a non-image attachment; indexOfFirst gives -1 when
        // there is none, and items[-1] then throws.
        val pos = items.indexOfFirst { n -> n.getJSONArray("attachments").objects().any { it.getString("type") != "image" } }
        val item = items[pos]
        // The attachments after the first one; the test expects one added view per entry after the
        // body text.
        val extras = item.getJSONArray("attachments").objects().drop(1)
        val (a, rv) = openNews()
        val r = row(rv, pos)
        val before = rowCounts(r)
        r.findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) != null })
        val lin = a.findViewById<ViewGroup>(R.id.news_details_lin_layout)
        assertEquals(item.getString("title"), lin.text(R.id.news_details_title_txt))
        assertEquals(getSinceTime(item.getString("created")), lin.text(R.id.news_details_created_txt))
        assertEquals(before, detailCounts(lin))
        assertTrue(Host.runUntil { a.findViewById<ImageView>(R.id.news_detail_image).drawable != null })
        // the extra images and videos follow the body, once each
        val added = (lin.indexOfChild(lin.findViewById(R.id.news_details_body)) + 1 until lin.childCount).map { lin.getChildAt(it) }
        // Same order and kind: an image attachment must map to a non-VideoView, and any other type
        // to a VideoView.
        assertEquals(extras.map { it.getString("type") == "image" }, added.map { it !is VideoView })
        assertEquals(extras.filter { it.getString("type") != "image" }.map { it.getString("path") },
            added.filterIsInstance<VideoView>().map { shadowOf(it).videoPath })
        assertTrue(Host.runUntil { added.filterIsInstance<ImageView>().all { it.drawable != null } })

        // a first reaction here is POSTed, a change PUT, as in the list
        val btn = a.findViewById<TextView>(R.id.news_details_like_btn_txt)
        val panel = lin.findViewById<View>(R.id.item_news_likes_layout)
        btn.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        panel.findViewById<View>(R.id.dislike_btn).performClick()
        // The first reaction is a dislike, reflected both on screen and on the server.
        assertTrue(Host.runUntil { detailCounts(lin) == before + dislike })
        assertEquals(before + dislike, news(item.getString("id")).counts())
        btn.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // Changing to like removes the dislike, so the counts become before plus one like only.
        panel.findViewById<View>(R.id.like_btn).performClick()
        assertTrue(Host.runUntil { detailCounts(lin) == before + like })
        assertEquals(R.drawable.ic_like_icon, icon(btn))
        assertEquals(before + like, news(item.getString("id")).counts())

        // the comments from the details are this item's
        openComments(a, a.findViewById(R.id.news_details_comments_btn_txt), item.getJSONArray("comments").length())
        a.findViewById<View>(R.id.close_btn).performClick()
        a.findViewById<View>(R.id.news_details_back_btn).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) == null })
        val back = row(rv, pos)
        assertEquals(before + like, rowCounts(back))
        assertEquals(R.drawable.ic_like_icon, icon(back.findViewById(R.id.item_news_like_btn_txt)))
    }

    @Test
    fun withTheServerUnreachableAChangedReactionOrACommentShowsTheError() {
        signUpFresh()
        val item = page(1).getJSONArray("data").getJSONObject(0)
        val (a, rv) = openNews()
        val before = rowCounts(row(rv, 0))
        row(rv, 0).findViewById<View>(R.id.news_item_image).performClick()
        assertTrue(Host.runUntil { a.findViewById<View>(R.id.news_details_title_txt) != null })
        val lin = a.findViewById<View>(R.id.news_details_lin_layout)
        val btn = a.findViewById<View>(R.id.news_details_like_btn_txt)
        btn.performClick()
        lin.findViewById<View>(R.id.like_btn).performClick()
        assertTrue(Host.runUntil { detailCounts(lin) == before + like })
        val error = a.getString(R.string.error_occured_please_try_again)
        // Stopping the server makes the following requests fail; finally restarts it so later
        // tests still find it listening.
        ShopServer.stop()
        try {
            btn.performClick()
            lin.findViewById<View>(R.id.love_btn).performClick()
            // A changed reaction that fails shows the error toast and leaves the counts at the
            // earlier like.
            assertTrue(Host.runUntil { ShadowToast.getTextOfLatestToast() == error })
            assertEquals(before + like, detailCounts(lin))
            // Clears the toasts so the next wait cannot be satisfied by the first error.
            ShadowToast.reset()
            val list = openComments(a, a.findViewById(R.id.news_details_comments_btn_txt), item.getJSONArray("comments").length())
            sendComment(a, "تعليق ${System.nanoTime()}")
            assertTrue(Host.runUntil { ShadowToast.getTextOfLatestToast() == error })
            assertEquals(item.getJSONArray("comments").length(), list.adapter!!.itemCount)
        } finally { ShopServer.start() }
    }

    @Test
    fun aCommentOrItsWriterIsReportedAfterTheReportDialog() {
        signUpFresh()
        val first = page(1).getJSONArray("data").getJSONObject(0)
        val comments = first.getJSONArray("comments").objects()
        val (a, rv) = openNews()
        val list = openComments(a, row(rv, 0).findViewById(R.id.item_news_comments_btn_txt), comments.size)
        // This account's reports on the server, in the order the server lists them.
        fun mine() = Host.http("GET", "admin/reports").getJSONArray("result").objects().filter { it.getString("senderId") == myId }
        // Opens the first comment's report dialog, taps one choice, and requires the dialog to
        // close.
        fun report(choice: Int) {
            row(list, 0).findViewById<View>(R.id.report_comment_btn).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(d.isShowing)
            d.findViewById<View>(choice).performClick()
            assertFalse(d.isShowing)
        }
        report(R.id.alert_report_cancel)
        Host.runUntil(2) { false }
        // Cancel sends nothing: after two seconds no report from this account exists.
        assertTrue(mine().isEmpty())

        report(R.id.alert_report_comment)
        // The latest dialog after choosing is a separate one, showing while the report is sent and
        // closed once the success toast appears.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(progress.isShowing)
        assertTrue(Host.runUntil(15) { ShadowToast.getTextOfLatestToast() == a.getString(R.string.sent_successfully) })
        assertFalse(progress.isShowing)
        assertEquals(listOf(comments[0].getString("id")), mine().map { it.getString("commentId") })

        report(R.id.alert_report_user)
        assertTrue(Host.runUntil { mine().size == 2 })
        // Reporting the writer adds a second report that holds the comment author's userId.
        assertEquals(comments[0].getString("userId"), mine()[1].getString("userId"))
    }
}
