/*
 * Holds process-wide state and helpers shared across the app: the signed-in user, preference
 * storage, dialogs, relative and formatted date text, and small view and string extensions. Most
 * values go to a private preferences file named "preferences", but saveArrayList and loadArrayList
 * use the default shared preferences, so keys written by one group cannot be read by the other.
 * loadUser fills the global theUser from stored JSON or from emptyUser, and saveUser and
 * getPostRequest read it, so loadUser must run first. progressDialog keeps its dialog in the
 * global dialog so a later hide call can reach it. The date helpers return their input unchanged
 * when parsing fails.
 */
package iq.alkafeel.shamsalghary.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.auth.Auth
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

val TAG = "ssssssssss"

/**
 * Shared only by progressDialog; the not-authorised alerts declare their own local dialog, so they
 * never replace this reference.
 */
lateinit var dialog : Dialog
var isMessaging : Boolean = false
var isUserAuthorized : Boolean = false
var isProfileChanged : Boolean = false
/**
 * Set by loadUser; saveUser and getPostRequest read it, and they throw if it has not been assigned
 * yet.
 */
lateinit var theUser : User
var lowerNavBarIndex : Int = 0

/**
 * Set to true by both not-authorised alerts just before they start the Auth screen.
 */
var isAuthing : Boolean = false

var mainActivity:FragmentActivity? = null

var theUserChatId = 0
lateinit var orderDetails : Order
var allNewsComments = ArrayList<ArrayList<CommentItem>>()


var buildName = "0.77"

var mainSavePath = ""
// ARRAYS AND LISTS
var allFragments = ArrayList<androidx.fragment.app.Fragment>()

/**
 * Fallback JSON for loadUser when nothing is stored, so a first run yields id "0" and access token
 * "0". It must contain every key loadUser reads, or JSONObject.getString throws.
 */
val emptyUser = "{\n" +
        "  \"id\": \"0\",\n" +
        "  \"fullName\": \"\",\n" +
        "  \"phoneNumber\": \"0\",\n" +
        "  \"email\": \"\",\n" +
        "  \"imageUrl\": \"\",\n" +
        "  \"province\": \"\",\n" +
        "  \"addres\": \"\",\n" +
        "  \"created\": \"0\",\n" +
        "  \"accessToken\": \"0\",\n" +
        "  \"expiration\": \"0\"\n" +
        "}"


/**
 * Writes the user as one JSON string under "userinfo" in the "preferences" file. The key "addres"
 * is spelled to match what loadUser and emptyUser use. "created" is not written, and the apply
 * call persists asynchronously.
 */
fun saveUser(context : Context, user: User){
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    val editor = prefs!!.edit()
    // Keep the current user's id when it is longer than 5 characters
    val theId = if(theUser.id.length > 5) theUser.id else user.id
    editor.putString("userinfo", JSONObject().apply {
        put("id", theId)
        put("fullName", user.fullName)
        put("phoneNumber", user.phoneNumber)
        put("email", user.email)
        put("imageUrl", user.imageUrl)
        put("province", user.province)
        put("addres", user.address)
        put("accessToken", user.accessToken)
        put("expiration", user.expiration)
    }.toString()).apply()
}
/**
 * Rebuilds theUser from the stored JSON, or from emptyUser on first use, and returns it. Only the
 * keys passed to User are read, and the last argument is an empty string rather than the stored
 * expiration. A stored entry missing any read key makes getString throw.
 */
fun loadUser(context: Context) : User{
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    val jsonStr = prefs!!.getString("userinfo", emptyUser)
    val jsonObj = JSONObject(jsonStr)
    theUser = User(
        jsonObj.getString("id"),
        jsonObj.getString("fullName"),
        jsonObj.getString("phoneNumber"),
        jsonObj.getString("email"),
        jsonObj.getString("imageUrl"),
        jsonObj.getString("province"),
        jsonObj.getString("addres"),
        jsonObj.getString("accessToken"),"")
    return theUser
}
/**
 * The stored key is "listsJson" followed by key, so loadJson must be given the same suffix.
 */
fun saveJson(context: Context, json : String, key : String){
    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .edit().putString("listsJson" + key , json).apply()
}
/**
 * Returns an empty string, not null, when nothing was saved under that suffix.
 */
fun loadJson(context: Context, key : String) : String? {
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    return prefs.getString("listsJson" + key, "")
}
fun saveString(context : Context, value : String, key : String){
    Log.i(TAG, "$value saved as $key")
    context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .edit().putString(key, value).apply()
}
/**
 * Returns defaultVal when the key is absent. The non-null assertion relies on that default being
 * returned instead of a stored null.
 */
fun loadString(context: Context, key : String, defaultVal : String) : String {
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    return prefs.getString(key, defaultVal)!!
}
fun saveInt(context : Context, value : Int, key : String){

    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    prefs!!.edit().putInt(key, value).apply()

}
fun loadInt(context: Context, key: String, defaultVal: Int): Int {
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    return prefs.getInt(key, defaultVal)
}
/**
 * Serialises the list with Gson as a JSON array into the default shared preferences, not into the
 * "preferences" file the other helpers use.
 */
fun saveArrayList(list: ArrayList<String>, _key: String, _cntx: Context) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(_cntx)
    val editor = prefs.edit()
    val gson = Gson()
    val json = gson.toJson(list)
    editor.putString(_key, json)
    editor.apply()     // This line is IMPORTANT !!!
}
/**
 * Reads back what saveArrayList wrote under the same key. It returns a new empty list when the key
 * is absent.
 */
fun loadArrayList(_cntx: Context, _key: String): java.util.ArrayList<String> {
    val prefs = PreferenceManager.getDefaultSharedPreferences(_cntx)
    val gson = Gson()
    val json = prefs.getString(_key, null)
    // The anonymous TypeToken subclass captures the generic type ArrayList<String>, so Gson
    // rebuilds a list of strings rather than an untyped collection.
    val type = object : com.google.common.reflect.TypeToken<java.util.ArrayList<String>>() {

    }.type
    return if (json != null) gson.fromJson<java.util.ArrayList<String>>(json, type) else
        java.util.ArrayList<String>()
}

fun saveBool(context : Context, value : Boolean, key : String){

    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    prefs!!.edit().putBoolean(key, value).apply()

}
fun loadBool(context: Context, key: String, defaultVal: Boolean): Boolean {
    val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    return prefs.getBoolean(key, defaultVal)
}



/**
 * Reports whether the active network uses a known transport, not whether it actually reaches the
 * internet.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From Android Q on, the answer comes from the active network's capabilities. Earlier versions
    // use the older NetworkInfo connected flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (capabilities != null) {
            // Only the cellular, Wi-Fi and ethernet transports count. Any other transport, or no
            // active network, falls through to false.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                -> return true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                -> return true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                -> return true
            }
        }
    } else {
        val activeNetworkInfo = cm.activeNetworkInfo
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            return true
        }
    }
    return false
}
/**
 * Hooks only the after-change callback and passes the full current text as a String. The listener
 * is added, never removed, so each call stacks another one.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
    })
}
/**
 * An empty string returns true because all finds nothing to reject. isDigit also accepts non-ASCII
 * Unicode digits, such as Arabic-Indic ones.
 */
fun String.isNumeric(): Boolean {
    return this.all { char -> char.isDigit() }
}
/**
 * Returns the display size in pixels as a two-element list, width first and height second, for
 * example [1080, 2220].
 */
fun screenSize(activity: Activity): List<Int> {
    val displayMetrics = DisplayMetrics()
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
    val height = displayMetrics.heightPixels
    val width = displayMetrics.widthPixels
    return listOf(width, height)
}
/**
 * The bearer token comes from the global theUser, so loadUser must have run. Before login the
 * token is the "0" from emptyUser.
 */
fun getPostRequest(serverURL: String, requestBody: RequestBody): Request {
    return Request.Builder()
        .url(serverURL)
        .header("Authorization", "bearer " + theUser.accessToken)
        .header("ClientType", "android")
        .header("version", "1.0")
        .post(requestBody)
        .build()
}
/**
 * Reformats a server timestamp as a full weekday and date with a 12-hour time in the Arabic
 * locale. If parsing or formatting throws, the original string is returned.
 */
fun getDateTime(s : String) : String{
    var theTime = s
    try {
        // The server's seven-digit fraction is left unread: S would count it as milliseconds.
        val dfC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val date = dfC.parse(s)
        val dfO = SimpleDateFormat("EEEE, d MMM yyyy, h:mm a", Locale("ar"))
        theTime =  dfO.format(date)
    }catch (e : Exception){

    }
    return theTime
}
/**
 * Produces Arabic text for how long ago s was, using only the largest non-zero unit. For example,
 * 93,900,000 ms gives minutes 1565 % 60 = 5, hours 26 % 24 = 2 and days 1, so the one-day text is
 * returned.
 */
fun getSinceTime(s : String) : String{
    var theTime = s
    try {
        var dfC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val date1: Date = dfC.parse(s)!!
        val date2: Date = Calendar.getInstance().time
        val diff: Long = date2.time - date1.time
        val diffMinutes = diff / (60 * 1000) % 60
        val diffHours = diff / (60 * 60 * 1000) % 24
        // Months are counted as 30 days and years as 12 of those months, so one year here means
        // 360 days.
        val diffDays = diff / (24 * 60 * 60 * 1000)
        val diffMoneths = diffDays / 30
        val diffYears = diffMoneths / 12
        if(diffYears > 0) {
            val ye = diffYears.toInt()
            // Each unit has a distinct text for 1, for 2, for 3 to 10 and for anything larger.
            // Each unit has its own when block like this one.
            val yerTxt =  when(ye){
                1 -> "سنة واحدة"
                2 -> "سنتان"
                in 3..10 -> "$diffYears سنوات  "
                else ->  "$diffYears سنة "
            }
            return yerTxt
        }
        if(diffMoneths > 0) {
            val mo = diffMoneths.toInt()
            val moTxt =  when(mo){
                1 -> "شهر واحد"
                2 -> "شهران"
                in 3..10 -> "$diffMoneths اشهر  "
                else ->  "$diffMoneths شهر "
            }
            return moTxt
        }
        if(diffDays > 0) {
            val da = diffDays.toInt()
            val daTxt = when(da){
                1 -> "يوم واحد"
                2 -> "يومان"
                in 3..10 -> "$diffDays ايام  "
                else ->  "$diffDays يوم "
            }
            return daTxt
        }
        if(diffHours > 0) {
            val ho = diffHours.toInt()
            val hoTxt =  when(ho){
                1 -> "ساعة واحدة"
                2 -> "ساعتان"
                in 3..10 -> "$diffHours ساعات  "
                else ->  "$diffHours ساعة "
            }
            return hoTxt
        }
        if(diffMinutes > 0){
            val mi = diffMinutes.toInt()
            val miTxt =  when(mi){
                1 -> "دقيقة واحدة"
                2 -> "دقيقتان"
                in 3..10 -> "$diffMinutes دقائق  "
                else ->  "$diffMinutes دقيقة "
            }
            return miTxt
        }
        // Reached when every unit is zero or negative, which includes times in the future.
        theTime = "الآن"
    }catch (e : Exception){

    }
    return theTime
}
/**
 * Does nothing if the fragment has no view or is not attached to an activity.
 */
fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}
/**
 * When nothing has focus, a new unattached View is passed so the call still has a view whose
 * window token it can use.
 */
fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: View(this))
}
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
/**
 * Inserts "thumb_" before the file name: "a/b/c.jpg" becomes "a/b/thumb_c.jpg". A path without a
 * slash gets the prefix on the whole string, giving "thumb_c.jpg".
 */
fun getThumbImage(path : String) : String{
    var newPath = path.substring(0, path.lastIndexOf("/") + 1);
    val fileNameOnly = path.substring(path.lastIndexOf("/") + 1, path.length)
    newPath += "thumb_" + fileNameOnly
    return newPath
}
// Remaining time as "months:days:hours:minutes:seconds", each one a total
fun getSinceNow(theTime : String) : String{
        // Every field is a total of the whole gap rather than a remainder. For example, 90,061
        // seconds ahead gives "0:1:25:1501:90061". Times in the past give negative numbers, and a
        // parse failure returns the input unchanged.
        var finalTime = theTime

    try {
        val dfC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.ENGLISH)
        val date = dfC.parse(theTime)!!
        val today = Calendar.getInstance().time
        val diffSeconds: Long = (date.time - today.time) / 1000
        val diffMinutes = diffSeconds / 60
        val diffHours = diffMinutes / 60
        val diffDays = diffHours / 24
        val diffMoneths = diffDays / 30
        finalTime = "$diffMoneths:$diffDays:$diffHours:$diffMinutes:$diffSeconds"
    } catch (e: Exception) {

    }
    return  finalTime
}
/**
 * Shows the shared alert_ok layout with the expiry title and message. The only button simply
 * dismisses the alert.
 */
fun expiryAlerting(context: Context){
    val title = context.resources.getString(R.string.account_expired)
    val message = context.resources.getString(R.string.please_re_login)

    val alertBuilder = AlertDialog.Builder(context)
    alertBuilder.setView(R.layout.alert_ok)
    // The views are looked up after show, because AlertDialog inflates a view set by layout id
    // only when the dialog is created.
    val alertDialog = alertBuilder.show()
    // The transparent window background lets the layout's own background shape show through.
    alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val txtTitle = alertDialog.findViewById<TextView>(R.id.alert_ok_txt_title)
    val txtMessage = alertDialog.findViewById<TextView>(R.id.alert_ok_txt_message)
    val btn = alertDialog.findViewById<Button>(R.id.alert_ok_btn)
    btn.setOnClickListener{
        alertDialog.dismiss()
    }
    txtTitle.text = title
   txtMessage.text = message
}
/**
 * Writes the compressed bitmap into this file, replacing its contents. use closes the stream even
 * when compress or flush throws, and quality is ignored by lossless formats.
 */
@Throws(IOException::class)
fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
    outputStream().use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
}

/**
 * An empty msg is replaced by the loading string. Calls must pair a show with a later hide. The
 * hide branch dismisses only the dialog from the most recent show, and hiding before any show
 * throws because dialog is lateinit.
 */
fun progressDialog(context: Context, show:Boolean, msg:String) {
    var msg = msg
    if(msg.isEmpty())
        msg = context.resources.getString(R.string.loading)
    if (show) {
        dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be cancelled with back or an outside tap, so a matching hide call is
        // the only way it closes.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.alert_load)
        val message = dialog.findViewById(R.id.alert_message_txt) as TextView
        message.text = msg
        dialog.show()
    } else
        dialog.dismiss()
}
/**
 * Shows the alert_ok layout with the given title and message. When closeCurrenWindow is true,
 * pressing the button also triggers a back press on the hosting activity.
 */
fun alertIos(title: String, message: String, context: Context, closeCurrenWindow: Boolean) {
    val alertBuilder = AlertDialog.Builder(context)
    alertBuilder.setView(R.layout.alert_ok)
    val alertDialog = alertBuilder.show()
    alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val txtTitle = alertDialog.findViewById<TextView>(R.id.alert_ok_txt_title)
    val txtMessage = alertDialog.findViewById<TextView>(R.id.alert_ok_txt_message)
    val btn = alertDialog.findViewById<Button>(R.id.alert_ok_btn)
    btn.setOnClickListener{
        alertDialog.dismiss()
        if(closeCurrenWindow) {
            // If context is not a FragmentActivity, the failed cast is swallowed and the alert is
            // only dismissed.
            try {
                (context as FragmentActivity).onBackPressed()
            }catch (e : Exception){}
        }
    }
    txtTitle.text = title
    if (message.isEmpty())
        // INVISIBLE keeps the message's space in the layout, unlike GONE, so the dialog keeps the
        // same height.
        txtMessage.visibility = View.INVISIBLE
    else
        txtMessage.text = message
}
/**
 * Rewrites every Unicode digit, such as Arabic-Indic ones, as its ASCII value, so "٣٤" becomes
 * "34". The single code point 0x066B becomes a period, and every other character is copied
 * unchanged.
 */
fun convertArabic(arabicStr: String): String {
    val chars = arabicStr.toCharArray()
    val result = StringBuilder()
    for (ch in chars) {
        if (Character.isDigit(ch)) {
            result.append(Character.getNumericValue(ch))
        } else if (ch == 0x066B.toChar()) {
            result.append(".")
        } else {
            result.append(ch)
        }
    }
    return result.toString()
}
/**
 * Offers login to a user who is not registered. Unlike AlertDialog, a plain Dialog inflates on
 * setContentView, so its views can be found before show.
 */
fun alertingNotAuthorised(context: Context){
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setCancelable(true)
    dialog.setContentView(R.layout.alert_yes_no)
    val title = context.resources.getString(R.string.dear_customer)
    val message = context.resources.getString(R.string.please_register_first)
    val btnTxt = context.resources.getString(R.string.login)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val btn = dialog.findViewById<Button>(R.id.alert_ok_btn)
    val btnCancel = dialog.findViewById<TextView>(R.id.alert_cancel_btn)
    val txtTitle = dialog.findViewById<TextView>(R.id.alert_ok_txt_title)
    val txtMessage = dialog.findViewById<TextView>(R.id.alert_ok_txt_message)
     txtTitle.text = title
    txtMessage.text = message
    btn.text = btnTxt
    btn.textSize = 12F
    btnCancel.textSize = 12F

    btn.setOnClickListener {
        // isAuthing is set before the Auth screen starts, so the flag is already true when that
        // screen opens.
        isAuthing = true
        context.startActivity(Intent(context, Auth::class.java))
        dialog.dismiss()
    }
    btnCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}
/**
 * Same flow and layout as alertingNotAuthorised, differing only in the message string, so layout
 * changes must be mirrored in both.
 */
fun alertingNotAuthorisedImage(context: Context){
    val dialog = Dialog(context)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setCancelable(true)
    dialog.setContentView(R.layout.alert_yes_no)
    val title = context.resources.getString(R.string.dear_customer)
    val message = context.resources.getString(R.string.you_are_not_autherise_for_image)
    val btnTxt = context.resources.getString(R.string.login)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val btn = dialog.findViewById<Button>(R.id.alert_ok_btn)
    val btnCancel = dialog.findViewById<TextView>(R.id.alert_cancel_btn)
    val txtTitle = dialog.findViewById<TextView>(R.id.alert_ok_txt_title)
    val txtMessage = dialog.findViewById<TextView>(R.id.alert_ok_txt_message)
    txtTitle.text = title
    txtMessage.text = message
    btn.text = btnTxt
    btn.textSize = 12F
    btnCancel.textSize = 12F

    btn.setOnClickListener {
        isAuthing = true
        context.startActivity(Intent(context, Auth::class.java))
        dialog.dismiss()
    }
    btnCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}
/**
 * Returns two parallel lists, ids then names, where index i in each describes the same province.
 * getString turns the numeric ids into strings such as "1".
 */
fun getAllProvences() : List<ArrayList<String>>{
    val allIds = ArrayList<String>()
    val allNames = ArrayList<String>()
    val jsonObj = JSONObject(provencesJson)
    val result = jsonObj.getJSONArray("result")
    for (i in 0 until result.length()) {
        val theId = result.getJSONObject(i).getString("id")
        allIds.add(theId)
        val theName = result.getJSONObject(i).getString("name")
        allNames.add(theName)
    }
    return listOf(allIds, allNames)
}
/**
 * Only the result array is read by getAllProvences, and statusCode and message are ignored. The
 * array holds 18 entries with ids 1 to 18 in order.
 */
val provencesJson = "{\n" +
        "  \"statusCode\": 200,\n" +
        "  \"message\": \"حسناً\",\n" +
        "  \"result\": [\n" +
        "    {\n" +
        "      \"id\": 1,\n" +
        "      \"name\": \"بغداد\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 2,\n" +
        "      \"name\": \"أربيل\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 3,\n" +
        "      \"name\": \"الانبار\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 4,\n" +
        "      \"name\": \"بابل\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 5,\n" +
        "      \"name\": \"البصره\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 6,\n" +
        "      \"name\": \"دهوك\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 7,\n" +
        "      \"name\": \"النجف\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 8,\n" +
        "      \"name\": \"الديوانيه\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 9,\n" +
        "      \"name\": \"ديالى\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 10,\n" +
        "      \"name\": \"ذي قار\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 11,\n" +
        "      \"name\": \"السليمانيه\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 12,\n" +
        "      \"name\": \"صلاح الدين\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 13,\n" +
        "      \"name\": \"كركوك\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 14,\n" +
        "      \"name\": \"كربلاء\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 15,\n" +
        "      \"name\": \"المثنى\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 16,\n" +
        "      \"name\": \"ميسان\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 17,\n" +
        "      \"name\": \"نينوى\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"id\": 18,\n" +
        "      \"name\": \"واسط\"\n" +
        "    }\n" +
        "  ]\n" +
        "}"
