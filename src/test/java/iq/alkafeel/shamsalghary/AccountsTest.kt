/*
 * Drives the account screens end to end under Robolectric, against the server that Host reaches
 * over HTTP, and checks both what the screens show and what the server then holds. Each test
 * starts activities with buildActivity and follows the intents they start through next. It reads
 * the shadows for the latest showing dialog, toast and drawable resource. Server facts come from
 * plain HTTP: admin/codes gives the SMS code sent to a number, and Users/me gives the profile
 * behind a token. Answers arrive later, so the tests poll with Host.runUntil, and each account
 * uses a newly drawn random number.
 */
package iq.alkafeel.shamsalghary

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import iq.alkafeel.shamsalghary.auth.Auth
import iq.alkafeel.shamsalghary.auth.ProfileEditFR
import iq.alkafeel.shamsalghary.auth.SignUpAC
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.isMessaging
import iq.alkafeel.shamsalghary.utils.isProfileChanged
import iq.alkafeel.shamsalghary.utils.isUserAuthorized
import iq.alkafeel.shamsalghary.utils.loadUser
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** PLAN.md jobs 2 to 6: sign in, sign up, profile, sign out and delete account, share. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Host.prepare runs first, then the top-level flags and fragment list from utils are reset,
     * since they are shared state that an earlier test in the same run may have changed.
     */
    @Before
    fun setUp() {
        Host.prepare()
        isUserAuthorized = false; isProfileChanged = false; isMessaging = false; allFragments.clear()
    }

    // ---- the server, over HTTP
    private fun code(phone: String) = Host.http("GET", "admin/codes").getJSONObject("result").getString(full(phone))
    /**
     * Reads the profile the server keeps for a token; the asserts take the fields from its result
     * object.
     */
    private fun me(token: String) = Host.http("GET", "api-ar/Users/me", token = token)
    /**
     * Asks the server whether a number has an account; the answer is the boolean in result.
     */
    private fun registered(phone: String) = Host.http("POST", "api-as/Auth/phoneExists", JSONObject().put("phoneNumber", full(phone))).getBoolean("result")
    /**
     * An 11-digit local number: 079 and then 8 digits from 10,000,000 to 99,999,999, so the random
     * part never starts with 0, for example 07912345678.
     */
    private fun newPhone() = "079" + (10_000_000 + Random.nextInt(90_000_000))
    /**
     * Turns the local form into the international one that the server keys codes and accounts by:
     * 07912345678 becomes +9647912345678, because removePrefix drops only one leading 0.
     */
    private fun full(phone: String) = "+964" + phone.removePrefix("0")

    /** A new account made over HTTP the way SignUpAC makes it; returns its phone and the login result. */
    private fun newAccount(): Pair<String, JSONObject> {
        val phone = newPhone()
        // The name and address carry the phone, and the province id is 7, so the profile test can
        // match the fields to this account alone.
        return phone to Host.signUp(full(phone), "حساب $phone", 7, "النجف - شارع $phone")
    }


    // ---- the screen
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(context, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()
    /**
     * Takes the next intent that the given activity started, checks that it targets cls and brings
     * that activity up. The shadow hands out each started intent once, so a later call moves on to
     * the following one.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return start(cls, intent)
    }
    private fun <V : View> Activity.v(id: Int): V = findViewById(id)
    private fun <V : View> Dialog.v(id: Int): V = findViewById(id)
    /**
     * Only a dialog that is still showing counts, so after a dismissal this returns null even
     * though the shadow still remembers the dialog.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The drawable resource id that the mark image was built from, or null while it has no
     * drawable; the phone checks compare it with the green check and the red cancel drawables.
     */
    private fun mark(img: ImageView) = img.drawable?.let { shadowOf(it).createdFromResId }

    /** Types [phone] into Auth and waits for the mark of the phone check. */
    private fun typePhone(auth: Auth, phone: String, mark: Int) {
        Host.runUntil(3) { false } // the picker's own check of the empty field answers first
        auth.v<EditText>(R.id.editTextPhone).setText(phone)
        // The phone check answers from the server, so the mark is polled until it matches instead
        // of being read once.
        assertTrue(Host.runUntil(15) { mark(auth.v(R.id.number_validity_img)) == mark })
    }

    /** Waits for the code dialog and its countdown. */
    private fun codeDialog(): Dialog {
        assertTrue(Host.runUntil(20) { dialog()?.findViewById<View>(R.id.countdown_txt) != null })
        val box = dialog()!!
        // A label from 1 to 58 can only come from a tick after the first ones, which show 60 or
        // 59, so the countdown is known to be running.
        assertTrue(Host.runUntil { box.v<TextView>(R.id.countdown_txt).text.toString().toIntOrNull()?.let { it in 1..58 } == true })
        return box
    }
    /**
     * Fills the code box and presses send; a short code is refused at once, while a full one waits
     * for the server, so callers assert or poll to match.
     */
    private fun enterCode(box: Dialog, code: String) {
        box.v<EditText>(R.id.verification_code_txt).setText(code)
        box.v<Button>(R.id.verifcation_send_btn).performClick()
    }

    /**
     * The editor's fields are read through the activity right after this, so it waits until the
     * ProfileEditFR fragment has its view.
     */
    private fun openProfile(main: MainActivity) {
        main.v<Button>(R.id.drawer_edit_prof_btn).performClick()
        assertTrue(Host.runUntil { main.supportFragmentManager.fragments.any { it is ProfileEditFR && it.view != null } })
    }

    @Test
    fun signInFromTheDrawerWithTheSmsCode() {
        // No account is stored here, so the app starts as the guest, whose sign-out button leads
        // to Auth; the guest test checks that button's login2 label.
        val (phone, _) = newAccount()
        val main = start(MainActivity::class.java)
        main.v<Button>(R.id.drawer_signout_btn).performClick()
        val auth = next(main, Auth::class.java)
        typePhone(auth, phone, R.drawable.circled_check_green)
        auth.v<Button>(R.id.login_btn).performClick()
        // The code typed is the one the server recorded for this number, read from admin/codes.
        enterCode(codeDialog(), code(phone))
        assertTrue(Host.runUntil(20) { auth.isFinishing })
        assertNull(dialog()) // no code dialog is left on the finished sign-in
        val home = next(auth, MainActivity::class.java)
        // After sign-in, the stored user, the drawer and the server's Users/me must agree on the
        // number and the name.
        val user = loadUser(context)
        assertEquals(full(phone), user.phoneNumber)
        assertEquals("حساب $phone", home.v<TextView>(R.id.user_name_txt).text.toString())
        // Delete account shows only for a signed-in user; the sign-out test expects it GONE for
        // the guest.
        assertEquals(View.VISIBLE, home.v<View>(R.id.drawer_delete_account_btn).visibility)
        assertEquals(home.getString(R.string.signout), home.v<Button>(R.id.drawer_signout_btn).text.toString())
        assertEquals(full(phone), me(user.accessToken).getJSONObject("result").getString("phoneNumber"))
    }

    @Test
    fun signInRefusesShortAndWrongCodesAndOffersSignUpForAnUnknownNumber() {
        val (phone, _) = newAccount()
        val auth = start(Auth::class.java)
        // an unregistered number: red mark, and login offers sign-up instead
        typePhone(auth, newPhone(), R.drawable.baseline_cancel_red_700_24dp)
        auth.v<Button>(R.id.login_btn).performClick()
        val offer = dialog()!!
        assertEquals(auth.getString(R.string.phone_number_not_registered), offer.v<TextView>(R.id.alert_ok_txt_message).text.toString())
        offer.v<Button>(R.id.alert_ok_btn).performClick()
        // Accepting the offer starts SignUpAC.
        assertEquals(SignUpAC::class.java.name, shadowOf(auth).nextStartedActivity.component?.className)
        // a registered one: code dialog; 5 digits are refused here, a wrong 6-digit code by the server
        typePhone(auth, phone, R.drawable.circled_check_green)
        auth.v<Button>(R.id.login_btn).performClick()
        val box = codeDialog()
        val right = code(phone)
        // Five digits, the right code minus its last one: the screen refuses them with
        // please_check_number, so the toast is checked after a short run.
        enterCode(box, right.dropLast(1))
        Host.runUntil(3) { false }
        assertEquals(auth.getString(R.string.please_check_number), toast())
        // Any six digits other than the right code will do; 111111 is used only when the right
        // code is itself 000000.
        enterCode(box, if (right == "000000") "111111" else "000000")
        assertTrue(Host.runUntil(15) { toast() == auth.getString(R.string.code_u_intered_is_invalid) })
        assertFalse(auth.isFinishing)
        // "0" is the guest's token, so the refused code stored no user.
        assertEquals("0", loadUser(context).accessToken)
        // The same dialog still accepts the right code after both refusals.
        enterCode(box, right)
        assertTrue(Host.runUntil(20) { auth.isFinishing })
    }

    @Test
    fun signUpCreatesTheAccountAndSignsIn() {
        val main = start(MainActivity::class.java)
        main.v<Button>(R.id.drawer_signout_btn).performClick()
        val auth = next(main, Auth::class.java)
        auth.v<Button>(R.id.new_account_btn).performClick()
        val signUp = next(auth, SignUpAC::class.java)
        val provinces = signUp.v<Spinner>(R.id.governorates_spiner)
        // The spinner lists 18 provinces, and position 13 is the one picked below.
        assertEquals(18, provinces.adapter.count)
        assertEquals("كربلاء", provinces.adapter.getItem(13))
        val phone = newPhone()
        // Position 13 is stored on the server as province id 14, one above the index; the profile
        // test shows the same with position 0 and id 1.
        provinces.setSelection(13)
        signUp.v<EditText>(R.id.reg_name_txt).setText("مشترك $phone")
        signUp.v<EditText>(R.id.editTextPhone).setText(phone)
        signUp.v<EditText>(R.id.reg_address_txt).setText("كربلاء - شارع $phone")
        // Here the mark is checked at once, with no polling, unlike the sign-in screen.
        assertEquals(R.drawable.circled_check_green, mark(signUp.v(R.id.number_validity_img2)))
        signUp.v<Button>(R.id.signup_next_btn).performClick()
        val box = codeDialog()
        enterCode(box, "12345")
        assertEquals(signUp.getString(R.string.please_check_number), toast())
        // a wrong code gets the server's refusal, and the right one can still be sent
        enterCode(box, if (code(phone) == "000000") "111111" else "000000")
        // Sign-up shows the server's own text for a wrong code, while sign-in shows a string
        // resource.
        assertTrue(Host.runUntil(15) { toast() == "wrong or expired code" })
        enterCode(box, code(phone))
        assertTrue(Host.runUntil(20) { signUp.isFinishing })
        val home = next(signUp, MainActivity::class.java)
        assertEquals("مشترك $phone", home.v<TextView>(R.id.user_name_txt).text.toString())
        val user = loadUser(context)
        assertTrue(registered(phone))
        val onServer = me(user.accessToken).getJSONObject("result")
        // The selected position came back from the server as province id 14.
        assertEquals(14, onServer.getJSONObject("province").getInt("id"))
        assertEquals("كربلاء - شارع $phone", onServer.getString("addres"))
        Host.http("POST", "api-as/Auth/sendCode", JSONObject().put("phoneNumber", full(phone)))
        // A second login with a new code for the number that is now registered answers statusCode
        // 200.1.
        val again = Host.http("POST", "api-as/Auth/loginWApp", JSONObject().put("phoneNumber", full(phone)).put("token", code(phone)))
        assertEquals("200.1", again.getString("statusCode"))
    }

    @Test
    fun signUpChecksItsFieldsRefusesATakenNumberAndTheCountdownOffersResend() {
        val (phone, _) = newAccount()
        val signUp = start(SignUpAC::class.java)
        val mark = signUp.v<ImageView>(R.id.number_validity_img2)
        signUp.v<EditText>(R.id.editTextPhone).setText(phone.dropLast(1))
        // One digit short: the red mark shows without waiting for the server.
        assertEquals(R.drawable.baseline_cancel_red_700_24dp, mark(mark))
        // the short number's own check answers first, so its "free" cannot land last
        Host.runUntil(2) { false }
        signUp.v<EditText>(R.id.editTextPhone).setText(phone)
        assertEquals(R.drawable.circled_check_green, mark(mark))
        // a name of 3 letters is too short: nothing is sent
        signUp.v<EditText>(R.id.reg_name_txt).setText("علي")
        signUp.v<EditText>(R.id.reg_address_txt).setText("بغداد - الكرادة")
        signUp.v<Button>(R.id.signup_next_btn).performClick()
        assertEquals(signUp.getString(R.string.please_fill_all_feilds), toast())
        Host.runUntil(2) { false }
        // No entry in admin/codes for the number means that no code was sent for it.
        assertFalse(Host.http("GET", "admin/codes").getJSONObject("result").has(full(phone)))
        // a taken number: the warning shows, and next gives the dialog instead of a code
        val taken = signUp.v<View>(R.id.taken_number_txt)
        // The taken warning follows the server's answer to the phone check, so it is polled.
        assertTrue(Host.runUntil(15) { taken.visibility == View.VISIBLE })
        // The name is now long enough, so the taken number is the only reason left to refuse.
        signUp.v<EditText>(R.id.reg_name_txt).setText("علي كاظم")
        signUp.v<Button>(R.id.signup_next_btn).performClick()
        assertEquals(signUp.getString(R.string.phone_number_already_registered), dialog()!!.v<TextView>(R.id.alert_ok_txt_message).text.toString())
        dialog()!!.v<Button>(R.id.alert_ok_btn).performClick()
        Host.runUntil(2) { false }
        // Even after OK on the warning, no code went out and no user was stored.
        assertFalse(Host.http("GET", "admin/codes").getJSONObject("result").has(full(phone)))
        assertFalse(signUp.isFinishing)
        assertEquals("0", loadUser(context).accessToken)
        // a free number: the code dialog, whose countdown ends in "resend code", which closes it
        signUp.v<EditText>(R.id.editTextPhone).setText(newPhone())
        // A new random number hides the warning once the server finds it free.
        assertTrue(Host.runUntil(15) { taken.visibility == View.GONE })
        signUp.v<Button>(R.id.signup_next_btn).performClick()
        val box = codeDialog()
        val countdown = box.v<TextView>(R.id.countdown_txt)
        // Moving the main looper on by 61 seconds passes the timer's 60,000 ms, so onFinish runs:
        // the label becomes resend_code, isResend is set and a tap dismisses the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertEquals(signUp.getString(R.string.resend_code), countdown.text.toString())
        assertTrue(signUp.isResend)
        countdown.performClick()
        assertFalse(box.isShowing)
    }

    @Test
    fun profileEditSavesFieldsAndAGalleryPhoto() {
        val (phone, r) = newAccount()
        // Host.store makes the new account the stored user before MainActivity starts, so the
        // drawer and the editor load it.
        Host.store(r)
        val main = start(MainActivity::class.java)
        openProfile(main)
        val name = main.v<EditText>(R.id.prof_edit_name_txt)
        val provinces = main.v<Spinner>(R.id.prof_edit_gover_spin)
        assertEquals("حساب $phone", name.text.toString())
        assertEquals("النجف - شارع $phone", main.v<EditText>(R.id.prof_edit_address_txt).text.toString())
        // The province id 7 given in newAccount shows as this spinner item.
        assertEquals("النجف", provinces.selectedItem)
        // a photo from the gallery: the picker's content:// URI is uploaded and shown
        val png = File("stubs/server/media/slider1.png").readBytes()
        val uri = Uri.parse("content://iq.alkafeel.test.gallery/photos/$phone")
        // The shadow content resolver answers this URI with the PNG's bytes, which the upload
        // reads through openInputStream.
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        main.v<View>(R.id.prof_edit_img).performClick()
        dialog()!!.v<Button>(R.id.alert_image_choose_photo_btn).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val image = main.v<ImageView>(R.id.prof_edit_img)
        // Upload and image loading finish after the click returns, so the image is polled until a
        // bitmap of the expected width is shown.
        assertTrue(Host.runUntil(20) { ((image.drawable as? BitmapDrawable)?.bitmap?.width) == 480 })
        assertEquals(View.GONE, main.v<View>(R.id.upload_prf_img_progbar).visibility)
        // new name, province and address, then save
        name.setText("الاسم الجديد $phone")
        provinces.setSelection(0)
        main.v<EditText>(R.id.prof_edit_address_txt).setText("بغداد - المنصور $phone")
        // A false condition never ends the run early, so this only lets queued work finish before
        // save is pressed.
        Host.runUntil(2) { false }
        main.v<Button>(R.id.prof_edit_save_btn).performClick()
        assertTrue(Host.runUntil(15) { toast() == main.getString(R.string.prifile_updated_successfullt) })
        val onServer = me(r.getString("accessToken")).getJSONObject("result")
        assertEquals("الاسم الجديد $phone", onServer.getString("fullName"))
        assertEquals(1, onServer.getJSONObject("province").getInt("id"))
        assertEquals("بغداد - المنصور $phone", onServer.getString("addres"))
        // The server's imageUrl is a full URL; the part after the port is the relative path that
        // the app stores in the user.
        val path = onServer.getString("imageUrl").substringAfter("8765/")
        assertEquals(path, loadUser(context).imageUrl)
        // Fetching that path back gives the same bytes as the PNG, so the file reached the server
        // unchanged.
        assertArrayEquals(png, URL("http://127.0.0.1:8765/$path").readBytes())
        // back: the drawer shows the new name
        main.onBackPressed()
        Host.runUntil(2) { false }
        assertEquals("الاسم الجديد $phone", main.v<TextView>(R.id.user_name_txt).text.toString())
    }

    @Test
    fun profileSaveOfflineOrRefusedKeepsTheStoredUser() {
        // A token the server does not know lets the save reach the server and still be refused.
        val user = Host.store(newAccount().second.put("accessToken", "tok_not_known_to_the_server"))
        val main = start(MainActivity::class.java)
        openProfile(main)
        main.v<EditText>(R.id.prof_edit_name_txt).setText("اسم لا يحفظ")
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Empty network capabilities on the active network make the app see no internet, so save
        // shows please_check_internet without sending.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        main.v<Button>(R.id.prof_edit_save_btn).performClick()
        assertEquals(main.getString(R.string.please_check_internet), toast())
        Host.prepare() // online again; the server refuses the token
        main.v<Button>(R.id.prof_edit_save_btn).performClick()
        assertTrue(Host.runUntil(15) { toast() == main.getString(R.string.prifile_updated_error) })
        // Neither failure changes the stored user, and going back, the drawer still shows the old
        // name.
        assertEquals(user.fullName, loadUser(context).fullName)
        main.onBackPressed()
        Host.runUntil(2) { false }
        assertEquals(user.fullName, main.v<TextView>(R.id.user_name_txt).text.toString())
    }

    @Test
    fun cameraPhotoIsUploadedAndTheDrawerPhotoOpensFullScreen() {
        val (_, r) = newAccount()
        Host.store(r)
        val main = start(MainActivity::class.java)
        openProfile(main)
        main.v<View>(R.id.prof_edit_img).performClick()
        dialog()!!.v<Button>(R.id.alert_image_take_photo_btn).performClick()
        val take = shadowOf(main).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, take.intent.action)
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The camera result gives a 64 by 48 bitmap in the data extra, not a URI; the progress bar
        // shows until its upload ends.
        shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        val progress = main.v<View>(R.id.upload_prf_img_progbar)
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(Host.runUntil(20) { progress.visibility == View.GONE })
        main.v<Button>(R.id.prof_edit_save_btn).performClick()
        assertTrue(Host.runUntil(15) { toast() == main.getString(R.string.prifile_updated_successfullt) })
        val path = loadUser(context).imageUrl
        // A path under uploads/ other than the seed avatar shows that a new file was uploaded;
        // path also serves as the failure message.
        assertTrue(path, path.startsWith("uploads/") && path != "uploads/seed/avatar.png")
        assertTrue(me(r.getString("accessToken")).getJSONObject("result").getString("imageUrl").endsWith(path))
        // the drawer photo: full screen, closed by a tap
        main.onBackPressed()
        // The full-screen photo is added as a new child of the container's parent, so the child
        // count grows by one, and a tap on that child removes it again.
        val root = main.v<View>(R.id.main_fullscreen_container).parent as ViewGroup
        val before = root.childCount
        main.v<View>(R.id.drawer_profile_image).performClick()
        assertEquals(before + 1, root.childCount)
        root.getChildAt(before).performClick()
        assertEquals(before, root.childCount)
    }

    @Test
    fun aGuestGetsThePleaseRegisterDialogs() {
        val main = start(MainActivity::class.java)
        main.v<View>(R.id.drawer_profile_image).performClick()
        assertEquals(main.getString(R.string.you_are_not_autherise_for_image), dialog()!!.v<TextView>(R.id.alert_ok_txt_message).text.toString())
        dialog()!!.v<View>(R.id.alert_cancel_btn).performClick()
        main.v<Button>(R.id.drawer_edit_prof_btn).performClick()
        val please = dialog()!!
        assertEquals(main.getString(R.string.please_register_first), please.v<TextView>(R.id.alert_ok_txt_message).text.toString())
        please.v<Button>(R.id.alert_ok_btn).performClick()
        assertEquals(Auth::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // For a guest, the editor fragment is never added.
        assertTrue(main.supportFragmentManager.fragments.none { it is ProfileEditFR })
    }

    @Test
    fun signOutAndDeleteAccountEmptyTheUserAndRestartAsGuest() {
        // Each button gets its own newly stored account and its own activity, since each pass ends
        // with the user emptied and the activity finishing.
        for (button in listOf(R.id.drawer_delete_account_btn, R.id.drawer_signout_btn)) {
            val user = Host.store(newAccount().second)
            val main = start(MainActivity::class.java)
            // The signed-in user's id becomes a messaging topic after start, and the subscription
            // is polled because it completes later.
            assertTrue(Host.runUntil { FirebaseMessaging.getInstance().subscribedTopics.contains(user.id) })
            // cancel keeps everything; OK empties the user, drops the user's topic and restarts
            main.v<Button>(button).performClick()
            (dialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
            // Cancel leaves the stored token as it was.
            assertEquals(user.accessToken, loadUser(context).accessToken)
            main.v<Button>(button).performClick()
            (dialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
            assertTrue(Host.runUntil { main.isFinishing })
            assertTrue(Host.runUntil { !FirebaseMessaging.getInstance().subscribedTopics.contains(user.id) })
            // The stored user is left with an empty name, and the restarted MainActivity shows the
            // guest.
            assertEquals("", loadUser(context).fullName)
            val guest = next(main, MainActivity::class.java)
            assertEquals(guest.getString(R.string.you_are_aguest), guest.v<TextView>(R.id.user_name_txt).text.toString())
            assertEquals(guest.getString(R.string.login2), guest.v<Button>(R.id.drawer_signout_btn).text.toString())
            assertEquals(View.GONE, guest.v<View>(R.id.drawer_delete_account_btn).visibility)
        }
    }

    @Test
    fun shareOffersTheStoreLink() {
        val main = start(MainActivity::class.java)
        main.v<Button>(R.id.drawer_share_app_btn).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        // Share wraps a plain-text send intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://play.google.com/store/apps/details?id=iq.alkafeel.shamsalghary", send.getStringExtra(Intent.EXTRA_TEXT))
        // The chooser is the only activity that share starts.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
