/*
 * Hosts the app's main screen. On creation it loads the stored user, decides guest or signed in
 * from the access token's length, hides a splash overlay after three seconds, and, when a network
 * is available and a token is stored, refreshes the profile on a worker thread. It also wires a
 * side drawer that slides in from the right and a bottom bar of three tab buttons. The drawer is
 * parked off screen by translating it by the screen width, and drawerBgView's alpha doubles as the
 * open/closed flag that onBackPressed reads. Tabs swap fragments in the fullscreen container after
 * removeAllFragments removes every fragment in the shared allFragments collection. The shared
 * globals theUser, isUserAuthorized and isProfileChanged carry user state across the activity.
 */
package iq.alkafeel.shamsalghary

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import iq.alkafeel.shamsalghary.auth.Auth
import iq.alkafeel.shamsalghary.auth.ProfileEditFR
import iq.alkafeel.shamsalghary.fcm.FCMHandler
import iq.alkafeel.shamsalghary.news.NewsFR
import iq.alkafeel.shamsalghary.offers.OffersFR
import iq.alkafeel.shamsalghary.sections.MainFragment
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.alertingNotAuthorised
import iq.alkafeel.shamsalghary.utils.alertingNotAuthorisedImage
import iq.alkafeel.shamsalghary.utils.getThumbImage
import iq.alkafeel.shamsalghary.utils.isMessaging
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.isProfileChanged
import iq.alkafeel.shamsalghary.utils.isUserAuthorized
import iq.alkafeel.shamsalghary.utils.loadBool
import iq.alkafeel.shamsalghary.utils.loadUser
import iq.alkafeel.shamsalghary.utils.mainSavePath
import iq.alkafeel.shamsalghary.utils.provencesJson
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.screenSize
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.theUser
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

@SuppressLint("CommitPrefEdits")
class MainActivity : AppCompatActivity() {
    /**
     * Side menu panel. Its translationX is 0 when open and frameWidth when parked off screen to
     * the right.
     */
    private lateinit var drawer : FrameLayout
    private lateinit var drawerProfileImage : ImageView
    private lateinit var drawerUserName : TextView
    /**
     * Dimming backdrop behind the drawer, and tapping it closes the drawer. Its alpha is read in
     * onBackPressed as the drawer-open flag, where 0 means closed.
     */
    lateinit var drawerBgView : View

    /**
     * Bottom tab buttons. An alpha of 1 marks the active tab and 0.6 marks the inactive ones, and
     * the offers and news handlers return early when their own button already has alpha 1.
     */
    private lateinit var mainPageButton : Button
    private lateinit var newOffersButton : Button
    private lateinit var latestNewsButton : Button

    /**
     * Screen size in pixels, cached in onCreate. frameWidth is the translation that parks the
     * drawer off screen.
     */
    private var frameWidth = 0
    private var frameHeight = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity is created with the light theme from the
        // start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        hideSystemUI(this)
        setContentView(R.layout.activity_main)
        theUser = loadUser(this)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        // Only a token longer than 10 characters counts as signed in. An empty token from a
        // cleared User, or any token of 10 characters or fewer, leaves the user treated as a
        // guest.
        isUserAuthorized = theUser.accessToken.length > 10
        Log.d(TAG, "isUserAuthorized = $isUserAuthorized")

        //Splasher
        run {
            val splasher = findViewById<ConstraintLayout>(R.id.splasher_constraint_layout)
            // The overlay is hidden after 3000 ms on the main looper, whether or not anything has
            // finished loading.
            Handler(Looper.getMainLooper()).postDelayed({
                splasher.visibility = GONE
            }, 3000)
        }

        theUser = loadUser(this)
        // Extras present when the activity is opened from a notification. Both are null on a plain
        // launch and are passed to MainFragment unchanged.
        val messageBody = intent.getStringExtra("body")
        val messageType = intent.getStringExtra("type")
        val bundle = intent.extras
        if (bundle != null) {
            for (key in bundle.keySet()) {
                Log.d(TAG, "Key: $key Value: ${intent.extras?.get(key)}")
            }
        }

        // Update user info by get(token) request
        try {
            // The refresh is skipped when offline or when no token is stored. This try only
            // catches errors thrown while starting the request, because failures on the worker
            // thread are handled inside updateUserInfo.
            if (isNetworkAvailable(this)) {
                if (theUser.accessToken.isNotEmpty()) {
                    updateUserInfo()
                }
            }
        }catch (e: Exception) {
            Toast.makeText(this, resources.getString(R.string.server_connectio_error), LENGTH_SHORT).show()
        }

        // Published in the shared mainSavePath global.
        mainSavePath = cacheDir.absolutePath

        // Index 0 of the result is taken as the width and index 1 as the height.
        frameWidth = screenSize(this)[0]
        frameHeight = screenSize(this)[1]



        drawerBgView = findViewById(R.id.drawer_bg)
        val drawerOpenBtn = findViewById<ImageButton>(R.id.main_menu_btn)
        mainPageButton = findViewById(R.id.main_home_btn)
        newOffersButton = findViewById(R.id.new_offers_btn)
        latestNewsButton = findViewById(R.id.latest_news_btn)
        drawer = findViewById(R.id.drawer_frame)
        drawerUserName = findViewById(R.id.user_name_txt)
        drawerProfileImage = findViewById(R.id.drawer_profile_image)
        val drawerEditProfileBtn = findViewById<Button>(R.id.drawer_edit_prof_btn)
        val shareAppbtn = findViewById<Button>(R.id.drawer_share_app_btn)
        val notificationImage = findViewById<ImageView>(R.id.notification_image)
        val drawerToggleButton = findViewById<Button>(R.id.drawer_signout_btn)
        val deleteAccountBtn = findViewById<Button>(R.id.drawer_delete_account_btn)
        // After confirmation, the account is dropped on the device. Notifications are
        // unsubscribed, the stored user is overwritten with an all-empty User and the preferences
        // file is cleared. A fresh MainActivity is then started and this one finishes, so onCreate
        // runs again as a guest.
        deleteAccountBtn.setOnClickListener {
            val titleTxt = resources.getString(R.string.delete_account)
            val confirmMsg = resources.getString(R.string.are_you_sure_to_delete_account)
            val builder = AlertDialog.Builder(this)
            builder.setMessage(confirmMsg)
                .setCancelable(true)
                .setPositiveButton(R.string.okk) { dialog, id ->
                    // Unsubscribe notifications
                    FCMHandler().unSubscribing(this, notificationImage)
                    // Nine empty fields give a token of length 0, so the new instance's length
                    // check yields false.
                    saveUser(this, User("","","","","","","","",""))
                    getSharedPreferences("preferences", MODE_PRIVATE).edit().clear().apply()
                    // The new instance is started before finish(). The flag and label updates that
                    // follow only affect this closing instance and the shared isUserAuthorized
                    // global.
                    startActivity(Intent(this, MainActivity::class.java))
                    isUserAuthorized = false
                    drawerToggleButton.text = resources.getString(R.string.login2)
                    dialog.dismiss()
                    finish()
                }
                .setNegativeButton(R.string.cancil) { dialog, id ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.setTitle(titleTxt)
            alert.show()
        }





        // Guests see a placeholder name, and the delete option is hidden for them.
        if (isUserAuthorized) {
            drawerUserName.text = theUser.fullName
            deleteAccountBtn.visibility = VISIBLE
        }
        else {
            drawerUserName.text = resources.getString(R.string.you_are_aguest)
            deleteAccountBtn.visibility = GONE
        }
        // A path without "http" anywhere in it gets the imageURL base string prepended. For
        // example, a stored "a/b.jpg" becomes the base followed by "a/b.jpg", and an empty path
        // becomes just the base. This is a var because the profile-image handler reassigns it.
        var imgUrl =   if (theUser.imageUrl.indexOf("http") == - 1) resources.getString(R.string.imageURL) + theUser.imageUrl else theUser.imageUrl
        try {
            // The drawer shows the thumbnail form from getThumbImage and falls back to user_icon
            // when loading fails.
            Picasso.get().load(getThumbImage(imgUrl)).error(R.drawable.user_icon).into(drawerProfileImage)
        }
        catch(e : Exception) { Log.e(TAG, "Error loading profile image $e") }

        // Subscribe Notification
        val newsTopic = resources.getString(R.string.news_topic)
        // A subscription is attempted on every launch until the stored isNewsSubscribed flag reads
        // true.
        if (!loadBool(this, "isNewsSubscribed", false)) {
            FCMHandler().mainSubscribing(this)
        } else Log.d(TAG, "Already Subscribed to $newsTopic topic")

        //Share App
        shareAppbtn.setOnClickListener {
            // Shares a plain-text store link, built from this app's package name, through the
            // system chooser.
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra("android.intent.extra.TEXT",  "https://play.google.com/store/apps/details?id=" + this.packageName)
            shareIntent.type = "text/plain"
            startActivity(Intent.createChooser(shareIntent, "Share To:"))
        }
        // The same button signs out when authorized and opens Auth otherwise, and its label
        // follows that state.
        drawerToggleButton.text = if (isUserAuthorized)  resources.getString(R.string.signout) else resources.getString(R.string.login2)
        drawerToggleButton.setOnClickListener {
            // After confirmation, sign-out runs exactly the same steps as account deletion.
            if (isUserAuthorized) {
                val titleTxt = resources.getString(R.string.signout)
                val confirmMsg = resources.getString(R.string.are_you_sure_to_signout)
                val builder = AlertDialog.Builder(this)
                builder.setMessage(confirmMsg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.okk) { dialog, id ->
                        // Unsubscribe notifications
                        FCMHandler().unSubscribing(this, notificationImage)
                        saveUser(this, User("","","","","","","","",""))
                        getSharedPreferences("preferences", MODE_PRIVATE).edit().clear().apply()
                        startActivity(Intent(this, MainActivity::class.java))
                        isUserAuthorized = false
                        drawerToggleButton.text = resources.getString(R.string.login2)
                        dialog.dismiss()
                        finish()
                    }
                    .setNegativeButton(R.string.cancil) { dialog, id ->
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.setTitle(titleTxt)
                alert.show()
            } else {
                // Guests are sent to the Auth screen, and this activity stays on the stack beneath
                // it.
                startActivity(Intent(this, Auth::class.java))
            }
        }


        // For signed-in users, the full-size image is shown by adding a new match-parent ImageView
        // to the parent of the fullscreen container, and tapping that view removes it. Each tap on
        // the drawer photo adds a fresh view.
        drawerProfileImage.setOnClickListener {
            if (isUserAuthorized) {
                val fullScreenImageContainer = findViewById<FrameLayout>(R.id.main_fullscreen_container)
                val theUserProfileImageView = ImageView(this)
                val fullScreenParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                theUserProfileImageView.layoutParams = fullScreenParams
                theUserProfileImageView.x = 0F
                theUserProfileImageView.y = 0F
                theUserProfileImageView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Here the full image URL is loaded rather than the thumbnail, using the same
                // relative-path prefixing as above.
                imgUrl =  if (theUser.imageUrl.indexOf("http") == - 1) resources.getString(R.string.imageURL) + theUser.imageUrl else theUser.imageUrl
                theUserProfileImageView.setBackgroundColor(resources.getColor(R.color.view_prof_image_bg, null))
                try {
                    Picasso.get().load(imgUrl).error(R.drawable.user_icon).into(theUserProfileImageView)
                }
                catch(e : java.lang.Exception) { Log.e(TAG, "Error loading profile image $e") }
                (fullScreenImageContainer.parent as ConstraintLayout).addView(theUserProfileImageView)
                theUserProfileImageView.isClickable = true
                theUserProfileImageView.setOnClickListener {
                    (fullScreenImageContainer.parent as ConstraintLayout).removeView(theUserProfileImageView)
                }
            }
            else alertingNotAuthorisedImage(this)
        }

        JSONObject(provencesJson).getJSONArray("result")


        // Editing first closes the drawer with the same fade and slide as a backdrop tap. It then
        // adds ProfileEditFR on top of the fullscreen container and puts it on the back stack, so
        // Back removes it.
        drawerEditProfileBtn.setOnClickListener {
            if (isUserAuthorized) {
                val anim2 = ObjectAnimator.ofFloat(drawerBgView, "alpha", 0F)
                anim2.duration = 100
                anim2.addListener( object : Animator.AnimatorListener {
                    override fun onAnimationEnd(p0: Animator) {
                        // The backdrop is hidden only after the fade ends, so the fade stays
                        // visible. Once it is GONE it also stops catching taps.
                        drawerBgView.visibility = GONE
                    }
                    override fun onAnimationStart(p0: Animator) {  }
                    override fun onAnimationCancel(p0: Animator) {  }
                    override fun onAnimationRepeat(p0: Animator) {  }
                })
                anim2.start()
                val animX = ObjectAnimator.ofFloat(drawer, "translationX", frameWidth.toFloat())
                animX.duration = 500
                animX.start()
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_right_out, // exit
                        R.anim.slide_in_right,   // popEnter
                        R.anim.slide_out_right  // popExit
                        )
                    .add(R.id.main_fullscreen_container, ProfileEditFR.newInstance("", ""))
                    .addToBackStack(null)
                    .commit()
            }
            else alertingNotAuthorised(this)
        }

        // Open Side Menu
        drawerOpenBtn.setOnClickListener {
            // The backdrop must be made visible before fading in, because closing leaves it GONE.
            // The drawer then slides from frameWidth back to 0 over 500 ms.
            drawerBgView.visibility = VISIBLE
            val anim1 = ObjectAnimator.ofFloat(drawerBgView, "alpha", 1F)
            anim1.duration = 100
            anim1.start()
            val animX = ObjectAnimator.ofFloat(drawer, "translationX", 0F)
            animX.duration = 500
            animX.start()
        }

        // Close Side Menu
        drawerBgView.setOnClickListener {
            val anim2 = ObjectAnimator.ofFloat(drawerBgView, "alpha", 0F)
            anim2.duration = 100
            anim2.addListener( object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                    drawerBgView.visibility = GONE
                }
                override fun onAnimationStart(p0: Animator) {  }
                override fun onAnimationCancel(p0: Animator) {  }
                override fun onAnimationRepeat(p0: Animator) {  }
            })
            anim2.start()
            val animX = ObjectAnimator.ofFloat(drawer, "translationX", frameWidth.toFloat())
            animX.duration = 500
            animX.start()
        }

        // Home resets all three icons and alphas and removes the tab fragments, leaving
        // MainFragment in main_container visible. Unlike the other tabs, it has no early return
        // when it is already active.
        mainPageButton.setOnClickListener {
            latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.newspaper2_icon), null, null)
            latestNewsButton.alpha = 0.6F
            mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.home_icon), null, null)
            mainPageButton.alpha = 1F
            newOffersButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_offers_icon), null, null)
            newOffersButton.alpha = 0.6F
            removeAllFragments()
        }

        newOffersButton.setOnClickListener {
            // Tapping the tab that is already active does nothing; equality with alpha 1 is the
            // active-tab check.
            if (it.alpha == 1F) return@setOnClickListener
            latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.newspaper2_icon), null, null)
            latestNewsButton.alpha = 0.6F
            mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.home_icon_inactive), null, null)
            mainPageButton.alpha = 0.6F
            newOffersButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_offers_icon_ictive), null, null)
            newOffersButton.alpha = 1F
            // Old tab fragments are removed first. OffersFR then replaces whatever is in the
            // fullscreen container and joins the back stack, so Back can pop it.
            removeAllFragments()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.slide_right_out, // exit
                    R.anim.slide_in_right,   // popEnter
                    R.anim.slide_out_right  // popExit
                )
                .replace(R.id.main_fullscreen_container, OffersFR.newInstance("1", ""))
                .addToBackStack(null)
                .commit()
        }
        latestNewsButton.setOnClickListener {
            // Same active-tab guard as the offers button.
            if (it.alpha == 1F) return@setOnClickListener
            latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.newspaper2_active_icon), null, null)
            latestNewsButton.alpha = 1F
            mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.home_icon_inactive), null, null)
            mainPageButton.alpha = 0.6F
            newOffersButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_offers_icon), null, null)
            newOffersButton.alpha = 0.6F
            // Mirrors the offers tab, but loads NewsFR into the same fullscreen container.
            removeAllFragments()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.slide_right_out, // exit
                    R.anim.slide_in_right,   // popEnter
                    R.anim.slide_out_right  // popExit
                )
                .replace(R.id.main_fullscreen_container, NewsFR.newInstance("", ""))
                .addToBackStack(null)
                .commit()
        }

        // Sets the initial closed state: the backdrop is transparent, and the drawer is parked at
        // frameWidth by a 1 ms animation, which is effectively instant.
        drawerBgView.alpha = 0F
        val animX = ObjectAnimator.ofFloat(drawer, "translationX", frameWidth.toFloat())
        animX.duration = 1
        animX.start()
        // MainFragment goes into main_container, separate from the fullscreen container used by
        // the tabs and profile editing. It receives the notification extras and is added to the
        // back stack.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,  // enter
                R.anim.slide_right_out, // exit
                R.anim.slide_in_right,   // popEnter
                R.anim.slide_out_right  // popExit
            )
            .add(R.id.main_container, MainFragment.newInstance(messageType, messageBody))
            .addToBackStack(null)
            .commit()

    }

    /**
     * Each fragment in allFragments is removed in its own transaction. A failure on one is logged
     * and the loop continues, and the collection itself is not changed here.
     */
    private fun removeAllFragments() {
        Log.i(TAG, "Remove All Fragments To Home")
        for (fragment in allFragments) {
            try {
                supportFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()
            } catch (e : java.lang.Exception) { Log.e(TAG, "Error removing fragments") }
        }
    }

    /**
     * Returns the container id of the last fragment the manager holds. When there are no
     * fragments, last() throws NoSuchElementException and the result is 0, so null is never
     * returned.
     */
    private fun getVisibleFragment() : Int? {
        return try{
            supportFragmentManager.fragments.last().id
        } catch (e : java.lang.Exception) { 0 }
    }

    /**
     * For signed-in users, subscription is retried on every resume until the isNotificationStarted
     * flag reads true, and the notification image is looked up again each time.
     */
    override fun onResume() {
        if (!loadBool(this, "isNotificationStarted", false)) {
            if (isUserAuthorized)
                FCMHandler().subscribing(this, findViewById(R.id.notification_image))
        }
        super.onResume()
    }

    /**
     * Back runs several steps in order. It may call finish(), which does not return, so the later
     * steps still run. It then either pops the stack through super or closes an open drawer,
     * refreshes the drawer header if the profile changed, and finally resets the tab bar to Home
     * when no fragment is left.
     */
    override fun onBackPressed() {
        val visibleFragment = getVisibleFragment()
        Log.i(TAG, "allFragmentsSize = ${allFragments.size}")
        Log.i(TAG, "getVisibleFragment() = ${getVisibleFragment()}")
        // With no fragments, getVisibleFragment gives 0, so finish is called unless isMessaging is
        // true. An empty allFragments triggers the same result even when the manager still holds
        // fragments.
        if (((visibleFragment!=null && (
                    visibleFragment == 0) &&
                    !isMessaging
                    )) ||
            (allFragments.size == 0) && (
                    !isMessaging
                    )

        ) finish()
        // Alpha 0 means the drawer is closed, so Back goes to the default handling, and its
        // exceptions are swallowed. Otherwise Back only closes the drawer: it sets alpha to 0
        // directly with no fade and leaves the backdrop's visibility as it was.
        if (drawerBgView.alpha == 0F) {
            try {
                super.onBackPressed()
            }
            catch (e: Exception) {  }
        } else {
            drawerBgView.alpha = 0F
            val animX = ObjectAnimator.ofFloat(drawer, "translationX", frameWidth.toFloat())
            animX.duration = 500
            animX.start()
        }
        // When isProfileChanged is set, the header reloads from theUser and the flag is cleared so
        // this runs only once. Unlike onCreate, an empty image path stays empty instead of getting
        // the base prefix.
        if (isProfileChanged) {
            var img = if (theUser.imageUrl.indexOf("http") == - 1 && theUser.imageUrl.isNotEmpty()) resources.getString(R.string.imageURL) + theUser.imageUrl else theUser.imageUrl
            try { Picasso.get().load(img).error(R.drawable.user_icon).into(drawerProfileImage) }
            catch (e : Exception) {}
            drawerUserName.text = theUser.fullName
            isProfileChanged = false
        }

        // Checked again after popping, so the tab bar returns to Home once nothing is left.
        val visibleFragment2 = getVisibleFragment()
        if (visibleFragment2 != null && visibleFragment2 == 0) {
            latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.newspaper2_icon), null, null)
            latestNewsButton.alpha = 0.6F
            newOffersButton.alpha = 0.6F
            newOffersButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.ic_offers_icon), null, null)
            mainPageButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this, R.drawable.home_icon), null, null)
            mainPageButton.alpha = 1F
        }
    }

    /**
     * Sends a GET with a bearer token from theUser on a new thread and parses the whole body as
     * JSON. Only a statusCode of "200.1" counts as success. In that case id, fullName, imageUrl,
     * province and address come from the response, while phone, email, token and expiration are
     * kept from the stored user. The new user is then saved and shown in the drawer.
     */
    private fun updateUserInfo() {
        val url = resources.getString(R.string.updateUserUrl)
        // Create a new thread
        Thread {
            try {
                val requestUrl = URL(url)
                val connection = requestUrl.openConnection() as HttpURLConnection
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                connection.setRequestProperty("ClientType", "Android")
                connection.setRequestProperty("version", "0.77")
                connection.setRequestMethod("GET")
                val responseCode = connection.responseCode
                // On any code other than 200 the error body is still read, so a server error JSON
                // reaches the statusCode check. If errorStream is null, the resulting exception
                // goes to the catch below.
                val reader = if (responseCode == 200) connection.inputStream.bufferedReader() else connection.errorStream.bufferedReader()
                val response: String = reader.use {
                    val result = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        result.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    result.toString()
                }
                val responseObject = JSONObject(response)
                // getString throws if statusCode is missing or the body is not JSON. That lands in
                // the catch, which reports the error to Crashlytics and shows a toast asking the
                // user to sign in again.
                val status = responseObject.getString("statusCode")
                if (status == "200.1") {
                    val result = responseObject.getJSONObject("result")
                    val province = result.getJSONObject("province")
                    // The province is stored as the JSON object's text form, and the address is
                    // read from the key "addres".
                    theUser = User(
                        result.getString("id"),
                        result.getString("fullName"),
                        theUser.phoneNumber,
                        theUser.email,
                        result.getString("imageUrl"),
                        province.toString(),
                        result.getString("addres"),
                        theUser.accessToken,
                        theUser.expiration)
                    saveUser(this, theUser)

                    // Views may only be changed on the main thread, so the drawer update is posted
                    // through runOnUiThread.
                    runOnUiThread {
                        val imgUrl =  if (theUser.imageUrl.indexOf("http") == - 1) resources.getString(R.string.imageURL) + theUser.imageUrl else theUser.imageUrl
                        try {
                            Picasso.get().load(imgUrl).error(R.drawable.user_icon).into(drawerProfileImage)
                            drawerUserName.text = theUser.fullName
                        }
                        catch(e : Exception) { }
                    }
                } else {
                    Log.e(TAG, "Update info was failed")
                    runOnUiThread { }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Update User Info Exception   $e")
                Firebase.crashlytics.recordException(e)
                // The message string is resolved on the worker thread, and only the Toast is
                // posted to the UI thread.
                val msg = resources.getString(R.string.error_occured_please_ressignin)
                runOnUiThread {
                    Toast.makeText(this, msg, LENGTH_SHORT).show()
                }
                return@Thread
            }
        }.start()
    }
}

/**
 * The listener below repeats the same flag set. Changing one set without the other would make the
 * re-hidden state differ from the state first applied.
 */
fun hideSystemUI(contex: AppCompatActivity) {
    // Sticky immersive mode: the content is laid out under the system bars
    // so it doesn't resize when they show and hide, and both the nav bar
    // and the status bar are hidden.
    contex.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

    val decorView = contex.window.decorView
    decorView.setOnSystemUiVisibilityChangeListener { visibility ->
        // The bars became visible again, so hide them once more.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
