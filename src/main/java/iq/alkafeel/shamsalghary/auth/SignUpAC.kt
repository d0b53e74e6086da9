/*
 * Registers a new user by phone number through three JSON POST requests, each run on a plain
 * background thread that applies its results to views through runOnUiThread. While the number is
 * typed, it is built into international form, and at 12 to 14 characters it is checked against the
 * server, which sets isPhoneTaken and the warning text. Tapping next validates the form, copies
 * the name, address and province into fields, and, unless the number is taken, asks the server to
 * send a code. A statusCode of 200 opens the code dialog. A six-character code is then posted with
 * the stored fields, and a 200.1 reply saves the returned user and opens MainActivity.
 */
package iq.alkafeel.shamsalghary.auth

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.hbb20.CountryCodePicker

import iq.alkafeel.shamsalghary.MainActivity
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.afterTextChanged
import iq.alkafeel.shamsalghary.utils.getAllProvences
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.theUser
import iq.alkafeel.shamsalghary.utils.isUserAuthorized

import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own country picker listener, so a picker change updates countryCode and
 * rechecks the typed number at once.
 */
class SignUpAC : AppCompatActivity(), CountryCodePicker.OnCountryChangeListener {

    private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
    var signUpBtn: Button? = null
    var verCodeBtn: Button? = null

    // User Info
    private var thesignUpToken = ""
    /**
     * These fields are filled from the form only when a tap on next passes validation, and
     * sendSignUpInfoToServer reads them rather than the views, so it sends the values captured at
     * the last successful tap.
     */
    private var userName = ""
    /**
     * This is built at tap time as a plus, the country code and the number without its leading
     * zero. signingUpWApp sends it to get a code, and sendSignUpInfoToServer refuses it below 13
     * characters.
     */
    private var fullUserPhone = ""
    private var userProvince = ""
    private var userAddress = ""
    /**
     * This is looked up in governorateIds at the spinner's selected position, so it stays 0 until
     * a tap passes validation.
     */
    private var userProvinceId = 0
    /**
     * This is written only on the main thread from an existence-check reply. Each text or country
     * change can start a new check, and whichever reply is applied last decides the value.
     */
    private var isPhoneTaken = false

    private var spinner: Spinner? = null
    private lateinit var userNameTxt: EditText
    private lateinit var userPhoneTxt: EditText
    private lateinit var userAddressTxt: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var takenNumberWarningTxt: TextView
    private lateinit var ccp : CountryCodePicker
    /**
     * This starts with a plus, and both number builders collapse a doubled plus, so either form of
     * the code gives one leading plus.
     */
    private var countryCode = "+964"
    private var countryName: String? = null
    /**
     * When this is true, the next tap on the code button at full alpha only shows the progress bar
     * and clears the flag, instead of sending the code.
     */
    var isResend = false
    private var storedVerificationId = ""
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        supportActionBar?.hide()

        // Views
        spinner = findViewById(R.id.governorates_spiner)
        userNameTxt = findViewById(R.id.reg_name_txt)
        userPhoneTxt = findViewById(R.id.editTextPhone)
        userAddressTxt = findViewById(R.id.reg_address_txt)
        progressBar = findViewById(R.id.signup_progbar)
        takenNumberWarningTxt = findViewById(R.id.taken_number_txt)
        // The progress bar stays hidden until a request starts.
        progressBar.visibility = View.INVISIBLE

        ccp = findViewById(R.id.signup_country_code_picker)
        ccp.setOnCountryChangeListener(this)

        // This picks the same dialling code as the countryCode default.
        ccp.setCountryForPhoneCode(964)
        ccp.setCcpClickable(true)
        ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC)

        // Set Provences
        val governorateInfo = getAllProvences()
        // Index 0 holds the ids and index 1 the names. The next-button handler looks up an id by
        // the spinner's position in the names, so both lists must keep the same order.
        val governorateIds = governorateInfo[0]
        val governorates = governorateInfo[1]
        findViewById<Button>(R.id.back_btn_signup).setOnClickListener{
            finish()
        }
        // Add UI text change listener
        val numberValidityImg: ImageView = findViewById(R.id.number_validity_img2)
        // At a wrong length the icon is a clickable red cross, and tapping it clears the field and
        // hides the icon. At the accepted length it becomes an unclickable green check.
        numberValidityImg.setOnClickListener{
            userPhoneTxt.setText("")
            numberValidityImg.visibility = View.INVISIBLE
        }
        userPhoneTxt.afterTextChanged {
            // A single leading zero is dropped before the prefix is added, so local and
            // international styles of entry give the same number.
            var phone = userPhoneTxt.text.toString()
            if (phone.startsWith("0")){
                phone = phone.removePrefix("0")}
            // The country code may already start with "+"
            val phoneNumber = ("+$countryCode$phone").replace("++", "+")
            numberValidityImg.visibility = View.VISIBLE
            // Only 14 characters counts as valid. For example, 07701234567 becomes 7701234567 and
            // then +9647701234567, which is 14 characters and enables next; a 13-character result
            // shows the red cross and disables next.
            if(phoneNumber.length == 14){
                numberValidityImg.setImageResource(R.drawable.circled_check_green)
                numberValidityImg.isClickable = false
                signUpBtn?.isClickable = true
            }else{
                numberValidityImg.setImageResource(R.drawable.baseline_cancel_red_700_24dp)
                numberValidityImg.isClickable = true
                signUpBtn?.isClickable = false
            }
            // The existence check runs at 12, 13 or 14 characters, so some lengths that keep next
            // disabled still query the server. Each call starts its own thread.
            if(phoneNumber.length != 12 && phoneNumber.length != 13 && phoneNumber.length != 14){
            } else{
                checkPhoneNumberExistence()
            }}
        // Set Next Button
        signUpBtn = findViewById(R.id.signup_next_btn)
        signUpBtn?.setOnClickListener {
            // Check the Input Validation
            if(signUpBtn!!.isClickable ){
                var inputValidationStr = ""
                inputValidationStr = userPhoneTxt.text.toString()
                // An empty field shows a toast and stops before any field is overwritten.
                if (inputValidationStr.isEmpty()){
                    val errorMessage = resources.getString(R.string.please_inter_valid_phone_number)
                    Toast.makeText(this,errorMessage, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // This drops one leading zero and then, if a plus was doubled, cuts the first
                // character. That gives the same number the text listener builds.
                if (inputValidationStr.substring(0,1) == "0"){
                    inputValidationStr = inputValidationStr.substring(1,inputValidationStr.length)}
                fullUserPhone = ("+$countryCode$inputValidationStr")
                if (fullUserPhone.contains("++")){
                    fullUserPhone = fullUserPhone.substring(1,fullUserPhone.length)
                }
                val userNameStr = userNameTxt.text.toString()
                val userPhoneStr = fullUserPhone
                val userAddressStr = userAddressTxt.text.toString()
                // The name must be over 3 characters, the built phone over 5 and the address over
                // 5. Failing any of them shows the fill-all-fields toast and stops, leaving the
                // stored fields unchanged.
                if ((userNameStr.length) > 3 && userPhoneStr.length > 5
                    && userAddressStr.length > 5){
                    userName = userNameTxt.text.toString()
                    userAddress = userAddressTxt.text.toString()
                    // The selected position indexes governorateIds, so the id matches the shown
                    // name only while the two lists share order.
                    userProvince = spinner!!.selectedItem.toString()
                    val selectedProv : Int = spinner!!.selectedItemPosition
                    val thePsovinceId = governorateIds[selectedProv]
                    userProvinceId = thePsovinceId.toInt()
                } else{
                    val warningMassage = resources.getString(R.string.please_fill_all_feilds)
                    Toast.makeText(this,warningMassage, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A number the server reports as registered gets the warning instead of a code.
                if (isPhoneTaken) {
                    alertingNumberInvalid()
                    return@setOnClickListener
                }
                // Sending Data
                signingUpWApp()

            } }
        // The adapter shows only the names; the ids are looked up separately by position when next
        // is tapped.
        val adapter =
            ArrayAdapter(this, R.layout.spinner_view, governorates)
        adapter.setDropDownViewResource(R.layout.spinner_view)
        spinner!!.adapter = adapter
        // The selection is read straight from the spinner when next is tapped, so these callbacks
        // do nothing.
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * This shows a cancelable, untitled dialog built from the alert_ok layout with the
     * already-registered message. OK only dismisses it, and next stays blocked while isPhoneTaken
     * is true.
     */
    private fun alertingNumberInvalid() {
        val dialog = Dialog(this)
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.alert_ok)
        val title = resources.getString(R.string.error_occured)
        val message = "${resources.getString(R.string.phone_number_already_registered)}"
        // The window's default background is cleared, so only the layout's own views are drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //getting view from the dialog to set listener on buttons
        val okBtn = dialog.findViewById(R.id.alert_ok_btn) as Button
        val alertTitle = dialog.findViewById(R.id.alert_ok_txt_title) as TextView
        val alertMessage = dialog.findViewById(R.id.alert_ok_txt_message) as TextView
        //adding text dynamically
        alertTitle.text = title
        alertMessage.text = message
        okBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

    }


    /**
     * Shows the dialog for entering the verification code
     */
    @SuppressLint("InflateParams")
    fun showVerificationMessageBox() {
        // This hides the progress bar shown by signingUpWApp, which calls this method on a 200
        // status.
        progressBar.visibility = View.INVISIBLE
        val mView = LayoutInflater.from(this).inflate(R.layout.alert_auth_code, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mView)
        // show() builds and displays the dialog. Setting it not cancelable afterwards stops back
        // presses and outside taps from closing it.
        val mAlertDialog = mBuilder.show()
        mAlertDialog.setCancelable(false)
        val secondsTxt: TextView = mView.findViewById(R.id.countdown_txt)
        val verCodeTxt: EditText = mView.findViewById(R.id.verification_code_txt)
        // The button is kept in a field so sendSignUpInfoToServer can restore its alpha and
        // clickability after a failed attempt.
        verCodeBtn = mView.findViewById(R.id.verifcation_send_btn)
        verCodeBtn?.setOnClickListener {
            // Alpha doubles as an enabled flag. A tap dims the button to 0.5 and makes it
            // unclickable, so repeat taps fall through to the last branch. The code must be
            // exactly 6 characters; another length shows a toast and enables the button again.
            if(verCodeBtn!!.alpha == 1.0f && !isResend) {
                verCodeBtn!!.alpha = .5f
                verCodeBtn!!.isClickable = false
                progressBar.visibility = View.VISIBLE
                val verCodeWrong = getString(R.string.please_check_number)
                if(verCodeTxt.text.toString().length == 6){
                    sendSignUpInfoToServer(verCodeTxt.text.toString())
                }
                else{
                    Toast.makeText(this, verCodeWrong, Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                    verCodeBtn!!.alpha = 1.0f
                    verCodeBtn!!.isClickable = true
                    return@setOnClickListener
                }
            }
            else if(verCodeBtn!!.alpha == 1.0f && isResend){
                progressBar.visibility = View.VISIBLE
                isResend = false
            }
            else{ return@setOnClickListener }
        }
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set Timer
        val mCountDownTimer = object :
            VerificationCountdownTimer(
                secondsTxt,
                this,
                mAlertDialog
            ) {}
        mCountDownTimer.start()
    }

    /**
     * Sets the country's name and code when the picker changes
     */
    override fun onCountrySelected() {
        // The new code changes the number built by the text listener and by the next tap. The
        // recheck sends whatever is typed, even an empty field, which gives just the prefix.
        countryCode = ccp.selectedCountryCode
        countryName = ccp.selectedCountryName
        checkPhoneNumberExistence()
    }

    /**
     * Asks the server to send a verification code to the entered phone number
     */
    private fun signingUpWApp(){
        // The progress bar is hidden again on the main thread, either by the reply handling or by
        // the code dialog.
        progressBar.visibility = View.VISIBLE
        // Each request gets a fresh random id, and sendSignUpInfoToServer makes its own, so the
        // two requests never share one.
        val randomClientId: String = UUID.randomUUID().toString()
        Log.i(TAG,"fullUserPhone ===== $fullUserPhone")
        // The network call runs off the main thread, and every view change after it goes through
        // runOnUiThread.
        Thread {
            try {
                val url = resources.getString(R.string.sendAuthenticationCodeUrl)
                val parameters = JSONObject()
                parameters.put("phoneNumber", fullUserPhone)
                parameters.put("clientId",randomClientId)
                parameters.put("clientType","android")
                Log.i(TAG,">>>>>>>>>>>>>>>>> $parameters <<<<<<<<<<<<<<<<<")
                val obj = URL(url)
                val conn: HttpURLConnection = obj.openConnection() as HttpURLConnection
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Authorization", "bearer $storedVerificationId")
                conn.setRequestProperty("ClientType", "Android")
                conn.setRequestProperty("version", buildName)
                conn.requestMethod = "POST"
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(parameters.toString())
                wr.flush()
                var fullResponse = ""
                // A 200 reply is read from inputStream and anything else from errorStream, so
                // error bodies are parsed too. A null errorStream, or a body without statusCode,
                // throws into the catch.
                val inputStream : InputStream = if(conn.responseCode == 200){
                    conn.inputStream
                } else{
                    conn.errorStream
                }
                // Lines are joined with no separator before the text is parsed as JSON.
                fullResponse = inputStream.bufferedReader().use{it.readLines().joinToString("")}
                Log.e("$TAG", "url = $url")
                Log.e("$TAG", "signingUp response = $fullResponse")
                val responseOfSendingAuthcode = JSONObject(fullResponse)
                val resultFromSendingAuthcode =
                    responseOfSendingAuthcode.getString("statusCode")
                // run on UI thread
                runOnUiThread {
                    progressBar.visibility = View.INVISIBLE
                    signUpBtn?.visibility = View.VISIBLE
                    // The dialog opens only when the JSON statusCode is the string 200, whatever
                    // the HTTP status was; any other value logs the body and shows a retry toast.
                    when (resultFromSendingAuthcode) {
                        "200" -> {
                            showVerificationMessageBox()
                            return@runOnUiThread
                        }
                        else -> {
                            Log.e(
                                TAG,
                                "sendLoginInfoToServer Login Error response = $fullResponse"
                            )
                            val errorMassage = resources.getString(
                                R.string.error_occured_please_try_again
                            )
                            Toast.makeText(
                                this,
                                errorMassage,
                                Toast.LENGTH_SHORT
                            ).show()
                            signUpBtn?.visibility = View.VISIBLE
                        }
                    } }
            } catch (e: Exception) {
                // Any network, stream or JSON failure is logged, sent to Crashlytics and shown as
                // a retry toast, and the next button's alpha is restored.
                Log.i(TAG, "Error Sending Info $e")
                Firebase.crashlytics.recordException(e)
                runOnUiThread {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.error_occured_please_try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                    progressBar.visibility = View.INVISIBLE
                    signUpBtn?.alpha = 1f
                }
            }
        }.start()
    }

    /**
     * Opens the main screen after a successful sign up
     */
    private fun updateUI() {
        // finish() removes this screen, so going back from MainActivity does not return to the
        // sign-up form.
        Log.i(TAG, "You Are In")
        progressBar.visibility = View.INVISIBLE
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Checks that the phone number is not empty and has no spaces, dots or dashes
     */
    private fun validatePhoneNumber(phoneNumber: String): Boolean {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.contains(" ") || phoneNumber.contains(".")
            || phoneNumber.contains("-")
        ) {
            val errorMassage = resources.getString(R.string.please_inter_valid_phone_number)
            Toast.makeText(this, errorMassage, Toast.LENGTH_SHORT).show()
            return false
        }
        signUpBtn?.alpha = .6f
        signUpBtn?.isClickable = false
        return true
    }

    /**
     * Posts the stored form fields and the entered code. It is called from the code dialog only
     * after the code was checked to be six characters long.
     */
    private fun sendSignUpInfoToServer(otpNumber: String) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>> Sending info to server <<<<<<<<<<<<<<<<<")
        // Making sure that fullUserPhone is valid
        if (fullUserPhone.length < 13) {
            Toast.makeText(
                this,
                R.string.please_inter_valid_phone_number,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val randomClientId: String = UUID.randomUUID().toString()
        // The buffer is declared outside the thread so the catch block can read whatever body was
        // read before a failure. It is replaced by a fresh buffer just before the body is read.
        var fullResponseJSON = StringBuffer()
        fullResponseJSON.append("")
        Thread {
            try {
                val url = resources.getString(R.string.signupUrl)
                val parameters = JSONObject()
                parameters.put("fullName", userName)
                parameters.put("phoneNumber", fullUserPhone)
                parameters.put("provinceId", userProvinceId)
                parameters.put("addres", userAddress)
                // The image URL is sent as the literal text null, not as a JSON null.
                parameters.put("imageUrl", "null")
                parameters.put("clientId",randomClientId)
                // The entered verification code travels under the token key.
                parameters.put("token", otpNumber)
                parameters.put("clientType","android")
                val obj = URL(url)
                val conn: HttpURLConnection = obj.openConnection() as HttpURLConnection
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.requestMethod = "POST"
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(parameters.toString())
                wr.flush();
                // As with the code request, a non-200 reply is read from errorStream, and its body
                // is still parsed.
                val inputStream : InputStream = if(conn.responseCode == 200){
                    conn.inputStream
                } else{
                    conn.errorStream
                }
                fullResponseJSON = StringBuffer() //reset your buffer
                inputStream.bufferedReader()
                    .useLines { lines -> lines.forEach { fullResponseJSON.append(it) } }
                val fullResponse = fullResponseJSON.toString()
                val responseOfLoginToServerJSON = JSONObject(fullResponse)
                val resultFromtheFullResponse = responseOfLoginToServerJSON.getString("statusCode")
                // result is read before the status is checked, so a reply that lacks it goes to
                // the catch block even when the status is a failure.
                val jsonResult = responseOfLoginToServerJSON.getJSONObject("result")
                // Sign-up success is the string "200.1", unlike the "200" the code-sending request
                // expects. Other codes show the error and let a code be entered again.
                if (resultFromtheFullResponse== "200.1") {
                    // Saving User
                    val userDataJSON = jsonResult.getJSONObject("userData")
                    runOnUiThread{
                        val user = User(
                            userDataJSON.getString("id"),
                            userDataJSON.getString("fullName"),
                            userDataJSON.getString("phoneNumber"),
                            userDataJSON.getString("email"),
                            userDataJSON.getString("imageUrl"),
                            userDataJSON.getString("province"),
                            userDataJSON.getString("addres"),
                            jsonResult.getString("accessToken"),
                            jsonResult.getString("expiration")
                        )
                        // The user is saved, theUser is set from what loadUser then returns, and
                        // isUserAuthorized is set before updateUI opens the main screen.
                        iq.alkafeel.shamsalghary.utils.saveUser(
                            this,
                            user
                        )
                        theUser = 
                            iq.alkafeel.shamsalghary.utils.loadUser(
                                this
                            )
                        
                        isUserAuthorized = true
                        updateUI()
                    }

                } else {
                    // A failed status hides progress and restores the code button, so another code
                    // can be entered in the same dialog.
                    Log.i(TAG, "ERRRRROROROROORORROROOR $resultFromtheFullResponse")
                    runOnUiThread {
                        Toast.makeText(this, resources.getString(R.string.error_occured_please_try_again), Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.INVISIBLE
                        verCodeBtn?.alpha = 1f
                        verCodeBtn?.isClickable = true
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "Error Sending Info $e")
                // This tries to show the server's own message from the body read so far. For
                // example, a body with a message but no result ends here and that message is
                // shown; an empty buffer or non-JSON text throws JSONException, and the generic
                // text is used instead.
                runOnUiThread {
                    val responseOfSendingInfoToServer = try {
                        val errorJSON = JSONObject(fullResponseJSON.toString())
                        errorJSON.getString("message")
                    } catch (jsonError: JSONException) {
                        resources.getString(R.string.error_occured_please_try_again)
                    }
                    Toast.makeText(
                        this,
                        responseOfSendingInfoToServer,
                        Toast.LENGTH_SHORT
                    ).show()
                    progressBar.visibility = View.INVISIBLE
                    verCodeBtn?.alpha = 1f
                    verCodeBtn?.isClickable = true
                }
            }
        }.start()
    }

    /**
     * Builds the number the same way as the text listener and posts it. There is no length check
     * here, so a call from onCountrySelected can send a partial or empty entry.
     */
    private fun checkPhoneNumberExistence() {
        var phone = userPhoneTxt.text.toString()
        if (phone.startsWith("0")){
            phone = phone.removePrefix("0")}
        val phoneNumber = ("+$countryCode$phone").replace("++", "+")
        Log.i(TAG, "333333 >>>>>>>>>>>>>>>>> Phone Existence Checking <<<<<<<<<<<<<<<<< $phoneNumber")
        var fullResponseJSON = StringBuffer()
        fullResponseJSON.append("")
        Thread {
            try {
                val url = resources.getString(R.string.signupPhonCechckUrl)
                val parameters = JSONObject()
                parameters.put("phoneNumber", phoneNumber)
                val obj = URL(url)
                val conn: HttpURLConnection = obj.openConnection() as HttpURLConnection
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.requestMethod = "POST"
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(parameters.toString())
                wr.flush();
                val inputStream : InputStream = if(conn.responseCode == 200){
                    conn.inputStream
                } else{
                    conn.errorStream
                }
                fullResponseJSON = StringBuffer() //reset your buffer
                inputStream.bufferedReader()
                    .useLines { lines -> lines.forEach { fullResponseJSON.append(it) } }
                val fullResponse = fullResponseJSON.toString()
                val responseJSON = JSONObject(fullResponse)
                // The boolean "result" from the body is written to isPhoneTaken on the main
                // thread, and the warning text follows it.
                val result = responseJSON.getBoolean("result")
                runOnUiThread {
                    isPhoneTaken = result
                    takenNumberWarningTxt.visibility = if (result) View.VISIBLE else View.GONE
                    Log.i(TAG, "isPhoneTaken ======== $isPhoneTaken")
                    }
            } catch (e: Exception) {
                Log.i(TAG, "Error Sending Info22 $e")
                runOnUiThread {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.error_occured_please_try_again),
                        Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }.start()
    }
}
