/*
 * Drives the chat screen through Robolectric the way a user reaches it, from the home screen's
 * online button, and checks each step against what the server holds. Each test signs up a fresh
 * customer so the chat starts empty, then posts as the user (with the token) or as the shop (admin
 * paths without it) and reads the stored page back. The screen loads, uploads and receives pushed
 * messages asynchronously, so the checks poll with Host.runUntil instead of asserting at once.
 * Text, images, audio, paged history, the guest dialog and the offline cache are covered in turn.
 */
package iq.alkafeel.shamsalghary

import android.content.Context
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageButton
import iq.alkafeel.shamsalghary.utils.mainSavePath
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import iq.alkafeel.shamsalghary.communication.MessangerAC
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.isMessaging
import iq.alkafeel.shamsalghary.utils.loadInt
import iq.alkafeel.shamsalghary.utils.theUser
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The application context; only the offline test uses it, to reach the ConnectivityManager
     * whose capabilities it empties.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Stays empty until newUser runs. Every user-side helper (chatId, stored, userSays) sends it,
     * so those helpers are only meaningful after newUser.
     */
    private var token = ""

    @Before
    fun setUp() {
        Host.prepare()
        // isMessaging is a shared top-level flag. It is cleared here so a value left over from an
        // earlier test cannot change how the next one behaves.
        isMessaging = false
    }


    /** Signs up a new customer on the replacement (no chat yet) and stores him as signed in. */
    private fun newUser() {
        // The number gets eight random digits from 10000000..99999999 (for example
        // +9647912345678), so repeated runs rarely collide on an existing account. The token of
        // the stored sign-up is kept for later calls.
        token = Host.store(Host.signUp("+96479" + (10000000..99999999).random())).accessToken
    }

    /**
     * Posts to api-ar/Chats as the user and returns result.id. The first test compares this id
     * with the one the app saved, so repeated calls must give the user's one chat. historyNewest
     * calls it once on its own so the chat exists before any message is posted.
     */
    private fun chatId() = Host.http("POST", "api-ar/Chats", JSONObject(), token).getJSONObject("result").getInt("id")
    /**
     * Posts into the user's chat as the shop, with no token. The body carries either "content" for
     * text or "path" for an audio file already on the server.
     */
    private fun shopSays(body: JSONObject) = Host.http("POST", "admin/chats/${chatId()}/messages", body)
    /**
     * The first page of up to 50 stored messages. The tests read data[0] as the newest message and
     * "count" as the total.
     */
    private fun stored() = Host.http("GET", "api-ar/Messages?pageSize=50&pageIndex=1", token = token).getJSONObject("result")

    /** Opens the chat as a user does: the home's online button. */
    private fun openChat(): MessangerAC {
        // Building MainActivity and clicking the online button only records the started intent.
        // The chat activity is then built from that same intent, so it receives whatever extras
        // the home screen put in it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.sections_btn4_online).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MessangerAC::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MessangerAC::class.java, intent).setup().get()
    }

    private fun rv(chat: MessangerAC) = chat.findViewById<RecyclerView>(R.id.messages_rv)
    private fun row(chat: MessangerAC, pos: Int): View? = rv(chat).let {
        // A negative position counts from the end: -1 with 50 items gives 49, the bottom row. With
        // no adapter the count is taken as 0.
        val p = if (pos < 0) (it.adapter?.itemCount ?: 0) + pos else pos
        // Scrolls first so the row gets bound, then waits up to 2 for its holder. If the holder
        // never appears, the result is null rather than a failure.
        it.scrollToPosition(p); Host.runUntil(2) { it.findViewHolderForAdapterPosition(p) != null }
        it.findViewHolderForAdapterPosition(p)?.itemView
    }
    /**
     * Null-safe at every step: a missing row or text view yields null, which fails any equality
     * check against real text.
     */
    private fun text(row: View?) = row?.findViewById<TextView>(R.id.message_content_txt)?.text?.toString()

    /**
     * Posts a text message as the user, with chatId 0, type 1 and an empty attachments array. The
     * tests elsewhere read type 2 as an image and type 3 as audio.
     */
    private fun userSays(text: String) = Host.http("POST", "api-ar/Messages", JSONObject().put("chatId", 0).put("type", 1).put("content", text)
        .put("attachments", JSONArray()), token)
    /**
     * The composer's field shares the id message_content_txt with the message rows. It is
     * therefore looked up inside the send button's parent, so a row's text view cannot be matched
     * by mistake.
     */
    private fun box(chat: MessangerAC) = (chat.findViewById<View>(R.id.message_send_btn).parent as ViewGroup).findViewById<TextView>(R.id.message_content_txt)
    /**
     * Casts to ImageView, which also covers ImageButton. It returns the resource id the current
     * drawable was created from, so icons are compared by resource.
     */
    private fun resId(v: View?) = shadowOf((v as ImageView).drawable).createdFromResId
    /**
     * Throws when row is null, so a row that never appeared fails here instead of reading as "not
     * visible".
     */
    private fun visible(row: View?, id: Int) = row!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun chatFromTheHomeScreen() {
        newUser()
        val chat = openChat()
        // the first open makes the user's chat and stores its id
        assertTrue(Host.runUntil(20) { loadInt(chat, "theUserChatId", 0) != 0 })
        assertEquals(chatId(), loadInt(chat, "theUserChatId", 0))
        // the shop writes first into the empty chat: the message arrives over the Pusher protocol
        // (posted again while the app's subscription may still be on its way)
        val hello = "أهلاً ${System.nanoTime()}"
        // The shop posts up to four times, each followed by a 6 wait; any stops at the first post
        // that shows at the bottom. The repeats cover a subscription that is still connecting when
        // the first message is pushed.
        assertTrue((1..4).any { shopSays(JSONObject().put("content", hello)); Host.runUntil(6) { text(row(chat, -1)) == hello } })
        // A condition that is never true simply runs the loop for 2. Any late delivery lands
        // before the count is checked.
        Host.runUntil(2) { false }
        assertEquals(1, rv(chat).adapter!!.itemCount)
        // send a text: shown at once at the bottom, stored by the replacement, the box emptied
        val mine = "رسالة ${System.nanoTime()}"
        box(chat).text = mine
        chat.findViewById<View>(R.id.message_send_btn).performClick()
        assertEquals(mine, text(row(chat, -1)))
        // The newest stored message is data[0], so this waits until the server holds the sent text
        // as the latest.
        assertTrue(Host.runUntil(20) { stored().getJSONArray("data").getJSONObject(0).getString("content") == mine })
        assertEquals("", box(chat).text.toString())
        // an empty box sends nothing
        val shown = rv(chat).adapter!!.itemCount
        // Both the on-screen count and the stored count are taken before the empty send, so
        // neither may grow after it.
        val count = stored().getInt("count")
        chat.findViewById<View>(R.id.message_send_btn).performClick()
        Host.runUntil(3) { false }
        assertEquals(shown, rv(chat).adapter!!.itemCount)
        assertEquals(count, stored().getInt("count"))
        // the shop reads the chat: the read mark of the user's message turns on
        assertEquals(R.drawable.ic_seen_checks, resId(row(chat, -1)!!.findViewById(R.id.is_read_img)))
        Host.http("POST", "admin/chats/${chatId()}/read")
        // The admin read call must switch the same bottom row to the read icon without the chat
        // being reopened.
        assertTrue(Host.runUntil(20) { resId(row(chat, -1)!!.findViewById(R.id.is_read_img)) == R.drawable.ic_seen_checks_read })
    }

    @Test
    fun historyNewestAtTheBottomAndOlderPagesOnTop() {
        newUser()
        chatId()
        for (i in 1..5) userSays("قديم $i")
        // Odd i are the user's and even i the shop's: 24 user and 23 shop messages. With the 5 old
        // ones and the three below, the chat holds 55 messages.
        for (i in 1..47) if (i % 2 == 1) userSays("م $i") else shopSays(JSONObject().put("content", "م $i"))
        shopSays(JSONObject().put("content", "من المتجر"))
        userSays("مقروءة")
        // The shop reads the chat between the two final user messages. Only "مقروءة" and the user
        // messages before it are marked read.
        Host.http("POST", "admin/chats/${chatId()}/read")
        userSays("غير مقروءة")
        // the home's badge counts the shop's unread messages; opening the chat clears it
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<TextView>(R.id.unread_messages_count_txt)
        // The shop's 23 alternating messages plus "من المتجر" are still unread by the user, so the
        // badge must read 24.
        assertTrue(Host.runUntil(20) { badge.visibility == View.VISIBLE && badge.text.toString() == "24" })
        main.findViewById<View>(R.id.sections_btn4_online).performClick()
        assertEquals(View.INVISIBLE, badge.visibility)
        val chat = Robolectric.buildActivity(MessangerAC::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // the newest page (50), newest at the bottom
        assertTrue(Host.runUntil(20) { rv(chat).adapter?.itemCount == 50 })
        val (unread, read, shop) = listOf(row(chat, -1), row(chat, -2), row(chat, -3))
        assertEquals(listOf("غير مقروءة", "مقروءة", "من المتجر"), listOf(text(unread), text(read), text(shop)))
        // sides: the user's own on the right with a read mark, the shop's on the left without
        fun side(r: View?) = (r!!.findViewById<View>(R.id.message_content_txt).parent as LinearLayout).gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        assertEquals(listOf(Gravity.RIGHT, Gravity.RIGHT, Gravity.LEFT), listOf(side(unread), side(read), side(shop)))
        // The read mark shows only on the user's own messages.
        assertEquals(listOf(true, true, false), listOf(unread, read, shop).map { visible(it, R.id.is_read_img) })
        assertEquals(R.drawable.ic_seen_checks, resId(unread!!.findViewById(R.id.is_read_img)))
        assertEquals(R.drawable.ic_seen_checks_read, resId(read!!.findViewById(R.id.is_read_img)))
        // the avatar only where the sender changes
        assertEquals(listOf(false, true, true), listOf(unread, read, shop).map { visible(it, R.id.sender_image) })
        // scrolling to the top loads the older page above
        rv(chat).scrollToPosition(0)
        // The older page adds the remaining 5 messages: 50 + 5 = 55.
        assertTrue(Host.runUntil(20) { rv(chat).adapter?.itemCount == 55 })
        // The older messages are inserted above, oldest first at position 0. The bottom row stays
        // the newest.
        assertEquals("قديم 1", text(row(chat, 0)))
        assertEquals("قديم 5", text(row(chat, 4)))
        assertEquals("غير مقروءة", text(row(chat, -1)))
    }

    @Test
    fun aGuestIsAskedToSignIn() {
        // All fields are blank, which the home screen treats as a guest. The button then starts no
        // activity and shows the sign-in dialog.
        theUser = User("", "", "", "", "", "", "", "", "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.sections_btn4_online).performClick()
        assertEquals(null, shadowOf(main).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.please_register_first), dialog.findViewById<TextView>(R.id.alert_ok_txt_message).text.toString())
    }

    /**
     * Reads the raw bytes of a server path. Attachment paths come back as full URLs, so callers
     * strip everything up to "8765/" first.
     */
    private fun bytes(path: String) = URL("http://127.0.0.1:8765/$path").openStream().use { it.readBytes() }
    /**
     * Opens the image chooser dialog and clicks the given option. It then takes the first started
     * intent that is not a permission request, because the permission flow may start first.
     */
    private fun pick(chat: MessangerAC, button: Int): Intent {
        chat.findViewById<View>(R.id.message_galary_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        var started = shadowOf(chat).nextStartedActivityForResult
        // Skips any number of permission-request starts before the real picker or camera intent.
        while (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) started = shadowOf(chat).nextStartedActivityForResult
        return started.intent
    }
    /** Sends the previewed image and checks the message shown with its thumb and stored by the replacement. */
    private fun sendImage(chat: MessangerAC): String {
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.image_viewer_frame).visibility)
        val count = stored().getInt("count")
        chat.findViewById<View>(R.id.message_send_btn).performClick()
        // The stored count must grow by exactly one: one send is one message.
        assertTrue(Host.runUntil(20) { stored().getInt("count") == count + 1 })
        val m = stored().getJSONArray("data").getJSONObject(0)
        // Image messages are stored with type 2.
        assertEquals(2, m.getInt("type"))
        val path = m.getJSONArray("attachments").getJSONObject(0).getString("path")
        assertTrue(Host.runUntil(20) { row(chat, -1)?.findViewById<ImageView>(R.id.message_img)?.drawable != null })
        // Once sent, the preview frame is hidden again.
        assertEquals(View.INVISIBLE, chat.findViewById<View>(R.id.image_viewer_frame).visibility)
        return path
    }

    @Test
    fun sendAnImageFromTheGalleryOrTheCamera() {
        newUser()
        val chat = openChat()
        assertTrue(Host.runUntil(20) { loadInt(chat, "theUserChatId", 0) != 0 })
        // the gallery: the photo picker returns a content URI
        val png = bytes("uploads/seed/blue.png")
        val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1000")
        // The picker's content URI is backed by the server's seed PNG. The upload can then be
        // compared byte for byte at 206.
        shadowOf(chat.contentResolver).registerInputStreamSupplier(picked) { png.inputStream() }
        val picker = pick(chat, R.id.alert_image_choose_photo_btn)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        val path = sendImage(chat)
        assertTrue(bytes(path.substringAfter("8765/")).contentEquals(png))
        // a tap shows it full screen, and a tap on that closes it
        val root = chat.findViewById<ViewGroup>(R.id.main_container_message)
        // The full-screen image is added as a new last child of the root, so the child count taken
        // here locates it and shows when it is removed.
        val children = root.childCount
        row(chat, -1)!!.findViewById<View>(R.id.message_img).performClick()
        assertEquals(children + 1, root.childCount)
        // The back button is hidden while the full-screen image is open, and returns at 217 after
        // the tap that closes it.
        assertEquals(View.INVISIBLE, chat.findViewById<View>(R.id.messanger_back_btn).visibility)
        val full = root.getChildAt(children) as ImageView
        assertTrue(Host.runUntil(20) { full.drawable != null })
        full.performClick()
        assertEquals(children, root.childCount)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.messanger_back_btn).visibility)
        // the camera: a small bitmap in the "data" extra
        val camera = pick(chat, R.id.alert_image_take_photo_btn)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera's result is only a 40×30 bitmap in the "data" extra, with no file URI.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        val photo = sendImage(chat)
        // The camera bitmap is uploaded as a PNG, which the server reports through the content
        // type.
        assertEquals("image/png", URL(photo).openConnection().contentType)
    }

    @Test
    fun recordPlayAndSendAudioAndPlayAReceivedOne() {
        // Granted up front so that tapping record does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val players = ArrayList<ShadowMediaPlayer>()
        // Every MediaPlayer created afterwards is collected, so players.last() is the one most
        // recently started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        newUser()
        val chat = openChat()
        assertTrue(Host.runUntil(20) { loadInt(chat, "theUserChatId", 0) != 0 })
        val record = chat.findViewById<ImageButton>(R.id.message_record_btn)
        val timer = chat.findViewById<TextView>(R.id.record_time_txt)
        chat.findViewById<View>(R.id.message_mic_btn).performClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.audio_recorder_layout).visibility)
        assertEquals(R.drawable.ic_start_record_btn, resId(record))
        // record: the stop icon and the timer counting
        record.performClick()
        assertEquals(R.drawable.ic_stop_record_btn, resId(record))
        // The timer text counts while recording; this waits until it shows two seconds.
        assertTrue(Host.runUntil(20) { timer.text.toString() == "00:02" })
        // no microphone here: the run supplies the recorder's output file, as the device writes it
        val take = bytes("uploads/seed/voice.m4a")
        // The shadow recorder writes nothing. The seed recording is written to the file path the
        // app gave the recorder, so stop, play and upload use real bytes.
        val output = shadowOf(chat.recorder).outputPath
        File(output).writeBytes(take)
        record.performClick()
        assertEquals(R.drawable.ic_play_record_btn, resId(record))
        // Two more seconds pass after stopping; the timer must still read 00:02, so it stopped
        // with the recording.
        Host.runUntil(2) { false }
        assertEquals("00:02", timer.text.toString())
        // play the take back
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output), ShadowMediaPlayer.MediaInfo(3000, 0))
        // In the play state the same button plays the take, and its icon returns to the
        // start-record one.
        record.performClick()
        assertEquals(R.drawable.ic_start_record_btn, resId(record))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // send: uploaded, shown as the user's own audio, ready to play
        chat.findViewById<View>(R.id.message_record_send_btn).performClick()
        // The new user's chat held nothing stored, so a count of 1 means the audio is the first
        // message.
        assertTrue(Host.runUntil(20) { stored().getInt("count") == 1 })
        val sent = stored().getJSONArray("data").getJSONObject(0)
        // Audio messages are stored with type 3.
        assertEquals(3, sent.getInt("type"))
        assertTrue(bytes(sent.getJSONArray("attachments").getJSONObject(0).getString("path").substringAfter("8765/")).contentEquals(take))
        assertTrue(Host.runUntil(20) { row(chat, -1)?.findViewById<View>(R.id.message_play_btn) != null })
        assertEquals(R.drawable.ic_downloaded_audio_play_icon, resId(row(chat, -1)!!.findViewById(R.id.message_play_btn)))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.audio_recorder_layout).visibility)
        // the shop's audio arrives live: downloaded on a tap, then played
        val shown = rv(chat).adapter!!.itemCount
        // As with the text greeting, the shop's path-only message is posted up to four times until
        // a new row appears.
        assertTrue((1..4).any { shopSays(JSONObject().put("path", "uploads/seed/voice.m4a")); Host.runUntil(6) { rv(chat).adapter!!.itemCount > shown } })
        val play = row(chat, -1)!!.findViewById<ImageButton>(R.id.message_play_btn)
        // A received audio not yet on disk shows the download icon.
        assertEquals(R.drawable.ic_download_icon, resId(play))
        play.performClick()
        // The download is saved under mainSavePath with the file name from the message path. It is
        // complete once its length equals the seed file's.
        val file = File(mainSavePath, "voice.m4a")
        assertTrue(Host.runUntil(20) { file.length() == take.size.toLong() })
        assertEquals(R.drawable.ic_downloaded_audio_play_icon, resId(play))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        play.performClick()
        assertEquals(R.drawable.ic_downloaded_audio_pause_icon, resId(play))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // After the declared 3000 ms the player completes, and the icon goes back from pause to
        // play.
        assertTrue(Host.runUntil(20) { resId(play) == R.drawable.ic_downloaded_audio_play_icon })
    }

    @Test
    fun offlineTheCachedHistoryIsShown() {
        newUser()
        chatId()
        val (mine, theirs) = listOf("سؤال ${System.nanoTime()}", "جواب ${System.nanoTime()}")
        userSays(mine); shopSays(JSONObject().put("content", theirs))
        // opened twice online
        for (i in 1..2) {
            val chat = openChat()
            assertTrue(Host.runUntil(20) { rv(chat).adapter?.itemCount == 2 })
            chat.findViewById<View>(R.id.messanger_back_btn).performClick()
            assertTrue(chat.isFinishing)
        }
        // offline: the history cached by the last online load, once
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Capabilities with nothing set stand for a network without internet, so the next open
        // takes the offline path.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val chat = openChat()
        assertEquals(chat.getString(R.string.please_check_internet), ShadowToast.getTextOfLatestToast())
        // Offline, the record button is hidden.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.message_record_btn).visibility)
        assertTrue(Host.runUntil(20) { rv(chat).adapter != null })
        assertEquals(2, rv(chat).adapter!!.itemCount)
        // The cached history keeps the server order: the user's question, then the shop's answer.
        assertEquals(listOf(mine, theirs), listOf(text(row(chat, 0)), text(row(chat, 1))))
    }
}

