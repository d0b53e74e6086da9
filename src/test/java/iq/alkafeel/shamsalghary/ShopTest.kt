/*
 * Robolectric tests drive MainActivity through the shop, running against ShopServer: category and
 * product pages, the order form, new offers and the user's own offers, and the list and details of
 * the user's orders. Each test clicks through real views and waits with Host.runUntil. It then
 * checks what the screens show against what the server returns for the same query, and checks
 * orders it places by reading them back through api(). Helpers at the bottom fetch the newest
 * fragment of a type and find or bind list rows. They also reproduce the form's price arithmetic
 * and send an order through its confirmation and success dialogs. The tests that place orders put
 * a System.nanoTime() value in the order name, so lookups by name find only that run's orders.
 */
package iq.alkafeel.shamsalghary

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.orders.MyOrderDetailsFR
import iq.alkafeel.shamsalghary.orders.MyOrdersFR
import iq.alkafeel.shamsalghary.sections.*
import iq.alkafeel.shamsalghary.utils.allFragments
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.server.ShopServer

/** The shop (PLAN.md jobs 7 to 10): products, ordering, offers, my orders. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * allFragments is shared between tests, so it is emptied here to keep entries from an earlier
     * test's activities out of it.
     */
    @Before
    fun setUp() { Host.prepare(); allFragments.clear() }

    @Test
    fun productsFromCategoriesToDetails() {
        val a = launch()
        click(a, R.id.sections_btn1_products)
        // The page and its RecyclerView are looked up once; later waits keep reading this same
        // view.
        val rv = top<OurProductsFR>(a).v<RecyclerView>(R.id.section_rv)
        val all = categories("")
        // Worked example of the pairing: 5 categories give (5+1)/2 = 3 rows, and 6 categories give
        // 3 rows too.
        val n = all.length()
        val rows = (n + 1) / 2
        // two categories a row; scrolling to the end brings the next page, until all are in and no more
        wait(30) { val c = rv.adapter?.itemCount ?: 0; if (c > 0) rv.scrollToPosition(c - 1); c == rows }
        // Two more seconds of running confirm that the row count stays at rows, with no further
        // page loaded.
        Host.runUntil(2) { false }
        assertEquals(rows, rv.adapter!!.itemCount)
        val last = holder(rv, rows - 1)
        // The last row opens with the category at index n-1-(n-1)%2. For n=5 that is 4-0=4, so row
        // 3 holds only index 4. For n=6 it is 5-1=4, so row 3 holds indexes 4 and 5.
        assertEquals(name(all, n - 1 - (n - 1) % 2), text(last, R.id.title_txt1))
        // With an odd count, the last row's second slot has no category, so it is hidden.
        assertEquals(if (n % 2 == 1) View.GONE else View.VISIBLE, last.findViewById<View>(R.id.title_txt2).visibility)
        val first = holder(rv, 0)
        assertEquals(listOf(name(all, 0), name(all, 1)), listOf(text(first, R.id.title_txt1), text(first, R.id.title_txt2)))
        // Images load later than the text, so the test waits for the first one to appear.
        wait { first.findViewById<ImageView>(R.id.img1).drawable != null }

        // Once openProduct returns, every page on the way is still in the fragment manager, which
        // lets the back-button labels be compared below.
        val (d, p) = openProduct(a)
        // the way there, each back button labelled with the page before
        assertEquals(top<OurProductsFR>(a).t(R.id.page_title2), top<SubCategoryFR>(a).t(R.id.subcat_backbtn))
        assertEquals(name(all, 0), top<CertainProductsFR>(a).t(R.id.certain_product_backbtn))
        assertEquals(p.getString("categoryName"), d.t(R.id.detail_product_backbtn))
        assertEquals(listOf(p.getString("name"), p.getString("description")), listOf(d.t(R.id.product_name_txt), d.t(R.id.product_description_txt)))
        // the pager: the video in a VideoView, each attachment an image; a dot a page, the current one lit
        val pager = d.v<ViewPager>(R.id.product_details_pager)
        // One page for the video plus one per attachment; with 3 attachments that makes 4 pages.
        val pages = p.getJSONArray("attachments").length() + 1
        wait { pager.childCount == pages }
        // Each page's view is a container whose first child is the VideoView or the ImageView.
        val views = (0 until pages).map { (pager.getChildAt(it) as ViewGroup).getChildAt(0) }
        assertEquals(listOf(p.getString("videoUrl")), views.filterIsInstance<VideoView>().map { shadowOf(it).videoPath })
        assertEquals(pages - 1, views.filterIsInstance<ImageView>().size)
        val dots = d.v<LinearLayout>(R.id.product_details_indicator)
        fun lit() = (0 until dots.childCount).map { dots.getChildAt(it).alpha == 1f }
        // The dots are told apart by alpha: 1f for the current page, any other value for the rest.
        assertEquals(List(pages) { it == 0 }, lit())
        wait(25) { pager.currentItem == 1 } // slides by itself
        assertEquals(List(pages) { it == 1 }, lit())
        // the sizes spinner switches price, discount and minimum
        val sizes = p.getJSONArray("sizes")
        // Index 1 comes first so that the later pick of 0 is a change from the current selection.
        for (i in listOf(1, 0)) {
            val s = sizes.getJSONObject(i)
            d.v<Spinner>(R.id.product_sizes_spinner).setSelection(i)
            // The price text is the size's price, a space, and a fixed suffix; waiting for it
            // shows that the page has switched to that size.
            wait { d.t(R.id.product_price_txt) == "${s.getInt("price")} د.ع. " }
            // The discount text carries extra whitespace, hence the trim.
            assertEquals(listOf("${s.getInt("discount")} %", "${s.getInt("minNoSale")}", s.getString("description")),
                listOf(d.t(R.id.product_disaccount_txt).trim(), d.t(R.id.product_min_count_txt), d.t(R.id.size_description_txt)))
        }
        // back from the details: its pager slides no more
        val page = pager.currentItem
        d.v<View>(R.id.detail_product_backbtn).performClick()
        // Eleven seconds without the pager moving stand for "no longer sliding"; assertFalse fails
        // if it moves at any point.
        assertFalse(Host.runUntil(11) { pager.currentItem != page })
    }

    @Test
    fun bookAProductAndFindItInMyOrders() {
        val a = launch(signedIn = true)
        val (d, p) = openProduct(a)
        // The first two sizes of the product the helper opened; s1 is the one picked before
        // booking.
        val (s0, s1) = p.getJSONArray("sizes").let { it.getJSONObject(0) to it.getJSONObject(1) }
        val (min0, min1) = s0.getInt("minNoSale") to s1.getInt("minNoSale")
        d.v<Spinner>(R.id.product_sizes_spinner).setSelection(1)
        wait { d.t(R.id.product_price_txt).startsWith("${s1.getInt("price")}") }
        d.v<View>(R.id.book_now_btn).performClick()
        val b = top<ProductBookFR>(a)
        // the size picked on the details comes with its box at its minimum; another one is added from the spinner
        val boxes = b.v<LinearLayout>(R.id.sizes_container_layout)
        // The form adds its first box asynchronously, so the test waits until exactly one is in.
        wait { boxes.childCount == 1 }
        assertEquals(s1.getString("name"), text(boxes.getChildAt(0), R.id.order_size_txt))
        val count1 = boxes.getChildAt(0).findViewById<EditText>(R.id.order_count_txt)
        assertEquals("$min1", count1.text.toString())
        // Both sides are compared as formatted strings: the expected pair goes through
        // totals(vararg) and the form's pair is read with totals(b).
        assertEquals(totals(line(s1, min1)), totals(b))
        // With s1 already in a box, position 1 of the form's spinner adds s0, which the next check
        // confirms.
        b.v<Spinner>(R.id.spinner).setSelection(1)
        wait { boxes.childCount == 2 }
        assertEquals(s0.getString("name"), text(boxes.getChildAt(1), R.id.order_size_txt))
        // in the first box: a count below the minimum is put back when the field is left; a larger one changes the totals
        count1.requestFocus()
        // This relies on min1 being greater than 5. Moving focus away is what triggers the check,
        // and it puts back min1 and shows a toast.
        count1.setText("5")
        b.v<View>(R.id.order_notice_txt).requestFocus()
        assertEquals("$min1", count1.text.toString())
        assertEquals("${a.getString(R.string.minimum_coun_is)} $min1", ShadowToast.getTextOfLatestToast())
        // Fifty above the minimum keeps the count valid while changing the totals; a size priced
        // 36000 with minimum 12 would give 62 × 3000 = 186000.
        val qty1 = min1 + 50
        count1.setText("$qty1")
        assertEquals(totals(line(s1, qty1), line(s0, min0)), totals(b))
        // an image, uploaded before the order (picked as a plain path: the host decodes no content:// preview)
        val png = File(a.cacheDir, "order.png").also { File("stubs/server/media/blue.png").copyTo(it, true) }
        b.v<View>(R.id.order_add_image_txt).performClick()
        // generateSequence stops at the first null, so if no GET_CONTENT activity was started,
        // first() throws NoSuchElementException.
        val pick = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(png.absolutePath)))
        assertEquals(View.VISIBLE, b.v<View>(R.id.book_peoduct_preview_image).visibility)
        // The nanoTime suffix makes the name unique on the server, so single() below finds exactly
        // this order.
        val name = "طلب تجربة ${System.nanoTime()}"
        b.v<EditText>(R.id.order_name_txt).setText(name)
        b.v<EditText>(R.id.order_phone_txt2).setText("07800000002")
        b.v<EditText>(R.id.order_notice_txt).setText("ملاحظة $name")
        send(a, b)
        val o = myOrders(name).single()
        val carts = o.getJSONArray("carts").let { c -> (0 until c.length()).map { c.getJSONObject(it) } }
        // Carts follow the order of the boxes, s1 then s0, and the server returns their quantities
        // as strings.
        assertEquals(listOf(s1.getString("id") to "$qty1", s0.getString("id") to "$min0"), carts.map { it.getString("productSizeId") to it.getString("qty") })
        assertEquals(listOf("07800000002", "ملاحظة $name", false), listOf(o.getString("recipientPhoneNo2"), o.getString("note"), o.getBoolean("fromOffers")))
        // The image is checked by downloading the stored URL and comparing bytes with the file
        // that was picked.
        assertTrue(URL(o.getString("imageUrl")).readBytes().contentEquals(png.readBytes()))
        // The server's after-discount total must equal the sum of the after-discount parts of both
        // lines, as line() computes them.
        assertEquals(line(s1, qty1).second + line(s0, min0).second, o.getInt("totalPriceAfterDiscount"))
        // the success dialog's button closes the form; my orders lists the new order
        tap(R.id.alert_ok_btn)
        click(a, R.id.main_home_btn)
        click(a, R.id.sections_btn2_my_orders)
        // orderRows binds every row, so the new order is found even when it lies off screen.
        assertTrue(orderRows(a).any { text(it, R.id.my_orders_item_title_txt) == name })
    }

    @Test
    fun theOrderFormRefusesWhatIsIncomplete() {
        val a = launch(signedIn = true)
        val (d, p) = openProduct(a)
        d.v<View>(R.id.book_now_btn).performClick()
        val b = top<ProductBookFR>(a)
        val boxes = b.v<LinearLayout>(R.id.sizes_container_layout)
        wait { boxes.childCount == 1 }
        val nameTxt = b.v<EditText>(R.id.order_name_txt)
        val sendBtn = b.v<View>(R.id.send_order_btn)
        // a name of 3 letters keeps sending off; 4 let it ask, and cancel gives the button back
        nameTxt.setText("abc")
        val before = ShadowDialog.getLatestDialog()
        sendBtn.performClick()
        assertEquals(a.getString(R.string.please_fill_all_feilds), ShadowToast.getTextOfLatestToast())
        // The same dialog instance as before means that no confirmation opened.
        assertTrue(ShadowDialog.getLatestDialog() === before)
        nameTxt.setText("abcd")
        sendBtn.performClick()
        assertNotSame(before, ShadowDialog.getLatestDialog())
        tap(R.id.alert_cancel_btn)
        // Cancelling the confirmation leaves the send button usable again.
        assertTrue(sendBtn.isActivated)
        // a count below the minimum, or none, left in its field stops the sending
        val name = "طلب ناقص ${System.nanoTime()}"
        nameTxt.setText(name)
        // "1" is tested as a count below the minimum and "" as no count. The order is confirmed
        // each time and should still be refused.
        for (count in listOf("1", "")) {
            boxes.getChildAt(0).findViewById<EditText>(R.id.order_count_txt).setText(count)
            // Counting toasts stops the previous round's identical toast from satisfying this
            // round's wait.
            val shown = ShadowToast.shownToastCount()
            sendBtn.performClick()
            tap(R.id.alert_ok_btn)
            wait { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == a.getString(R.string.there_is_less_thn_minimum) }
            assertTrue(sendBtn.isActivated)
        }
        // Two seconds of running give a wrongly sent order time to reach the server before the
        // name lookup.
        Host.runUntil(2) { false }
        assertTrue(myOrders(name).isEmpty())
        // deleting the only size empties the totals, turns sending off and gives the size back to the spinner
        boxes.getChildAt(0).findViewById<View>(R.id.size_delete_btn).performClick()
        assertEquals(0, boxes.childCount)
        assertEquals(totals(0 to 0), totals(b))
        assertFalse(sendBtn.isActivated)
        // The spinner then holds every size of the product plus one extra entry, so its count is
        // the number of sizes plus one.
        assertEquals(p.getJSONArray("sizes").length() + 1, b.v<Spinner>(R.id.spinner).adapter.count)
    }

    @Test
    fun newOffersCountDownAndOpenWithTheirDiscount() {
        val a = launch()
        click(a, R.id.new_offers_btn)
        val f = top<OffersFR>(a)
        assertEquals(a.getString(R.string.new_offers), f.t(R.id.offers_page_title_txt))
        // The server's current list of new offers is fetched here, so the checks below compare the
        // screen with it.
        val offers = api("GET", "api-as/Offers/newOffers").getJSONArray("result")
        val rv = f.v<RecyclerView>(R.id.offers_rv)
        wait { rv.adapter?.itemCount == offers.length() }
        val row = holder(rv, 0)
        val o = offers.getJSONObject(0)
        assertEquals(listOf(o.getString("titel"), "${o.getString("offerValue")} %"),
            listOf(text(row, R.id.item_offer_title_txt), text(row, R.id.item_offer_discount_txt)))
        // days :hours:minutes:seconds to the expiry, moving each second
        val left = Regex("(\\d+) :(\\d\\d):(\\d\\d):(\\d\\d)")
        // The countdown text appears after the row is bound, so the test waits for the pattern
        // before parsing it.
        wait { left.matches(text(row, R.id.item_offer_expiryTxt)) }
        val shown = text(row, R.id.item_offer_expiryTxt)
        // Days, hours, minutes and seconds become milliseconds; "2 :03:04:05" gives
        // ((2*24+3)*60+4)*60000 + 5*1000 = 183,845,000.
        val ms = left.matchEntire(shown)!!.groupValues.drop(1).map { it.toLong() }
            .let { (d, h, m, s) -> ((d * 24 + h) * 60 + m) * 60_000 + s * 1000 }
        val expiry = date(o.getString("expiryDate")).time
        // The ten-second margin allows for the time that passed between the row being drawn and
        // this check.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - ms) < 10_000)
        wait(5) { text(row, R.id.item_offer_expiryTxt) != shown }
        // written on the UI thread: while the main looper waits, the row waits too
        val still = text(row, R.id.item_offer_expiryTxt)
        Thread.sleep(1500)
        assertEquals(still, text(row, R.id.item_offer_expiryTxt))
        // the offer's product, its discount on every size
        row.performClick()
        val d = top<ProductDetailsFR>(a)
        // The details' back button is labelled with the page it came from, here the new offers
        // title.
        assertEquals(a.getString(R.string.new_offers), d.t(R.id.detail_product_backbtn))
        val sizes = o.getJSONObject("product").getJSONArray("sizes")
        for (i in 0 until sizes.length()) {
            d.v<Spinner>(R.id.product_sizes_spinner).setSelection(i)
            wait { d.t(R.id.product_price_txt) == "${sizes.getJSONObject(i).getInt("price")} د.ع. " }
            assertEquals("${o.getString("offerValue")} %", d.t(R.id.product_disaccount_txt).trim())
        }
        // closed, the countdown stops
        click(a, R.id.main_home_btn)
        // The offers fragment's view is gone once home is shown; the row object is kept only to
        // read its last text.
        wait { f.view == null }
        Host.runUntil(1) { false }
        val last = text(row, R.id.item_offer_expiryTxt)
        // The text read after a one-second settle must stay the same for two more seconds.
        Host.runUntil(2) { false }
        assertEquals(last, text(row, R.id.item_offer_expiryTxt))
        // the server unreachable: the offers screen opens and the app goes on
        var crash: Throwable? = null
        // The default handler is swapped so that an exception on any thread is recorded here
        // instead of going unseen.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        ShopServer.stop()
        try {
            click(a, R.id.new_offers_btn)
            top<OffersFR>(a)
            // The wait ends early if a crash is recorded and otherwise runs its three seconds.
            Host.runUntil(3) { crash != null }
            assertNull(crash)
        } finally { ShopServer.start(); Thread.setDefaultUncaughtExceptionHandler(handler) }
    }

    @Test
    fun myOfferIsOrderedFromOffers() {
        val a = launch(signedIn = true)
        click(a, R.id.sections_btn6_offers)
        val f = top<OffersFR>(a)
        assertEquals(a.getString(R.string.my_offeres), f.t(R.id.offers_page_title_txt))
        // The server's list of the user's own offers; the first one is the offer the test orders.
        val offers = api("GET", "api-as/Offers/myOffers").getJSONArray("result")
        val rv = f.v<RecyclerView>(R.id.offers_rv)
        wait { rv.adapter?.itemCount == offers.length() }
        val o = offers.getJSONObject(0)
        val v = o.getInt("offerValue")
        assertEquals(listOf(o.getString("titel"), "$v %"), listOf(R.id.item_offer_title_txt, R.id.item_offer_discount_txt).map { text(holder(rv, 0), it) })
        holder(rv, 0).performClick()
        val d = top<ProductDetailsFR>(a)
        wait { d.t(R.id.product_disaccount_txt).trim() == "$v %" }
        d.v<View>(R.id.book_now_btn).performClick()
        val b = top<ProductBookFR>(a)
        val s = o.getJSONObject("product").getJSONArray("sizes").getJSONObject(0)
        val min = s.getInt("minNoSale")
        wait { b.v<LinearLayout>(R.id.sizes_container_layout).childCount == 1 }
        // line() gets the offer's value as its discount, rather than the size's own discount.
        assertEquals(totals(line(s, min, v)), totals(b))
        val name = "طلب عرض ${System.nanoTime()}"
        b.v<EditText>(R.id.order_name_txt).setText(name)
        send(a, b)
        val order = myOrders(name).single()
        assertTrue(order.getBoolean("fromOffers"))
        assertEquals("$v", order.getJSONArray("carts").getJSONObject(0).getString("discount"))
        assertEquals(line(s, min, v).second, order.getInt("totalPriceAfterDiscount"))
    }

    @Test
    fun myOrdersDetailsAndRepeat() {
        val name = "طلب منتهٍ ${System.nanoTime()}"
        // Status 4 is shown as the finished state, under_done, which is checked further down.
        api("POST", "admin/orders/${placeOrder(name)}/status", """{"status":4}""")
        val a = launch(signedIn = true)
        click(a, R.id.sections_btn2_my_orders)
        val rows = orderRows(a)
        // current orders (statuses 0 to 3) under the first heading, the former ones under the second
        val status = R.id.my_orders_item_status_txt
        assertEquals(a.getString(R.string.my_current_orders), text(rows[0], R.id.my_orders_item_section_title_txt))
        val former = rows.indexOfFirst { text(it, R.id.my_orders_item_section_title_txt) == a.getString(R.string.my_former_orders) }
        val current = listOf(R.string.under_review, R.string.under_design, R.string.under_printing, R.string.under_delivery).map { a.getString(it) }
        // Rows 0 and former are the headings and are skipped. Every row before the second heading
        // must show a current status, and every row after it must not.
        rows.forEachIndexed { i, r -> if (i != 0 && i != former) assertEquals(i < former, text(r, status) in current) }
        val o = myOrders(name).single()
        val mine = rows.indexOfFirst { text(it, R.id.my_orders_item_title_txt) == name }
        assertTrue(mine > former)
        assertEquals(a.getString(R.string.under_done), text(rows[mine], status))
        // The status label's colour is read from its background tint, not from its text.
        assertEquals(a.getColor(R.color.order_under_done), rows[mine].findViewById<View>(status).backgroundTintList!!.defaultColor)
        // The date is formatted with an Arabic locale, so day and month names are in Arabic.
        assertEquals(SimpleDateFormat("EEEE, d MMM yyyy, h:mm a", Locale("ar")).format(date(o.getString("created"))),
            text(rows[mine], R.id.my_orders_item_date_txt))
        // For example, 36000 formats as "36,000" followed directly by the iqd string, with no
        // space between.
        val total = String.format(Locale.US, "%,d", o.getInt("totalPriceAfterDiscount")) + a.getString(R.string.iqd)
        assertEquals(total, text(rows[mine], R.id.my_orders_item_price_txt))
        // a heading opens nothing; an order its details, both phones among them
        holder(top<MyOrdersFR>(a).v(R.id.my_orders__rv), 0).performClick()
        Host.runUntil(1) { false }
        assertTrue(a.supportFragmentManager.fragments.none { it is MyOrderDetailsFR })
        holder(top<MyOrdersFR>(a).v(R.id.my_orders__rv), mine).performClick()
        val det = top<MyOrderDetailsFR>(a)
        // The two phone numbers are the ones placeOrder sends.
        assertEquals(listOf(name, o.getString("deliveryAddress"), "07700000001", "07800000002", o.getString("note"), total),
            listOf(R.id.order_details_name_txt, R.id.order_address_txt, R.id.order_phone_txt, R.id.order_phone2_txt,
                R.id.order_note_txt, R.id.order_price_txt).map { det.t(it) })
        val line = det.v<LinearLayout>(R.id.sizes_container_layout).getChildAt(0)
        val cart = o.getJSONArray("carts").getJSONObject(0)
        assertEquals(listOf(cart.getString("productSizeName"), cart.getString("qty")),
            listOf(text(line, R.id.order_detail_size_txt), text(line, R.id.order_detail_count_txt)))
        // repeat asks, then reports success; the new order is listed
        assertEquals(a.getString(R.string.resent_successfully), repeat(a, det, ask = true))
        click(a, R.id.main_home_btn)
        click(a, R.id.sections_btn2_my_orders)
        // The two rows with this name are the repeat, now under review in the current list,
        // followed by the original finished order in the former list.
        assertEquals(listOf(R.string.under_review, R.string.under_done).map { a.getString(it) },
            orderRows(a).filter { text(it, R.id.my_orders_item_title_txt) == name }.map { text(it, status) })
    }

    @Test
    fun onlyAFinishedOrderIsRepeated() {
        val name = "طلب للتكرار ${System.nanoTime()}"
        val id = placeOrder(name)
        val a = launch(signedIn = true)
        // Each call goes home and back, so the orders list is loaded again and shows the order's
        // latest status.
        fun open(): MyOrderDetailsFR {
            click(a, R.id.main_home_btn)
            click(a, R.id.sections_btn2_my_orders)
            val pos = orderRows(a).indexOfFirst { text(it, R.id.my_orders_item_title_txt) == name }
            holder(top<MyOrdersFR>(a).v(R.id.my_orders__rv), pos).performClick()
            return top<MyOrderDetailsFR>(a)
        }
        // under review: no repeat button
        val review = open()
        assertEquals(a.getString(R.string.under_review), review.t(R.id.order_status_txt))
        assertEquals(View.GONE, review.v<View>(R.id.resend_order_btn).visibility)
        // finished when the list was loaded, then moved on by the shop: the repeat is refused
        api("POST", "admin/orders/$id/status", """{"status":4}""")
        val done = open()
        // Moving the order back to status 3 after loading means the server, not the page, decides
        // the refusal.
        api("POST", "admin/orders/$id/status", """{"status":3}""")
        assertEquals(a.getString(R.string.resent_filedfully), repeat(a, done, ask = false))
        // The refused repeat created no second order.
        assertEquals(1, myOrders(name).size)
    }

    @Test
    fun refusalsAreShownAndTheOrderCanBeSentAgain() {
        // a session the server no longer knows
        Host.store(Host.signUp("+96479" + (10000000..99999999).random()).put("accessToken", "tok_not_known_to_the_server"))
        val a = launch()
        val (d, _) = openProduct(a)
        d.v<View>(R.id.book_now_btn).performClick()
        val b = top<ProductBookFR>(a)
        wait { b.v<LinearLayout>(R.id.sizes_container_layout).childCount == 1 }
        b.v<View>(R.id.send_order_btn).performClick()
        tap(R.id.alert_ok_btn)
        // The order is rejected for the unknown token, and the form reports it with a toast.
        wait { ShadowToast.getTextOfLatestToast() == a.getString(R.string.sent_unsuccessfully) }
        // After a failure the send button must be both active and clickable again, so the user can
        // retry.
        assertTrue(b.v<View>(R.id.send_order_btn).let { it.isActivated && it.isClickable })
        click(a, R.id.main_home_btn)
        click(a, R.id.sections_btn2_my_orders)
        val orders = top<MyOrdersFR>(a)
        wait { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_occured_please_try_again) }
        // Even on error, the list's progress bar is hidden.
        assertEquals(View.GONE, orders.v<View>(R.id.my_orders_progbar).visibility)
    }

    @Test
    fun productsLeftWhileTheyLoad() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        click(a, R.id.sections_btn1_products)
        holder(top<OurProductsFR>(a).v(R.id.section_rv), 0).findViewById<View>(R.id.sections_btn1).performClick()
        holder(top<SubCategoryFR>(a).v(R.id.sub_section_rv), 0).findViewById<View>(R.id.sections_btn1).performClick()
        a.supportFragmentManager.executePendingTransactions() // the product list opens and reads its products on its thread
        // Half a second lets the list's background read finish before the activity goes away.
        Thread.sleep(500)
        c.pause().stop().destroy() // the app is closed before they are shown
        shadowOf(Looper.getMainLooper()).idle() // their result finds no page, and nothing fails
    }

    @Test
    fun guestsAreAskedToRegister() {
        val a = launch()
        // Both the my-orders and the offers buttons must ask a guest to register.
        for (id in listOf(R.id.sections_btn2_my_orders, R.id.sections_btn6_offers)) asksToRegister(a) { click(a, id) }
        val (d, _) = openProduct(a)
        asksToRegister(a) { d.v<View>(R.id.book_now_btn).performClick() }
        assertTrue(a.supportFragmentManager.fragments.none { it is MyOrdersFR || it is OffersFR || it is ProductBookFR })
    }

    /**
     * Signing in happens before the activity is built, so it starts with the session already
     * stored.
     */
    private fun launch(signedIn: Boolean = false): MainActivity {
        if (signedIn) Host.signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The default limit is 20 seconds, and a condition that never holds fails the test.
     */
    private fun wait(seconds: Long = 20, done: () -> Boolean) = assertTrue(Host.runUntil(seconds, done))
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Clicks a view in the latest dialog; it throws if no dialog has been shown or the view is
     * missing.
     */
    private fun tap(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    /**
     * Finds a view inside a fragment's view; requireView throws when the fragment has no view.
     */
    private fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)
    private fun Fragment.t(id: Int) = v<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun name(arr: JSONArray, i: Int) = arr.getJSONObject(i).getString("name")
    /**
     * The server's timestamps carry no zone, so they are read in the device's default zone.
     */
    private fun date(s: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(s)!!

    private inline fun <reified T : Fragment> top(a: MainActivity): T {
        // The test waits for a T that has a view. It then returns the last T in the manager's
        // list, the one added most recently among those kept.
        wait { a.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return a.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    private fun holder(rv: RecyclerView, pos: Int): View {
        // Scrolling is repeated on each check, because a holder exists only for a position that
        // has been laid out.
        wait { rv.scrollToPosition(pos); rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Home's products → the first category (it has subcategories) → its first subcategory → its first product. */
    private fun openProduct(a: MainActivity): Pair<ProductDetailsFR, JSONObject> {
        // Opens the products page only if it is not open yet, since
        // productsFromCategoriesToDetails is already on it when it calls this.
        if (a.supportFragmentManager.fragments.none { it is OurProductsFR }) click(a, R.id.sections_btn1_products)
        val parent = categories("").getJSONObject(0)
        // The first category must be a parent with subcategories, or the clicks below would lead
        // to a different page.
        assertFalse(parent.getBoolean("haveProducts"))
        holder(top<OurProductsFR>(a).v(R.id.section_rv), 0).findViewById<View>(R.id.sections_btn1).performClick()
        // The query ends in "&" so that categories() can append pageSize to it.
        val sub = categories("ParentId=${parent.getInt("id")}&").getJSONObject(0)
        assertTrue(sub.getBoolean("haveProducts"))
        holder(top<SubCategoryFR>(a).v(R.id.sub_section_rv), 0).findViewById<View>(R.id.sections_btn1).performClick()
        holder(top<CertainProductsFR>(a).v(R.id.certain_product_rv), 0).performClick()
        val d = top<ProductDetailsFR>(a)
        // A non-empty price means the product's data has reached the page.
        wait { d.t(R.id.product_price_txt).isNotEmpty() }
        // Returns the server's first product of that subcategory, the same one as the row that was
        // clicked.
        return d to sub.getJSONArray("products").getJSONObject(0)
    }

    /** Every row of my orders, bound by the list's own adapter. */
    private fun orderRows(a: MainActivity): List<View> {
        val rv = top<MyOrdersFR>(a).v<RecyclerView>(R.id.my_orders__rv)
        wait { rv.adapter != null }
        // The cast lets createViewHolder and bindViewHolder accept the adapter's own holder type.
        @Suppress("UNCHECKED_CAST") val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A new holder is created with view type 0 for each position and bound directly, bypassing
        // the RecyclerView's layout. This reaches every row, off screen or not.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, 0).also { ad.bindViewHolder(it, i) }.itemView }
    }

    private fun repeat(a: Activity, det: MyOrderDetailsFR, ask: Boolean): String {
        // The click opens a confirmation AlertDialog, which is read right after.
        det.v<View>(R.id.resend_order_btn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With ask false, only the message check is skipped; the positive button is still pressed.
        if (ask) assertEquals(a.getString(R.string.dear_user_sure_order_repeating), shadowOf(dialog).message.toString())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // The result is a newer AlertDialog, so the test waits until the latest one is no longer
        // the confirmation.
        wait { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /** A size line as ProductBookFR prices it: piece = price / minimum; total, and total less the discount. */
    private fun line(s: JSONObject, qty: Int, discount: Int = s.getInt("discount")) =
        (s.getInt("price") / s.getInt("minNoSale") * qty).let { it to it - it * discount / 100 }

    /**
     * The totals and the after-discount values are each summed, then formatted with grouping
     * commas and the suffix. For example, (36000, 32400) becomes "36,000" and "32,400", each
     * followed by a space and the suffix.
     */
    private fun totals(vararg lines: Pair<Int, Int>) =
        listOf(lines.sumOf { it.first }, lines.sumOf { it.second }).map { String.format(Locale.US, "%,d د.ع. ", it) }

    /**
     * The form's two totals, read in the same order that totals(vararg) produces.
     */
    private fun totals(b: ProductBookFR) = listOf(b.t(R.id.order_total_price_txt), b.t(R.id.order_total_price_afte_discount_txt))

    private fun send(a: Activity, b: ProductBookFR) {
        b.v<View>(R.id.send_order_btn).performClick()
        tap(R.id.alert_ok_btn)
        // The safe calls allow for a dialog without that title view while the test waits for the
        // success dialog.
        wait { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alert_ok_txt_title)?.text?.toString() == a.getString(R.string.sent_successfully) }
    }

    private fun asksToRegister(a: Activity, click: () -> Unit) {
        // The dialog from before the click is kept, so that assertNotSame proves the click opened
        // a new one.
        val before = ShadowDialog.getLatestDialog()
        click()
        Host.runUntil(1) { false }
        val dialog = ShadowDialog.getLatestDialog()
        assertNotSame(before, dialog)
        assertEquals(a.getString(R.string.please_register_first), text(dialog.window!!.decorView, R.id.alert_ok_txt_message))
        // The dialog is dismissed so that the next check in guestsAreAskedToRegister starts from a
        // closed screen.
        dialog.dismiss()
    }

    /** The backend replacement, as user 1001. */
    private fun api(method: String, path: String, body: String? = null) = Host.http(method, path, body, "seed-token-1001-0123456789")

    /**
     * q is either empty or ends in "&"; pageSize=100 asks for up to 100 categories in one page.
     */
    private fun categories(q: String) = api("GET", "api-as/Categories?${q}pageSize=100").getJSONObject("result").getJSONArray("data")
    /**
     * The user's whole order list is fetched, then narrowed to the orders with exactly this name.
     */
    private fun myOrders(name: String) = api("GET", "api-ar/Orders/myOrders").getJSONArray("result")
        .let { r -> (0 until r.length()).map { r.getJSONObject(it) }.filter { it.getString("orderName") == name } }

    /** An order of twelve white mugs with both phones and a note, as the app posts it; returns its id. */
    private fun placeOrder(name: String): String {
        // The body is sent as written: the quantity and price as strings, the discount as a number
        // and the image URL empty.
        val body = """{"orderName":"$name","deliveryAddress":"كربلاء - شارع السدرة","recipientPhoneNo1":"07700000001",
            "recipientPhoneNo2":"07800000002","note":"ملاحظة $name","imageUrl":"","fromOffers":false,
            "carts":[{"productSizeId":"510","qty":"12","price":"36000","discount":0}]}"""
        // The new order's id is read from result.id and returned for the status changes.
        return api("POST", "api-ar/Orders", body).getJSONObject("result").getString("id")
    }
}
