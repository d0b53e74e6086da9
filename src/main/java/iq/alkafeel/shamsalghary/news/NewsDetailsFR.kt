/*
 * Shows one news item full-screen from a JSON string passed in its arguments, and lets the
 * signed-in user react to it or open its comments. onCreate reads the arguments and onViewCreated
 * looks up the fixed views. newsItemParsing then fills those views, wires the buttons and appends
 * the extra image and video attachments; onResume runs it again, so returning to the screen
 * refreshes the counts. A reaction tap either POSTs a new reaction through likeSending or PUTs a
 * change through likeUpdating, each on a background thread whose reply is applied on the UI
 * thread. Counts and the user's reaction type are kept in step with NewsFR.allNews at
 * newsPosition, and that list row is redrawn after each change.
 */
package iq.alkafeel.shamsalghary.news

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.ItemNewsAttachment
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.UserLike
import iq.alkafeel.shamsalghary.utils.alertingNotAuthorised
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.allNewsComments
import iq.alkafeel.shamsalghary.utils.getSinceTime
import iq.alkafeel.shamsalghary.utils.isUserAuthorized
import iq.alkafeel.shamsalghary.utils.screenSize
import iq.alkafeel.shamsalghary.utils.theUser

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class NewsDetailsFR : Fragment() {
    /**
     * Raw JSON of the news item, set from the "param1" argument in onCreate; newsItemParsing
     * builds a fresh JSONObject from it on every parse.
     */
    private var itemJson: String? = null
    /**
     * Index into NewsFR.allNews and allNewsComments for this item; every count read and written in
     * this class goes through it, so it must be a valid index of NewsFR.allNews.
     */
    private var newsPosition: Int = 0
    private var likeType: Int = 0

    // UI
    lateinit var commentsBtn: TextView
    private lateinit var backBtn: Button
    private lateinit var mainLinLayout: LinearLayout
    /**
     * Shows the user's current reaction as its right-hand compound drawable, and its click toggles
     * likesView.
     */
    private lateinit var likeButton: Button
    /**
     * Reaction picker holding the like, dislike and love buttons; it is set back to INVISIBLE
     * after each successful reply.
     */
    private lateinit var likesView: LinearLayout

    /**
     * likeSending and likeUpdating read these counters back from their text and write them back
     * plus or minus 1, so they must hold plain integers, as the parse sets them with Int.toString.
     */
    private lateinit var newsloveNumberTxt: TextView
    private lateinit var newslikeNumberTxt: TextView
    private lateinit var newsdislikeNumberTxt: TextView

    /**
     * Chooses between POST and PUT in the reaction listeners and names the counter that
     * likeUpdating lowers; it changes only after a successful reply.
     */
    private var oldLike: Int = 0
    /**
     * Attachments after the first; it is empty until the first parse, and that emptiness is what
     * marks the first parse, so the extra views are appended once.
     */
    private var mainAttachmentsArr = ArrayList<ItemNewsAttachment>()

    /**
     * The user's own reaction record found in the item's likes: its likeId builds the PUT URL in
     * likeUpdating and its newsId goes into the PUT body. It holds the placeholder until the first
     * parse.
     */
    var newsItemLike = UserLike("", 0, "")

    companion object {


        // Shared by all instances, so it keeps the last value set whenever allNewsComments has no
        // entry at newsPosition.
        var commentsCount : Int = 0;

        // Builds the fragment with its three arguments; the keys param1 to param3 must match the
        // ones read in onCreate.
        @JvmStatic
        fun newInstance(itemJson: String, newsPosition: Int, likeType: Int) =
            NewsDetailsFR().apply {
                arguments = Bundle().apply {
                    putString("param1", itemJson)
                    putInt("param2", newsPosition)
                    putInt("param3", likeType)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an arguments bundle the fields keep their defaults.
        arguments?.let {
            itemJson = it.getString("param1")
            newsPosition = it.getInt("param2")
            likeType = it.getInt("param3")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_details_f_r, container, false)
    }


    /**
     * Runs after onViewCreated and before onResume, and resets the comments label to the plain
     * string resource each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()

        Log.i(TAG,"onStop  ============= onStart")

        commentsBtn = requireView().findViewById<TextView>(R.id.news_details_comments_btn_txt)
        var s = requireActivity().resources.getString(R.string.comments)
        commentsBtn.text = "$s"

    }

    override fun onStop() {
        super.onStop()

        Log.i(TAG,"onStop  ============= onStop")
    }


    override fun onPause() {
        super.onPause()

        Log.i(TAG,"onPause  ============= onPause")
    }

    override fun onResume() {
        super.onResume()

        // Parses again on each resume, so together with onViewCreated the item is parsed twice on
        // first display; the firstParse guard keeps attachments from being added twice, and the
        // listeners are simply replaced.
        newsItemParsing()

        Log.i(TAG,"onResume  ============= onResume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registers this instance in the shared allFragments list, once per created view.
        allFragments.add(this)

        likesView = requireView().findViewById(R.id.item_news_likes_layout)

        mainLinLayout = requireView().findViewById(R.id.news_details_lin_layout)

        backBtn = requireView().findViewById<Button>(R.id.news_details_back_btn)
        // Hands Back to the activity's own back handling rather than removing the fragment here.
        backBtn.setOnClickListener { requireActivity().onBackPressed() }


        commentsBtn = requireView().findViewById<TextView>(R.id.news_details_comments_btn_txt)

        // The first parse needs the views found above, since it writes commentsBtn directly and
        // likesView through the like button's listener.
        newsItemParsing()


    }

    /**
     * Fills every view from itemJson and from the list item at newsPosition, then wires the
     * comments, like and reaction buttons and, on the first call only, appends the extra
     * attachments. It throws JSONException if any of id, title, body, created, attachments,
     * comments, likes or newsType is missing, since each is read with a getter that requires the
     * key.
     */
    private fun newsItemParsing() {

        // we need to fill up the UI with the new updated values.

        val img = requireView().findViewById<ImageView>(R.id.news_detail_image)

        val date = requireView().findViewById<TextView>(R.id.news_details_created_txt)
        val title = requireView().findViewById<TextView>(R.id.news_details_title_txt)

        newsloveNumberTxt = requireView().findViewById(R.id.news_details_heart_num_txt)
        newslikeNumberTxt = requireView().findViewById(R.id.news_details_likes_num_txt)
        newsdislikeNumberTxt = requireView().findViewById(R.id.news_details_dislikes_num_txt)


        val body = requireView().findViewById<TextView>(R.id.news_details_body)
        likeButton = requireView().findViewById<Button>(R.id.news_details_like_btn_txt)


        val itemObj = JSONObject(itemJson)

        // news parsed

        var newsId = itemObj.getString("id")

        var newsTitle = itemObj.getString("title")
        var newsText = itemObj.getString("body")
        var newsCreated = itemObj.getString("created")

        // The counts are the list item's, which reactions in the list and here keep up to date;
        // itemJson holds those of the list's load.
        var newsLikes = NewsFR.allNews[newsPosition].likesCount
        var newsDislikes = NewsFR.allNews[newsPosition].dislikesCount
        var newsLoves = NewsFR.allNews[newsPosition].lovesCount
        
        if (allNewsComments.size > newsPosition) {
            commentsCount = allNewsComments[newsPosition].size
        }

        // attachments and likes hold nested arrays read as text; each is parsed again further
        // down.
        var newsAttachment = itemObj.getString("attachments")
        var newsComments = itemObj.getString("comments")
        var newsLikesObj = itemObj.getString("likes")

        var newsType = itemObj.getString("newsType")

        // newsType is itself a JSON object read as text, holding an id and a name.
        val typeObj = JSONObject(newsType)

        var typeId = typeObj.getInt("id")
        var typeName = typeObj.getString("name")


        // the first attachment is shown as the header image, the rest are added below.
        val attachmentArr = JSONArray(newsAttachment)
        var attachmentItem = ""

        // An empty array prints as "[]", two characters, so it takes the fallback; any array
        // holding an object with a path is longer than 10 characters.
        attachmentItem = if (attachmentArr.toString().length > 10) {
           attachmentArr.getJSONObject(0).getString("path")
        } else {
            getAttachmentObject()
        }

        // Picasso loads asynchronously and fills img when the image arrives; the parse carries on
        // without waiting.
        Picasso.get().load(attachmentItem).into(img)

        title.text  = newsTitle
        // getSinceTime turns the raw created value into the text shown.
        date.text = getSinceTime(newsCreated)
        body.text = newsText

        newsloveNumberTxt.text = newsLoves.toString()
        newslikeNumberTxt.text = newsLikes.toString()
        newsdislikeNumberTxt.text = newsDislikes.toString()

        var s = requireActivity().resources.getString(R.string.comments)
        commentsBtn.text = "$s"

        // Set on every parse; each new listener replaces the one before.
        commentsBtn.setOnClickListener {

            if (isUserAuthorized) {
                var transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_right_out,
                    R.anim.slide_in_right, R.anim.slide_out_right
                )

                // add rather than replace keeps this screen under the comments screen, and the
                // back stack entry lets Back remove the comments screen again.
                transaction.add(R.id.main_fullscreen_container, NewsCommentsFR.newInstance(newsPosition, newsId))
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                alertingNotAuthorised(requireContext())
            }



        }




        // attachments array, starting from the second item. Their views are added on the first
        // parse only: onResume parses again, and the views added before stay.
        val firstParse = mainAttachmentsArr.isEmpty()
        // Index 0 was already shown as the header image, so the loop starts at 1; with the
        // fallback header the array is empty and nothing is added.
        if (firstParse) for (i in 1 until attachmentArr.length()) {
            val url = attachmentArr.getJSONObject(i).getString("path")
            val type = attachmentArr.getJSONObject(i).getString("type")
            mainAttachmentsArr.add(ItemNewsAttachment(url, type))
        }

        // news likes update.
        newsItemLike = currentUserLikeTypeGetting(newsLikesObj, newsId)
        // oldLike is the list item's reaction type, which reactions in the list and here keep up to
        // date (the likeType argument is the list's last reaction on any item). It uses 0 for none,
        // 1 for like, 2 for dislike and 3 for love.
        oldLike = NewsFR.allNews[newsPosition].currentUserLikeType

        likeButton.setOnClickListener {

            if (isUserAuthorized) {

                likesView.apply {
                    // Any visibility other than INVISIBLE, including GONE, becomes VISIBLE.
                    if (visibility == View.INVISIBLE) {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.INVISIBLE
                    }
                }


            } else {
                alertingNotAuthorised(requireContext())
            }



        }

        // for likes UI
        val likeBtn: ImageButton = requireView().findViewById(R.id.like_btn)
        val dislikeBtn: ImageButton = requireView().findViewById(R.id.dislike_btn)
        val loveBtn: ImageButton = requireView().findViewById(R.id.love_btn)

        Log.i(TAG, "oldLike = ${oldLike}")

        // Puts the icon of the current reaction on the right of likeButton; with 0 nothing is set,
        // so the layout's own look stays.
        when (oldLike) {

            1 -> {
                // set like
                val img = ResourcesCompat.getDrawable(resources, R.drawable.ic_like_icon, null);
                // setCompoundDrawables draws with the bounds as they are set, so they must be set
                // first: here a box 60 wide (70 minus 10) and 65 high (60 minus -5).
                img?.setBounds(10, -5, 70, 60)
                likeButton.setCompoundDrawables(null, null, img, null)
            }
            2 -> {
                // set dislike
                val img = ResourcesCompat.getDrawable(resources, R.drawable.ic_dislike_icon, null);
                img?.setBounds(10, -5, 70, 60)
                likeButton.setCompoundDrawables(null, null, img, null)
            }
            3 -> {
                // set love
                val img = ResourcesCompat.getDrawable(resources, R.drawable.ic_heart_icon, null);
                img?.setBounds(10, -5, 70, 60)
                likeButton.setCompoundDrawables(null, null, img, null)
            }
        }

        // All three reaction listeners follow the same rule: no reaction yet sends a new one, the
        // same reaction does nothing, and a different one is changed by PUT. Example: with oldLike
        // 3, a tap on like calls likeUpdating(1).
        likeBtn.setOnClickListener {
            when (oldLike) {
                0 -> {
                    // this is new like (no old like exists)

                    likeSending(newsId, 1)
                }
                1 -> {
                    // this is like
                }
                else -> {
                    likeUpdating(1)
                }
            }
        }

        dislikeBtn.setOnClickListener {
            when (oldLike) {
                0 -> {
                    // this is new like (no old like exists)

                    likeSending(newsId, 2)
                }
                2 -> {
                    // this is dislike

                }
                else -> {
                    likeUpdating(2)
                }
            }
        }

        loveBtn.setOnClickListener {
            when (oldLike) {
                0 -> {
                    // this is new like (no old like exists)

                    likeSending(newsId, 3)
                }
                3 -> {
                    // this is love

                }
                else -> {
                    likeUpdating(3)
                }
            }
        }

        // checking attachment type and adding them the UI
        // -------------------------------------------------
        if (firstParse) for (index in mainAttachmentsArr.indices) {
            if (mainAttachmentsArr[index].type == "image") {
                addImageViews(mainAttachmentsArr[index].url)
            } else {
                addVideoViews(mainAttachmentsArr[index].url)
            }
        }

    }

    /**
     * Fallback header source, used when the attachments array is too short to hold an entry.
     */
    private fun getAttachmentObject(): String {

        return """
            {
              "path": "https://media.example/Content/uploads/8ff34fce5-0d4e-4774-a14e-ba2ad19498f7_63734032487047574sd6.jpg",
            }
        """.trimIndent()
    }

    /**
     * Creates a new reaction of typeValue for newsId by POST and, on success, raises the matching
     * counter and updates oldLike and the list item.
     */
    private fun likeSending(newsId: String, typeValue: Int) {

        // FOR NEW LIKE

        val url: String = requireActivity().resources.getString(R.string.likeAddUrl)
        // Held here, on the main thread: the reply may come after the user has left this screen.
        val activity = requireActivity()

        // Request body: the reaction type and the news id.
        val jsonObject = JSONObject()

        jsonObject.put("type", typeValue)
        jsonObject.put("newsId", newsId)

        Log.i(TAG, "url = $url")
        Log.i(TAG, jsonObject.toString())

        // Network I/O runs off the main thread; every view change from the reply goes through
        // activity.runOnUiThread.
        Thread {

            try {


                val urlConn = URL(url).openConnection() as HttpURLConnection
                // Each request carries the user's bearer token and the same client headers that
                // likeUpdating sends.
                urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                urlConn.setRequestProperty(
                    "Authorization",
                    "bearer ${theUser.accessToken}"
                )
                urlConn.setRequestProperty("ClientType", "Android")
                urlConn.setRequestProperty("version", "21.0.0")

                urlConn.requestMethod = "POST"

                val writer = OutputStreamWriter(urlConn.outputStream)

                writer.write(jsonObject.toString())
                writer.flush()

                // Reading responseCode sends the written body and waits for the reply.
                val status = urlConn.responseCode
                val inputStream: InputStream

                // Only 200 reads the normal stream; any other HTTP status reads the error body,
                // which is still parsed for a statusCode.
                if (status == 200) {
                    inputStream = urlConn.inputStream
                } else {
                    inputStream = urlConn.errorStream
                }

                // lines are joined without separators
                val response = BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }

                Log.i(TAG, response)

                // The reply must be a JSON object holding statusCode, or the parse throws and the
                // catch below shows the error toast.
                val resultObj = JSONObject(response)
                val statusCode = resultObj.getString("statusCode")

                activity.runOnUiThread {

                    // "201" in the response body marks a newly created reaction. The counter shown
                    // here and the list's item are raised by 1, and oldLike becomes the new type, so
                    // a later tap changes it (PUT) as in the list.
                    if (statusCode == "201") {

                        // Only the text colour and tag change here; the reaction icon is set on
                        // the next parse, which reads the list item's updated type.
                        likeButton.setTextColor(Color.GRAY)
                        likeButton.tag = 0

                        // typeValue picks which counter to raise. Example: likes shown as 4 and
                        // typeValue 1 give 5, both on screen and in the list item.
                        when (typeValue) {
                            1 -> {
                                // like
                                var num = newslikeNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newslikeNumberTxt.text = "$num"
                                // The list item is changed as well, so a later parse, which reads
                                // counts from it, shows the same number.
                                NewsFR.allNews[newsPosition].likesCount += 1
                            }
                            2 -> {
                                // dislike
                                var num = newsdislikeNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newsdislikeNumberTxt.text = "$num"
                                NewsFR.allNews[newsPosition].dislikesCount += 1
                            }
                            3 -> {
                                // love
                                var num = newsloveNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newsloveNumberTxt.text = "$num"
                                NewsFR.allNews[newsPosition].lovesCount += 1
                            }
                        }
                        oldLike = typeValue
                        NewsFR.allNews[newsPosition].currentUserLikeType = typeValue
                        // Redraws only this row of the list, and only if the list's RecyclerView
                        // and adapter exist.
                        NewsFR.newsRV?.adapter?.notifyItemChanged(newsPosition)


                    } else {

                        val s = activity.resources.getString(R.string.sent_unsuccessfully)

                        // This code already runs on the UI thread, where runOnUiThread runs the
                        // block at once.
                        activity.runOnUiThread {

                            Toast.makeText(
                                activity,
                                "$s",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }


                    // updating UI (INVISIBLE: the like button's toggle opens the picker from there)
                    likesView.visibility = View.INVISIBLE

                } // end for RunOnUiThread

            } catch (ex: Exception) {

                // Any failure in connecting, reading or parsing ends here, leaving counts and
                // oldLike unchanged.
                activity.runOnUiThread {

                    var s = activity.resources.getString(R.string.error_occured_please_try_again)

                    Toast.makeText(
                        activity,
                        "$s",
                        Toast.LENGTH_SHORT
                    ).show()

                }
                Log.i(TAG, "Likes Update Error ${ex}")
            }
        }.start()

    }

    /**
     * Returns the signed-in user's reaction on this item as UserLike(id, type, newsId). With no
     * match it returns likeId "0" and type 0. If the user appears more than once, the last entry
     * wins, and a type that is not a number makes toInt throw.
     */
    private fun currentUserLikeTypeGetting(
        newsLikesObj: String,
        newsId: String
    ): UserLike {

        var theLikeId = "0"
        var likeVal = "0"

        val newsLikeArr = JSONArray(newsLikesObj)

        for (likeIndex in 0 until newsLikeArr.length()) {

            // Each like must hold a fromUser object with an id, which is compared as a string with
            // theUser.id.
            val fromUserId = newsLikeArr.getJSONObject(likeIndex)
                .getJSONObject("fromUser")
                .getString("id")

            if (theUser.id == fromUserId) {

                theLikeId = newsLikeArr.getJSONObject(likeIndex)
                    .getString("id")

                likeVal = newsLikeArr.getJSONObject(likeIndex)
                    .getString("type")

            }

        }

        return UserLike(theLikeId, likeVal.toInt(), newsId)


    }

    /**
     * Appends a full-width image below the body; LinearLayout.LayoutParams extends
     * MarginLayoutParams, so the cast holds.
     */
    private fun addImageViews(url: String) {

        val img = ImageView(requireContext())
        img.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val marginParams =
            img.layoutParams as (ViewGroup.MarginLayoutParams)
        marginParams.setMargins(10, 10, 10, 10)
        img.layoutParams = marginParams

        mainLinLayout.addView(img)


        Picasso.get().load(url).into(img)
    }

    /**
     * Appends a video view as wide as the first value returned by screenSize and 1000 pixels high,
     * with playback controls.
     */
    private fun addVideoViews(url: String) {

        Log.e(TAG, "videoUrl = ${url}")

        val video = VideoView(requireContext())
        video.layoutParams = LinearLayout.LayoutParams(
            screenSize(requireActivity())[0].toInt(),
            1000
        )

        val marginParams =
            video.layoutParams as (ViewGroup.MarginLayoutParams)
        marginParams.setMargins(0, 40, 0, 40)
        video.layoutParams = marginParams

        video.foregroundGravity = Gravity.CENTER_HORIZONTAL
        mainLinLayout.addView(video)

        video.setVideoPath(url)
        val mc = MediaController(requireContext())
        mc.setMediaPlayer(video)
        video.setMediaController(mc)

        // The background covers the view until playback is asked for or the player reports info.
        video.setBackgroundResource(R.drawable.video_player_bg)
        // The first tap clears the background and starts playback, then drops the listener so that
        // later taps reach the media controller.
        video.setOnClickListener {
            video.apply {
                setBackgroundResource(0)
                start()
                setOnClickListener(null)
            }
        }

        // Returning true marks the info event as handled; the background is cleared on any info
        // code.
        video.setOnInfoListener { _, _, _ ->
            video.setBackgroundResource(0)
            true
        }
    }

    /**
     * Grabs the frame nearest to 1 microsecond into the video at videoPath, with no extra request
     * headers. The retriever is released in finally on both paths, and any exception is printed
     * and rethrown as a Throwable whose message has the cause's message appended.
     */
    @Throws(Throwable::class)
    fun retriveVideoFrameFromVideo(videoPath: String?): Bitmap? {
        var bitmap: Bitmap? = null
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(
                videoPath,
                HashMap<String, String>()
            )
            bitmap = mediaMetadataRetriever
                .getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) {
            e.printStackTrace()
            throw Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.message)
        } finally {
            mediaMetadataRetriever?.release()
        }
        return bitmap
    }


    /**
     * Changes the user's existing reaction to newType by PUT to the NewsLikes resource named by
     * newsItemLike.likeId, then moves one count from the old type to the new one.
     */
    private fun likeUpdating(newType: Int) {

        // FOR UPDATE LIKE

        val jsonObject = JSONObject()

        jsonObject.put("type", newType)
        jsonObject.put("newsId", newsItemLike.newsId)

        // Example: a likeId of 57 gives baseUrl followed by api-ar/NewsLikes/57.
        val url: String =
            resources.getString(R.string.baseUrl) + "api-ar/NewsLikes/" + newsItemLike.likeId

        Log.i(TAG, url)
        Log.i(TAG, jsonObject.toString())

        Log.i(TAG, "oldlike = ${oldLike}")
        // Held here, on the main thread: the reply may come after the user has left this screen.
        val activity = requireActivity()

        Thread {

            try {
                val urlConn = URL(url).openConnection() as HttpURLConnection
                urlConn.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                urlConn.setRequestProperty(
                    "Authorization",
                    "bearer ${theUser.accessToken}"
                )
                urlConn.setRequestProperty("ClientType", "Android")
                urlConn.setRequestProperty("version", "21.0.0")

                urlConn.requestMethod = "PUT"

                val writer = OutputStreamWriter(urlConn.outputStream)

                writer.write(jsonObject.toString())
                writer.flush()

                val status = urlConn.responseCode
                val inputStream: InputStream

                if (status == 200) {
                    inputStream = urlConn.inputStream
                } else {
                    inputStream = urlConn.errorStream
                }

                // lines are joined without separators
                val response = BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val buffer = StringBuffer()
                    var line = reader.readLine()
                    while (line != null) {
                        buffer.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    buffer.toString()
                }

                Log.i(TAG, response)

                val resultObj = JSONObject(response)
                val statusCode = resultObj.getString("statusCode")

                activity.runOnUiThread {


                    // Only "203" in the body counts as success here, while likeSending expects
                    // "201".
                    if (statusCode == "203") {

                        Log.i(TAG, "take 1 from $oldLike : give 1 to $newType")


                        // Raises the new type's counter and swaps the icon; the block below then
                        // lowers the old type's counter. Example: oldLike 1 and newType 3, with 5
                        // likes and 2 loves, leave 4 likes and 3 loves.
                        when (newType) {
                            1 -> {
                                // for like

                                var num = newslikeNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newslikeNumberTxt.text = "$num"

                                val img =
                                    ResourcesCompat.getDrawable(
                                        activity.resources,
                                        R.drawable.ic_like_icon,
                                        null
                                    );
                                img?.setBounds(10, -5, 70, 60)
                                likeButton.setCompoundDrawables(null, null, img, null)

                                NewsFR.allNews[newsPosition].likesCount =
                                    NewsFR.allNews[newsPosition].likesCount.plus(1)

                            }
                            2 -> {
                                // for dislike
                                var num = newsdislikeNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newsdislikeNumberTxt.text = "$num"

                                val img =
                                    ResourcesCompat.getDrawable(
                                        activity.resources,
                                        R.drawable.ic_dislike_icon,
                                        null
                                    );
                                img?.setBounds(10, -5, 70, 60)
                                likeButton.setCompoundDrawables(null, null, img, null)

                                NewsFR.allNews[newsPosition].dislikesCount =
                                    NewsFR.allNews[newsPosition].dislikesCount.plus(1)

                            }
                            3 -> {
                                // for love
                                var num = newsloveNumberTxt.text.toString().toInt()
                                num = num.plus(1)
                                newsloveNumberTxt.text = "$num"

                                val img =
                                    ResourcesCompat.getDrawable(
                                        activity.resources,
                                        R.drawable.ic_heart_icon,
                                        null

                                    );
                                img?.setBounds(10, -5, 70, 60)
                                likeButton.setCompoundDrawables(null, null, img, null)

                                NewsFR.allNews[newsPosition].lovesCount =
                                    NewsFR.allNews[newsPosition].lovesCount.plus(1)


                            }
                        }


                        // oldLike still holds the previous type here, because it is reassigned
                        // only after both blocks have run.
                        when (oldLike) {
                            1 -> {
                                // for like

                                var num = newslikeNumberTxt.text.toString().toInt()
                                num = num.minus(1)
                                newslikeNumberTxt.text = "$num"

                                NewsFR.allNews[newsPosition].likesCount =
                                    NewsFR.allNews[newsPosition].likesCount.minus(1)


                            }
                            2 -> {
                                // for dislike
                                var num = newsdislikeNumberTxt.text.toString().toInt()
                                num = num.minus(1)
                                newsdislikeNumberTxt.text = "$num"

                                NewsFR.allNews[newsPosition].dislikesCount =
                                    NewsFR.allNews[newsPosition].dislikesCount.minus(1)


                            }
                            3 -> {
                                // for love
                                var num = newsloveNumberTxt.text.toString().toInt()
                                num = num.minus(1)
                                newsloveNumberTxt.text = "$num"

                                NewsFR.allNews[newsPosition].lovesCount =
                                    NewsFR.allNews[newsPosition].lovesCount.minus(1)

                            }
                        }


                        // updating UI


                        likesView.visibility = View.INVISIBLE

                        // From now on the listeners treat newType as the current reaction.
                        oldLike = newType



                        // update home list
                        NewsFR.allNews[newsPosition].currentUserLikeType = newType
                        NewsFR.newsRV?.adapter?.notifyItemChanged(newsPosition)


                    } else {
                        // Any other statusCode leaves the counts, the icon and oldLike as they
                        // were.
                        val s = activity.resources.getString(R.string.sent_unsuccessfully)

                        Toast.makeText(
                            activity,
                            "$s",
                            Toast.LENGTH_SHORT
                        ).show()
                    }


                }

            } catch (ex: Exception) {

                // As in likeSending: a failed request, stream read or JSON parse shows a short toast.
                activity.runOnUiThread {

                    var s = activity.resources.getString(R.string.error_occured_please_try_again)

                    Toast.makeText(
                        activity,
                        "$s",
                        Toast.LENGTH_SHORT
                    ).show()

                }
            }
        }.start()

    }



}
