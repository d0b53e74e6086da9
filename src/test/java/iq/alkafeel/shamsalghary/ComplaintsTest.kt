/*
 * Exercises the complaints and suggestions pages that the home screen opens in its full-screen
 * fragment container, against the server via Host. The open helper clicks a home button and waits
 * for the list fragment, and the row helper finds an entry by body in the adapter's list. The send
 * helper goes from a list's banner to the sending form, optionally feeds a picked image through
 * the activity result, and waits for the outcome toast. The mine helper then checks with a fixed
 * token what the server stored. setUp resets Host and the shared fragment list and flags, so no
 * page or state leaks between tests.
 */
package iq.alkafeel.shamsalghary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import iq.alkafeel.shamsalghary.complaints.ComplaintSendingFR
import iq.alkafeel.shamsalghary.complaints.ComplaintViewFR
import iq.alkafeel.shamsalghary.complaints.ComplaintsFR
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.isAuthing
import iq.alkafeel.shamsalghary.utils.isMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComplaintsTest {
    /**
     * Used only by direct HTTP calls. mine() finds what the app itself sent, so the assertions
     * hold only while this token belongs to the account Host.signIn signs in.
     */
    private val token = "seed-token-1001-0123456789"
    /**
     * Seed complaint bodies: the first has a reply and an image, the second neither. The third is
     * listed only on the we-care page.
     */
    private val seedReplied = "تأخر تسليم طلب بطاقات الأعمال ثلاثة أيام عن الموعد"
    private val seedUnreplied = "لون الطباعة في الأكواب أفتح من التصميم"
    private val seedWeCare = "أقترح إضافة خدمة التوصيل المجاني داخل كربلاء"

    @Before
    fun setUp() {
        // allFragments, isMessaging and isAuthing are shared top-level state. They are cleared so
        // a page or flag from the previous test cannot alter this one.
        Host.prepare(); allFragments.clear(); isMessaging = false; isAuthing = false
    }

    private fun launch(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /**
     * The fragment currently in the full-screen container, or null when none is shown. The tests
     * use it to know which page is on top.
     */
    private fun top(a: MainActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.main_fullscreen_container)
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)
    private fun text(f: Fragment, id: Int) = f.v<TextView>(id).text.toString()
    private fun resId(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /** Clicks a home button and waits for the list page with [body] among its rows; returns the page. */
    private fun open(a: MainActivity, button: Int, body: String? = null): ComplaintsFR {
        a.findViewById<View>(button).performClick()
        // Waits both for the list page and, when a body is given, for that entry to be loaded into
        // it.
        assertTrue(Host.runUntil(20) { top(a) is ComplaintsFR && (body == null || row(top(a)!!, body) != null) })
        return top(a) as ComplaintsFR
    }

    /** The list row showing [body], scrolled into view, or null when the list doesn't hold it. */
    private fun row(page: Fragment, body: String): View? {
        val rv = page.v<RecyclerView>(R.id.complains_rv)
        // The index comes from the adapter's data rather than the views. It is -1 while the
        // adapter is missing or isn't a ComplainsAdapter yet.
        val i = (rv.adapter as? ComplaintsFR.ComplainsAdapter)?.mList?.indexOfFirst { it.body == body } ?: -1
        if (i < 0) return null
        rv.scrollToPosition(i)
        // Waits up to 5 for the scrolled-to holder to be bound.
        Host.runUntil(5) { rv.findViewHolderForAdapterPosition(i) != null }
        // The holder's title must still show the body, so a recycled holder bound to another entry
        // yields null.
        return rv.findViewHolderForAdapterPosition(i)?.itemView
            ?.takeIf { it.findViewById<TextView>(R.id.item_complains_title_txt).text.toString() == body }
    }

    private fun mark(row: View, id: Int) = row.findViewById<View>(id).visibility


    private fun http(method: String, path: String, body: String? = null) = Host.http(method, path, body, token)

    private fun mine(type: Int, body: String): JSONObject? {
        // Asks the server for this account's entries of one type only, then matches by body; null
        // when none matches.
        val list = http("GET", "api-ar/Complaints/myComplaints?type=$type").getJSONArray("result")
        return (0 until list.length()).map { list.getJSONObject(it) }.find { it.getString("body") == body }
    }

    /** Types [body] on the sending page that [page]'s banner opens, optionally picks [image], sends. */
    private fun send(a: MainActivity, page: ComplaintsFR, body: String, image: Uri? = null,
                     check: (ComplaintSendingFR) -> Unit = {}): ComplaintSendingFR {
        page.v<View>(R.id.banner_btn).performClick()
        assertTrue(Host.runUntil { top(a) is ComplaintSendingFR })
        val form = top(a) as ComplaintSendingFR
        form.v<EditText>(R.id.complains_sending_body).setText(body)
        if (image != null) {
            form.v<View>(R.id.add_image_btn).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            assertEquals("image/*", pick.intent.type)
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
            Host.runUntil(1) { false }
        }
        // The caller's checks run on the filled form before it is sent.
        check(form)
        // Cleared so the wait that follows sees only the toast this send produces.
        ShadowToast.reset()
        form.v<View>(R.id.send_complain_btn).performClick()
        assertTrue(Host.runUntil(20) { ShadowToast.getTextOfLatestToast() != null })
        // The form is returned so a caller can confirm it is still on top after a refused send.
        return form
    }

    @Test
    fun leavingBeforeTheLoadedListIsShownIsNoCrash() {
        Host.signIn()
        // The controller is kept so the activity's lifecycle can be driven by hand.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().findViewById<View>(R.id.sections_btn5_complains).performClick()
        c.get().supportFragmentManager.executePendingTransactions()
        assertTrue(top(c.get()) is ComplaintsFR)
        // A real-time sleep lets the background load finish and post its result to the main
        // looper, which has not run yet.
        Thread.sleep(2000) // the list is loaded and handed to the main thread
        c.pause().stop().destroy() // the user leaves before the main thread shows it
        // Running the queued main-thread work after destroy is the whole check: it must not throw.
        Host.runUntil(2) { false }
    }

    @Test
    fun aComplaintWithAGalleryImageIsSentListedAndViewed() {
        Host.signIn()
        val a = launch()
        val page = open(a, R.id.sections_btn5_complains, seedUnreplied)
        assertEquals(a.getString(R.string.complains), text(page, R.id.complains_page_title))

        val image = Uri.parse("content://media.test/images/42")
        // The picked URI is backed by a local PNG so the upload has real bytes.
        shadowOf(a.contentResolver).registerInputStreamSupplier(image) { File("stubs/server/media/blue.png").inputStream() }
        val body = "شكوى مع صورة ${System.nanoTime()}"
        send(a, page, body, image) { form ->
            assertEquals(a.getString(R.string.tell_us_ur_complains_short), text(form, R.id.complains_sending_title))
            assertEquals(a.getString(R.string.thankyou_for_complains), text(form, R.id.complains_sending_thankyou_txt))
            // the picked image is shown on the add-image button, in place of its label
            val addImage = form.v<Button>(R.id.add_image_btn)
            // The left compound drawable carries the picked image, and the label is emptied.
            assertNotNull(addImage.compoundDrawables[0])
            assertEquals("", addImage.text.toString())
        }
        assertEquals(a.getString(R.string.sent_successfully), ShadowToast.getTextOfLatestToast())
        // the server holds it as a type 1 complaint, with the uploaded image as its attachment
        val held = mine(1, body)!!
        val path = held.getJSONArray("attachments").getJSONObject(0).getString("path")
        // The path itself is the failure message, so a wrong prefix shows what came back.
        assertTrue(path, path.startsWith("http://127.0.0.1:8765/uploads/"))
        // The uploaded file must be reachable on the server.
        assertEquals(200, (URL(path).openConnection() as HttpURLConnection).responseCode)

        // back on the list, which now shows it with the attachment mark and no reply mark
        assertTrue(Host.runUntil(20) { top(a) is ComplaintsFR && row(top(a)!!, body) != null })
        val r = row(top(a)!!, body)!!
        assertEquals(View.VISIBLE, mark(r, R.id.item_complains_attach_img))
        // An INVISIBLE arrow means the entry has no reply yet.
        assertEquals(View.INVISIBLE, mark(r, R.id.item_complains_arrow_img))

        r.performClick()
        assertTrue(Host.runUntil { top(a) is ComplaintViewFR })
        val view = top(a)!!
        assertEquals(body, text(view, R.id.complain_view_body_txt))
        // Without a reply, a complaint's view shows the default apology text.
        assertEquals(a.getString(R.string.sorry_for_not_answer), text(view, R.id.complain_view_answer))
        assertTrue(Host.runUntil(20) { view.v<ImageView>(R.id.complain_view_img).drawable != null })
    }

    @Test
    fun thePageFollowsItsTypeAndAGuestGetsTheDialog() {
        val guest = launch()
        // A guest gets the sign-in dialog from both buttons, and no page is pushed.
        for (b in listOf(R.id.sections_btn5_complains, R.id.sections_btn7_wecare)) {
            guest.findViewById<View>(b).performClick()
            Host.runUntil(1) { false }
            val dialog = ShadowDialog.getLatestDialog()!!
            assertEquals(guest.getString(R.string.please_register_first),
                dialog.findViewById<TextView>(R.id.alert_ok_txt_message).text.toString())
            dialog.dismiss()
            assertNull(top(guest))
        }

        Host.signIn()
        val a = launch()
        // The complaints button opens the type 1 list.
        var page = open(a, R.id.sections_btn5_complains, seedReplied)
        assertEquals(a.getString(R.string.with_you_by_second), text(page, R.id.complains_with_you_txt))
        assertEquals(a.getString(R.string.submit_complains), text(page, R.id.complains_banner_title_txt))
        assertEquals(a.getString(R.string.tell_us_ur_complains), text(page, R.id.complains_banner_description_txt))
        assertEquals(a.getString(R.string.prev_complains), text(page, R.id.prev_complains_txt))
        assertEquals(R.drawable.avatar_warn, resId(page.v(R.id.complains_banner_img)))
        // the seed's replied complaint has an image: both marks; the other has neither
        val replied = row(page, seedReplied)!!
        assertEquals(View.VISIBLE, mark(replied, R.id.item_complains_attach_img))
        assertEquals(View.VISIBLE, mark(replied, R.id.item_complains_arrow_img))
        assertEquals(R.drawable.avatar_warn_inv, resId(replied.findViewById(R.id.item_complains_logo_img)))
        val unreplied = row(page, seedUnreplied)!!
        assertEquals(View.INVISIBLE, mark(unreplied, R.id.item_complains_attach_img))
        assertEquals(View.INVISIBLE, mark(unreplied, R.id.item_complains_arrow_img))
        // The we-care entry is absent from the complaints list, so the list follows its type.
        assertNull(row(page, seedWeCare))

        page.v<View>(R.id.complains_back_btn).performClick()
        // The back button removes the page, leaving the container empty.
        assertTrue(Host.runUntil { top(a) == null })
        // The we-care button opens the type 2 list, with its own texts and images.
        page = open(a, R.id.sections_btn7_wecare, seedWeCare)
        assertEquals(a.getString(R.string.suggestions), text(page, R.id.complains_page_title))
        assertEquals(a.getString(R.string.we_care_about_your_opinions), text(page, R.id.complains_with_you_txt))
        assertEquals(a.getString(R.string.submit_suggestion), text(page, R.id.complains_banner_title_txt))
        assertEquals(a.getString(R.string.tell_us_ur_suggestion), text(page, R.id.complains_banner_description_txt))
        assertEquals(a.getString(R.string.prev_suggestions), text(page, R.id.prev_complains_txt))
        assertEquals(R.drawable.avatar_blue_check, resId(page.v(R.id.complains_banner_img)))
        assertEquals(R.drawable.avatar_blue_inv_check, resId(row(page, seedWeCare)!!.findViewById(R.id.item_complains_logo_img)))
        assertNull(row(page, seedReplied))

        // a "suggestion" notification opens the type 0 list: only type 0 entries
        val zero = "مقترح من إشعار ${System.nanoTime()}"
        // A type 0 entry is created directly, since neither home button lists that type.
        http("POST", "api-ar/Complaints", JSONObject().put("type", 0).put("body", zero).toString())
        // Launching with type "suggestion" in the extras opens the type 0 list directly. The body
        // extra is present but not checked.
        val n = launch(Intent(a, MainActivity::class.java).putExtra("type", "suggestion").putExtra("body", "x"))
        assertTrue(Host.runUntil(20) { top(n) is ComplaintsFR && row(top(n)!!, zero) != null })
        assertEquals(n.getString(R.string.suggestions), text(top(n)!!, R.id.complains_page_title))
        // The type 2 seed is absent, so only type 0 entries are shown.
        assertNull(row(top(n)!!, seedWeCare))
        // its unreplied entry is viewed as a suggestion, with the default text
        row(top(n)!!, zero)!!.performClick()
        assertTrue(Host.runUntil { top(n) is ComplaintViewFR })
        // An unreplied suggestion shows the suggestion default text, not the complaint one.
        assertEquals(n.getString(R.string.thankyou_for_suggestion2), text(top(n)!!, R.id.complain_view_answer))
    }

    @Test
    fun aSuggestionWithoutImageIsSentBareAndARefusalKeepsTheForm() {
        Host.signIn()
        val a = launch()
        val page = open(a, R.id.sections_btn7_wecare, seedWeCare)
        val body = "مقترح بلا صورة ${System.nanoTime()}"
        send(a, page, body) { form ->
            assertEquals(a.getString(R.string.tell_us_ur_suggestion_short), text(form, R.id.complains_sending_title))
            assertEquals(a.getString(R.string.thankyou_for_suggestion), text(form, R.id.complains_sending_thankyou_txt))
        }
        assertEquals(a.getString(R.string.sent_successfully), ShadowToast.getTextOfLatestToast())
        // sent as type 2 without attachments
        assertEquals(0, mine(2, body)!!.getJSONArray("attachments").length())
        assertNull(mine(1, body))
        assertTrue(Host.runUntil(20) { top(a) is ComplaintsFR && row(top(a)!!, body) != null })
        assertEquals(View.INVISIBLE, mark(row(top(a)!!, body)!!, R.id.item_complains_attach_img))

        // an empty text without an image is refused by the server: the failure toast, the form stays
        val form = send(a, top(a) as ComplaintsFR, "")
        assertEquals(a.getString(R.string.sent_unsuccessfully), ShadowToast.getTextOfLatestToast())
        Host.runUntil(1) { false }
        // The very same form instance stays on top, so the typed state is kept.
        assertTrue(top(a) === form)
    }

    @Test
    fun aViewShowsTheShopsReplyOrTheDefaultForItsType() {
        Host.signIn()
        val stamp = System.nanoTime()
        val replied = "شكوى لها رد $stamp"
        val suggestion = "مقترح بلا رد $stamp"
        // The attachment points at a seed file already on the server, so no upload is needed.
        val img = JSONArray().put(JSONObject().put("name", "blue.png").put("type", "image/png").put("path", "uploads/seed/blue.png"))
        http("POST", "api-ar/Complaints", JSONObject().put("type", 1).put("body", replied).put("attachments", img).toString())
        http("POST", "api-ar/Complaints", JSONObject().put("type", 2).put("body", suggestion).toString())
        val reply = "تم حل المشكلة $stamp"
        val id = mine(1, replied)!!.getString("id")
        // The reply is sent and returned in the field named "replay".
        assertEquals(reply, http("POST", "admin/complaints/$id/reply", JSONObject().put("replay", reply).toString())
            .getJSONObject("result").getString("replay"))

        val a = launch()
        val page = open(a, R.id.sections_btn5_complains, replied)
        assertEquals(View.VISIBLE, mark(row(page, replied)!!, R.id.item_complains_arrow_img))
        row(page, replied)!!.performClick()
        assertTrue(Host.runUntil { top(a) is ComplaintViewFR })
        var view = top(a)!!
        assertEquals(replied, text(view, R.id.complain_view_body_txt))
        assertEquals(reply, text(view, R.id.complain_view_answer))
        // A complaint's banner is tinted app_orange.
        assertEquals(ContextCompat.getColor(a, R.color.app_orange), view.v<View>(R.id.banner_message).backgroundTintList!!.defaultColor)
        assertTrue(Host.runUntil(20) { view.v<ImageView>(R.id.complain_view_img).drawable != null })

        // back to the list (the view was added over it), then the we-care list's unreplied suggestion
        view.v<View>(R.id.complaint_view_backbtn).performClick()
        assertTrue(Host.runUntil { top(a) is ComplaintsFR })
        top(a)!!.v<View>(R.id.complains_back_btn).performClick()
        assertTrue(Host.runUntil { top(a) == null })
        row(open(a, R.id.sections_btn7_wecare, suggestion), suggestion)!!.performClick()
        assertTrue(Host.runUntil { top(a) is ComplaintViewFR })
        view = top(a)!!
        assertEquals(a.getString(R.string.thankyou_for_suggestion2), text(view, R.id.complain_view_answer))
        // A suggestion's banner is tinted suggestion_banner_blue. Its back button reads
        // "suggestions", and with no attachment no image is loaded.
        assertEquals(ContextCompat.getColor(a, R.color.suggestion_banner_blue),
            view.v<View>(R.id.banner_message).backgroundTintList!!.defaultColor)
        assertEquals(a.getString(R.string.suggestions), view.v<Button>(R.id.complaint_view_backbtn).text.toString())
        assertNull(view.v<ImageView>(R.id.complain_view_img).drawable)
    }
}
