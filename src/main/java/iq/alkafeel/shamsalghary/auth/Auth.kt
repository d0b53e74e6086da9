/*
 * Runs the phone-number login screen. The user picks a country and types a number, and each edit
 * asks the server whether that number is registered; the answer sets a green or red marker and the
 * isPhoneTaken flag. Pressing login for a registered number posts it to the send-code endpoint,
 * and a "200" status opens a non-cancelable dialog where a six-character code is posted to the
 * login endpoint. A "200.1" login response is saved as the stored user and marked authorized, and
 * the screen hands over to MainActivity and finishes. Every network call runs on its own Thread
 * and returns to the UI through runOnUiThread; exceptions are logged, recorded in Crashlytics and
 * shown as a toast.
 */
package iq.alkafeel.shamsalghary.auth

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.hbb20.CountryCodePicker
import iq.alkafeel.shamsalghary.MainActivity
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.afterTextChanged
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.loadUser
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.theUser
import iq.alkafeel.shamsalghary.utils.isUserAuthorized
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.floor
import org.json.JSONObject

/**
 * Also serves as the country picker's listener, so choosing a new country updates countryCode and
 * re-runs the registration check.
 */
class Auth : AppCompatActivity(), CountryCodePicker.OnCountryChangeListener {


    private var thesignUpToken = ""
    private var countryName: String? = null

    /**
     * Kept so updateUI can dismiss the code dialog after a successful login; replaced each time
     * showVerificationMessageBox runs.
     */
    var messageBoxInstance: Dialog? = null
    private var phoneText: EditText? = null
    private lateinit var progressBar: ProgressBar
    private var signUpBtn: Button? = null
    /**
     * Dialing code placed after a '+' when the full number is built; starts as "+964" and is
     * replaced by the picker's selection. The text watcher and checkPhoneNumberExistence collapse
     * the resulting "++" to "+".
     */
    private var countryCode = "+964"
    private var verificationInProgress = false
    private var storedVerificationId = ""
    private var loginBtn: Button? = null
    /**
     * Its alpha doubles as a busy flag: 1f means a code may be sent, 0.5f means a login request is
     * in flight.
     */
    private var verCodeBtn: Button? = null
    /**
     * Set once the code countdown reaches zero.
     */
    var isResend  =  false
    public var ccp: CountryCodePicker? = null
    /**
     * Full number last sent to the send-code or login endpoint, also sent by sendLoginInfoToServer
     * as the user name.
     */
    private var theFinalPhoneString = ""
    /**
     * Starts true, so pressing login before any existence check has answered goes straight to
     * requesting a code; the text watcher and checkPhoneNumberExistence update it.
     */
    private var isPhoneTaken  = true
    private var callbacks // callback
            : PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    private var resendToken // resend Token
            : PhoneAuthProvider.ForceResendingToken? = null


    /**
     * Shows the yes/no dialog used when the typed number is not registered. Its confirm button,
     * relabelled with the new-account text, opens SignUpAC while this screen stays underneath; the
     * cancel text only closes the dialog.
     */
    private fun  alertingNumberInvalid()
    {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.alert_yes_no)
        val title ="""${this.resources.getString(R.string.login)}"""
        val message ="""${this.resources.getString(R.string.phone_number_not_registered)}"""
        val okTxt = """${this.resources.getString(R.string.new_account)}"""

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val okBtn = dialog.findViewById<View>(R.id.alert_ok_btn) as Button
        val cancelBtn = dialog.findViewById<View>(R.id.alert_cancel_btn) as TextView

        val titleText = dialog.findViewById<View>(R.id.alert_ok_txt_title) as TextView
        val message_txt = dialog.findViewById<View>(R.id.alert_ok_txt_message) as TextView

        titleText.text = title
        message_txt.text = message

        okBtn.text = okTxt
        okBtn.textSize = 12f
        cancelBtn.textSize = 12f

        okBtn.setOnClickListener {
            val resultIntent = Intent(this, SignUpAC::class.java)
            startActivity(resultIntent)
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Wires the views and listeners; no request is sent until the user edits the number, changes
     * country or presses a button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode for the whole app before the activity is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        hideSystemUI()
        // Refreshes the shared theUser global from storage.
        theUser = loadUser(this)
        progressBar = findViewById(R.id.authProgressBar)
        loginBtn = findViewById(R.id.login_btn)

        signUpBtn = findViewById(R.id.new_account_btn)
        phoneText = findViewById(R.id.editTextPhone)
        ccp = findViewById(R.id.country_code_picker)
        ccp!!.setOnCountryChangeListener(this)
        // Presets the picker to dialing code 964, matching the initial countryCode, with Arabic
        // country names.
        ccp!!.setCountryForPhoneCode(964)
        ccp!!.setCcpClickable(true)
        ccp!!.changeDefaultLanguage(CountryCodePicker.Language.ARABIC)


        val validityImg: ImageView = findViewById(R.id.number_validity_img)

        // Tapping the marker clears the number and hides the marker.
        validityImg.setOnClickListener {
            phoneText?.setText("")
            validityImg.visibility = View.INVISIBLE
        }
        // Runs on every edit. With the default code, typing 07701234567 drops the leading 0 to
        // give 7701234567, then ++9647701234567, and after the double plus is collapsed,
        // +9647701234567, which is 14 characters. Any other length turns the marker red and clears
        // isPhoneTaken at once. Lengths 12 to 14 also start a server check whose answer overrides
        // the marker.
        phoneText?.afterTextChanged {
            var theNum:String = phoneText!!.text.toString()
            if (theNum.startsWith("0")){
                theNum = theNum.removePrefix("0")
            }
            val theFullPhon = """+$countryCode${theNum}""".replace("++",  "+")
            validityImg.visibility = View.VISIBLE
            if (theFullPhon.length != 14 )
            {
                validityImg.setImageResource(R.drawable.baseline_cancel_red_700_24dp)
                isPhoneTaken = false
                validityImg.isClickable = true
            }

            if (theFullPhon.length in 12..14) {
                checkPhoneNumberExistence()
            }
        }

        // Registered or not-yet-checked numbers go to the send-code request; otherwise the
        // not-registered dialog offers sign-up.
        loginBtn?.setOnClickListener(View.OnClickListener {
            if(isPhoneTaken)
            {
                signingInWApp()
                return@OnClickListener
            }
            alertingNumberInvalid()
        })

        // Opens SignUpAC without finishing this screen.
        signUpBtn?.setOnClickListener(View.OnClickListener {
                val resultIntent = Intent(this, SignUpAC::class.java)
                startActivity(resultIntent)
        })
    }
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String?) {
        
    }

    /**
     * Accepts only a non-empty 14-character number with no spaces, dots or dashes. On rejection it
     * shows a toast and returns false; on acceptance it dims the login button to 0.6 alpha.
     */
    private fun validatePhoneNumber(phoneNumber: String): Boolean {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.contains(" ") || phoneNumber.contains(".") || phoneNumber.contains("-") || phoneNumber.length != 14) {
            val resultMess = this.resources.getString(R.string.please_inter_valid_phone_number)
            Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
            return false
        }
        
        loginBtn?.setAlpha(.6f)
        
        return true
    }


    /**
     * A new country changes countryCode, so the registration check is repeated with the number
     * already typed, even if the field is empty.
     */
    override fun onCountrySelected() {
        countryCode= ccp!!.selectedCountryCode
        countryName = ccp!!.selectedCountryName
        checkPhoneNumberExistence()
    }

    public override fun onStart() {
        super.onStart()
    }
    /**
     * Asks the server to send a login code to the typed number. One leading 0 is removed and the
     * rest is prefixed with '+' and countryCode. The POST body carries that number, a fresh random
     * clientId and the client type. The body is read from the input stream on HTTP 200 and from
     * the error stream otherwise, so a server error body is still parsed for its statusCode.
     */
    private fun signingInWApp() {
        Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        progressBar.visibility = View.VISIBLE
        val clientId = UUID.randomUUID().toString()

        var phoneNumber = phoneText!!.text.toString()
        // take(1) returns an empty string for an empty field, so this check passes without
        // throwing.
        val startNumber = phoneNumber.take(1)
        if (startNumber == "0") {
            phoneNumber = phoneNumber.substring(1, phoneNumber.length)
        }
        theFinalPhoneString = """+$countryCode${phoneNumber}"""
        Log.i(TAG, "fullUserPhone ===== $theFinalPhoneString")
        // Network I/O is not allowed on the Android main thread, so the request runs on a new
        // Thread and every view change goes back through runOnUiThread.
        Thread {
            try {
                val url_sendAuthenticationCodeUrl = resources.getString(R.string.sendAuthenticationCodeUrl)
                val requestBody = JSONObject()
                requestBody.put("phoneNumber", theFinalPhoneString)
                requestBody.put("clientId", clientId)
                requestBody.put("clientType", "android")
                Log.i(TAG, ">>>>>>>>>>>>>>>>> $requestBody <<<<<<<<<<<<<<<<<")
                val url = URL(url_sendAuthenticationCodeUrl)
                val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestProperty("Authorization", "bearer $storedVerificationId")
                con.setRequestProperty("ClientType", "Android")
                con.setRequestProperty("version", buildName)
                con.setRequestMethod("POST") // here you are telling that it is a POST request, which can be changed into "PUT", "GET", "DELETE" etc.
                val out = OutputStreamWriter(con.getOutputStream())
                out.write(requestBody.toString())
                out.flush()
                var `in`: BufferedReader
                `in` = if (con.responseCode == 200) {
                    BufferedReader(
                            InputStreamReader(con.inputStream))
                } else {
                    BufferedReader(
                            InputStreamReader(con.errorStream))
                }
                // Lines are joined without separators, which is enough for a JSON body.
                val response = `in`.use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }
                Log.e(TAG, "url = $url_sendAuthenticationCodeUrl")
                Log.e(TAG, "signingUp response = $response")
                val jsonObject = JSONObject(response)
                // getString turns a numeric statusCode into text, so 200 in the body compares
                // equal to "200".
                val statusCode = jsonObject.getString("statusCode")
                runOnUiThread {
                    progressBar.visibility = View.INVISIBLE
                    signUpBtn?.visibility = View.VISIBLE
                    // Only status "200" opens the code dialog; anything else leaves the user on
                    // this screen with a retry toast.
                    if (statusCode == "200") {
                        showVerificationMessageBox()
                    } else {
                        Log.e(TAG, "sendLoginInfoToServer Login Error response = $response")
                        val resultMess =
                            this.resources.getString(R.string.error_occured_please_try_again)
                        Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                        signUpBtn?.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Any failure ends here, including unparsable JSON or a missing statusCode: the
                // spinner is hidden and a retry toast is shown.
                Log.i(TAG, "Error Sending Info $e")
                Firebase.crashlytics.recordException(e)
                runOnUiThread {
                    val resultMess = this.resources.getString(R.string.error_occured_please_try_again)
                    Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                    signUpBtn?.alpha = 1f
                }
            }
        }.start()
    }

    /**
     * Opens the code-entry dialog and a 60-second countdown. Back presses and outside taps cannot
     * dismiss the dialog. It closes through updateUI after a successful login, or when the
     * countdown text is tapped after it has run out.
     */
    fun showVerificationMessageBox() {
        messageBoxInstance = Dialog(this)
        messageBoxInstance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        messageBoxInstance?.setCancelable(false)
        messageBoxInstance?.setContentView(R.layout.alert_auth_code)
        val countDownText = messageBoxInstance!!.findViewById<View>(R.id.countdown_txt) as TextView
        val verificationText = messageBoxInstance!!.findViewById<View>(R.id.verification_code_txt) as EditText
        verificationText.setOnFocusChangeListener { _, hasFocus ->
            Log.e(TAG, "Has Focus = $hasFocus")
        }
        verCodeBtn = messageBoxInstance!!.findViewById(R.id.verifcation_send_btn)
        val mainLinearLayout =
            messageBoxInstance!!.findViewById<View>(R.id.alert_verification_main_view) as LinearLayout

        verCodeBtn?.setOnClickListener(View.OnClickListener {
            // The alpha check ignores taps while a login request is pending; loging's failure
            // paths reset it to 1f.
            if (verCodeBtn!!.alpha == 1f) {
                verCodeBtn?.alpha = 0.5f
                progressBar.visibility = View.VISIBLE
                val options = getString(R.string.please_check_number)
                // The verification code must be exactly six characters. Any other length shows a
                // toast, sends nothing and accepts taps again.
                if (verificationText.text.toString().length == 6) {
                    loging(verificationText.text.toString())
                } else {
                    Toast.makeText(this, options, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                    verCodeBtn?.alpha = 1f
                }
            }
        })
        messageBoxInstance?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        messageBoxInstance?.show()
        // Ticks every second for 60 seconds; for example, 42750 ms left gives floor(42.75) = 42 on
        // screen.
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val current = floor(millisUntilFinished.toDouble() / 1000).toInt()
                countDownText.text = current.toString()
            }
            // When time runs out, the label becomes the resend text in orange. Tapping it closes
            // the dialog, so login can be pressed again to request a new code.
            override fun onFinish() {
                val title = resources.getString(R.string.resend_code)
                isResend = true
                countDownText.text = title
                countDownText.setTextColor(resources.getColor(R.color.app_orange, null))
                countDownText.setOnClickListener {
                    messageBoxInstance?.dismiss()
                }
            }
        }.start()
    }


    /**
     * Posts the entered code with the phone number to the login endpoint. Both result and userData
     * are read before the status is checked, so a body lacking either throws into the catch, which
     * reports the code as invalid. On "200.1" the user is stored, theUser is reloaded and
     * isUserAuthorized is set, then updateUI leaves the screen. Other statuses show a retry toast
     * and re-enable the send button.
     */
    private fun loging(code: String?) {
        Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        progressBar.visibility = View.VISIBLE
        // A new random clientId is made here, so it differs from the one sent with the code
        // request.
        val clientId = UUID.randomUUID().toString()
        var phoneNumber = phoneText!!.text.toString()
        val startNumber = phoneNumber.substring(0, 1)
        if (startNumber == "0") {
            phoneNumber = phoneNumber.substring(1, phoneNumber.length)
        }
        theFinalPhoneString = """+$countryCode${phoneNumber}"""
        Log.i(TAG, "fullUserPhone ===== $theFinalPhoneString")
        Thread {
            try {
                val url_loginUrl = resources.getString(R.string.loginWAppUrl)
                val requestBody = JSONObject()
                requestBody.put("phoneNumber", theFinalPhoneString)
                requestBody.put("token", code)
                requestBody.put("clientId", clientId)
                requestBody.put("clientType", "android")
                val url = URL(url_loginUrl)
                val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestProperty("Authorization", "bearer $storedVerificationId")
                con.setRequestProperty("ClientType", "Android")
                con.setRequestProperty("version", buildName)
                con.setRequestMethod("POST") // here you are telling that it is a POST request, which can be changed into "PUT", "GET", "DELETE" etc.
                val out = OutputStreamWriter(con.getOutputStream())
                out.write(requestBody.toString())
                out.flush()
                var bufferedReader: BufferedReader

                 bufferedReader = if (con.responseCode == 200) {
                    BufferedReader(
                            InputStreamReader(con.inputStream))
                } else {
                    BufferedReader(
                            InputStreamReader(con.errorStream))
                }

                val response = bufferedReader.use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }

                Log.e(TAG, "url = $url_loginUrl")
                val jsonObject = JSONObject(response)
                val result = jsonObject.getJSONObject("result")
                val statusCode = jsonObject.getString("statusCode")
                val userData = result.getJSONObject("userData")
                runOnUiThread {
                    progressBar.visibility = View.INVISIBLE
                    signUpBtn?.visibility = View.VISIBLE
                    if (statusCode == "200.1") {
                        val id = userData.getString("id")
                        val userName = userData.getString("fullName")
                        val phone = userData.getString("phoneNumber")
                        val province = userData.getString("province")
                        val addres = userData.getString("addres")
                        val accessToken = result.getString("accessToken")
                        val expiration = result.getString("expiration")
                        // The fourth and fifth User arguments, which sendLoginInfoToServer fills
                        // with email and imageUrl, are passed empty here because this response is
                        // not read for them.
                        saveUser(
                                this@Auth,
                                User(
                                        id,
                                        userName,
                                        phone,
                                        "",
                                        "",
                                        province,
                                        addres,
                                        accessToken,
                                        expiration))
                        // Reloading after saving makes theUser hold exactly what was persisted.
                        theUser = loadUser(this@Auth)
                        isUserAuthorized = true
                        updateUI()

                    } else {
                        Log.e(TAG, "sendLoginInfoToServer Login Error response = $response")
                        val resultMess =
                            this.resources.getString(R.string.error_occured_please_try_again)
                        Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                        signUpBtn?.visibility = View.VISIBLE
                        verCodeBtn?.alpha = 1f
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "Error Sending Info $e")
                Firebase.crashlytics.recordException(e)
                runOnUiThread {
                    val resultMess = this.resources.getString(R.string.code_u_intered_is_invalid)
                    Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                    verCodeBtn?.alpha = 1f
                    verCodeBtn?.isClickable = true
                }
            }
        }.start()
    }


    /**
     * Starts MainActivity, dismisses the code dialog and finishes this activity, so back does not
     * return to the login screen.
     */
    private fun updateUI() {
        val resultIntent = Intent(this, MainActivity::class.java)
        startActivity(resultIntent)
        loginBtn?.alpha = 1f
        messageBoxInstance?.dismiss()
        this.finish()
    }

    /**
     * Hides the action bar and system bars. From API 30 the insets controller hides them and lets
     * a swipe show them briefly. Older versions set the full-screen and hide-navigation flags on
     * the decor view.
     */
    private fun hideSystemUI() {

        this.supportActionBar?.hide()
        if (Build.VERSION.SDK_INT >= 30){
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView.findViewById(android.R.id.content))
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }else{
            // Hide the nav bar and status bar
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
    /**
     * Logs in with the given idToken instead of a code. It posts theFinalPhoneString as the user
     * name, a single-space password, a fresh clientId and the token to the login URL. A "200.1"
     * response is stored with email and image URL included and leads to updateUI. Any other status
     * shows a retry toast; an exception shows the invalid-code toast and restores the login
     * button's alpha.
     */
    private fun sendLoginInfoToServer(idToken: String) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Sending info to server <<<<<<<<<<<<<<<<<")
        val clientId = UUID.randomUUID().toString()
        Thread {
            try {
                val url_loginUrl = resources.getString(R.string.loginUrl)
                val requestBody = JSONObject()
                requestBody.put("userNameOrPhoneNumber", theFinalPhoneString)
                requestBody.put("password", " ")
                requestBody.put("clientId", clientId)
                requestBody.put("idToken", idToken)
                requestBody.put("clientType", "android")
                // Build the URL
                val url = URL(url_loginUrl)

                // Open the Connection
                val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestMethod("POST") // here you are telling that it is a POST request, which can be changed into "PUT", "GET", "DELETE" etc.
                //Send JSon data to server
                val out = OutputStreamWriter(con.getOutputStream())
                out.write(requestBody.toString())
                out.flush()
                var `in`: BufferedReader
                `in` = if (con.responseCode == 200) {
                    BufferedReader(
                            InputStreamReader(con.getInputStream()))
                } else {
                    BufferedReader(
                            InputStreamReader(con.getErrorStream()))
                }

                // Read the Response as String
                val response = `in`.use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }
                val jsonObject = JSONObject(response)
                val result = jsonObject.getJSONObject("result")
                val userData = result.getJSONObject("userData")
                val statusCode = jsonObject.getString("statusCode")
                runOnUiThread {
                    loginBtn?.visibility = View.VISIBLE
                    if (statusCode == "200.1") {
                        val id = userData.getString("id")
                        val userName = userData.getString("fullName")
                        val phone = userData.getString("phoneNumber")
                        val email = userData.getString("email")
                        val imageUrl = userData.getString("imageUrl")
                        val province = userData.getString("province")
                        val addres = userData.getString("addres")
                        val accessToken = result.getString("accessToken")
                        val expiration = result.getString("expiration")
                        saveUser(
                                this@Auth,
                                User(
                                        id,
                                        userName,
                                        phone,
                                        email,
                                        imageUrl,
                                        province,
                                        addres,
                                        accessToken,
                                        expiration))

                        theUser = loadUser(this@Auth)
                        isUserAuthorized = true
                        updateUI()

                    } else {
                        Log.e(TAG, "sendLoginInfoToServer Login Error response = $response")
                        val resultMess =
                            this.resources.getString(R.string.error_occured_please_try_again)
                        Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                        loginBtn?.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "Error Sending Info $e")
                Firebase.crashlytics.recordException(e)
                runOnUiThread {
                    val resultMess = this.resources.getString(R.string.code_u_intered_is_invalid)
                    Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                    loginBtn?.alpha = 1f
                }
            }
        }.start()
    }




    /**
     * Asks the server whether the typed number is registered, then sets the marker and
     * isPhoneTaken from the boolean result field. The number is built the same way as in the text
     * watcher. Each call starts its own thread, so when edits overlap, whichever response arrives
     * last sets the final state. On failure only a toast appears, and the marker and isPhoneTaken
     * keep their previous values.
     */
    private fun checkPhoneNumberExistence() {
        var theNum:String = phoneText!!.text.toString()
        if (theNum.startsWith("0")){
            theNum = theNum.removePrefix("0")
        }
        val theFullPhon = """+$countryCode$theNum""".replace("++",  "+")


        Log.i(TAG, "333333 >>>>>>>>>>>>>>>>> Phone Existence Checking <<<<<<<<<<<<<<<<< " + theFullPhon)
        Thread {
            try {
                val url_isPhoneInTheSystem = resources.getString(R.string.signupPhonCechckUrl)
                val requestBody = JSONObject()
                requestBody.put("phoneNumber", theFullPhon)
                val url = URL(url_isPhoneInTheSystem)
                val con: HttpURLConnection = url.openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestMethod("POST") // here you are telling that it is a POST request, which can be changed into "PUT", "GET", "DELETE" etc.
                val out = OutputStreamWriter(con.getOutputStream())
                out.write(requestBody.toString())
                out.flush()
                var `in`: BufferedReader

                `in` = if (con.responseCode == 200) {
                    BufferedReader(InputStreamReader(con.inputStream))
                } else {
                    BufferedReader(
                            InputStreamReader(con.errorStream))
                }
                val response = `in`.use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }
                Log.i(TAG, "Phone Existence response >>>>>>>>>>>>>>>>> $response <<<<<<<<<<<<<<<<<")
                val jsonObject = JSONObject(response)
                val phoneExistence = jsonObject.getBoolean("result")

                runOnUiThread {
                    val validityImg: ImageView = findViewById(R.id.number_validity_img)

                    // The marker is shown only when the field holds text, so a result for an empty
                    // field changes the icon without revealing it.
                    if(phoneText!!.text.toString().isNotEmpty()) {
                        validityImg.visibility = View.VISIBLE
                    }

                    if(phoneExistence){
                        validityImg.setImageResource(R.drawable.circled_check_green)
                        isPhoneTaken = true
                    }else {

                        validityImg.setImageResource(R.drawable.baseline_cancel_red_700_24dp)
                        isPhoneTaken = false
                    }
                    isPhoneTaken = phoneExistence
                }
            } catch (e: Exception) {
                Log.i(TAG, "Error Sending Info $e")
                Firebase.crashlytics.recordException(e)
                runOnUiThread {
                    val resultMess = this.resources.getString(R.string.error_occured_please_try_again)
                    Toast.makeText(this, resultMess, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    companion object {
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
    }


}
