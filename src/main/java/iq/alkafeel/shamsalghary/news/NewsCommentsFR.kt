/*
 * Shows the comments of one news item in a list and lets the user post a new comment or report a
 * comment or its author. newInstance stores an index into allNewsComments and the news id as
 * arguments, and onCreate reads them back. onViewCreated wires the input box and buttons,
 * registers the fragment in allFragments, and binds the list through a background thread. Posting
 * sends a JSON POST on a worker thread, reads statusCode from the reply, and onCommentSent, on the
 * UI thread, appends the comment locally and notifies the adapter. The companion field
 * allCommentItems, shared by every instance, is the list the adapter shows.
 */
package iq.alkafeel.shamsalghary.news

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.CommentItem
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.afterTextChanged
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.allNewsComments
import iq.alkafeel.shamsalghary.utils.getSinceTime
import iq.alkafeel.shamsalghary.utils.hideKeyboard
import iq.alkafeel.shamsalghary.utils.theUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import org.json.JSONObject

/**
 * Bundle keys under which newInstance stores the index and the news id, and under which onCreate
 * reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NewsCommentsFR : Fragment() {
    /**
     * Position of this news item within allNewsComments; it stays 0 when no arguments were set.
     */
    private var newsItemIndex = 0
    private var newsItemId: String? = null
    private lateinit var commentsRV: RecyclerView
    private lateinit var commentSendBtn: ImageButton
    private lateinit var commentBodyText: EditText
    private lateinit var closeButton: ImageButton
    private var commentsJsonArr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments both fields keep their defaults: index 0 and a null news id.
        arguments?.let {
            newsItemIndex = it.getInt(ARG_PARAM1)
            newsItemId = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_comments_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // requireView() returns the same view passed in here, because onViewCreated runs after
        // onCreateView has returned it.
        commentSendBtn = requireView().findViewById(R.id.comment_send_btn)
        commentsRV = requireView().findViewById(R.id.news_comment_rv)
        closeButton = requireView().findViewById(R.id.close_btn)
        commentBodyText = requireView().findViewById(R.id.add_comment_edittext)
        // The keyboard's Done action sends, just like the send button. Returning true consumes
        // that action, and any other action falls through to default handling.
        commentBodyText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    commentSending()
                    true
                }
                else -> false
            }
        }

        // The button starts half transparent and becomes opaque only while the box holds text.
        // This is only a visual cue; the real empty check is in commentSending.
        commentSendBtn.alpha = 0.5f
        commentBodyText.afterTextChanged {
            if (commentBodyText.text.isNotEmpty()) {
                commentSendBtn.alpha = 1f
            } else {
                commentSendBtn.alpha = 0.5f
            }
        }

        commentSendBtn.setOnClickListener {
            commentSending()
        }

        // Close goes through the activity's back dispatcher, so it gets the same back handling as
        // the system back key.
        closeButton.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }


        // Registers this fragment in allFragments each time its view is created.
        allFragments.add(this)

        // Binding comes last, after all views and listeners exist.
        commentsParsing()

    }


    /**
     * Reads the list on a worker thread, then moves to the UI thread for recycling, because
     * RecyclerView may only be touched there.
     */
    private fun commentsParsing() {
        Thread {
            try {
                // No copy is made, so allCommentItems is the very list held in
                // allNewsComments at this index. Comments added there in onCommentSent therefore
                // show up in the adapter too. An index out of range is caught and
                // only logged, and the list is then left unbound.
                allCommentItems = allNewsComments[newsItemIndex]
                // If the fragment is already detached, requireActivity throws
                // IllegalStateException, which the catch below logs.
                requireActivity().runOnUiThread {
                    recycling()
                }
            } catch (e: Exception) {
                Log.d(TAG, "News Comments JSON Exception   $e")
            }
        }.start()
    }


    /**
     * Each call builds a new layout manager and adapter. The adapter holds the allCommentItems
     * list object itself, so the later notify calls describe changes to that same list.
     */
    private fun recycling() {
        commentsRV.layoutManager = LinearLayoutManager(requireContext())
        commentsRV.adapter = CommentsAdapter(allCommentItems, requireActivity())
    }


    /**
     * Adapter over CommentItem rows. It keeps the activity to build dialogs, read string resources
     * and post toasts from worker threads.
     */
    class CommentsAdapter(
        private val mList: ArrayList<CommentItem>,
        val activity: FragmentActivity
    ) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

        // create new views
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // inflates the item_comment view
            // that is used to hold list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_comment, parent, false)
            return ViewHolder(view)
        }

        // binds the list items to a view
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            var commentDate = mList[position].created
            holder.name.text = mList[position].userFullName
            holder.commentBody.text = mList[position].body
            // The stored created string is shown as relative time text through getSinceTime.
            holder.commentDate.text = getSinceTime(commentDate)


            // Each comment has at most one reply. Both branches set visibility because holders are
            // reused across positions, so an earlier row's shown or hidden state would otherwise
            // carry over.
            if (mList[position].replies != null) {
                holder.replayContainer.visibility = View.VISIBLE
                holder.commentReplayBody.text = mList[position].replies?.body
                holder.commentReplayDate.text = getSinceTime(mList[position].replies!!.created)
            } else {
                holder.replayContainer.visibility = View.GONE
            }

            // The avatar loads asynchronously. user_icon is shown while loading and also when
            // loading fails.
            Picasso.get()
                .load(mList[position].imageUrl)
                .placeholder(R.drawable.user_icon)
                .error(R.drawable.user_icon)
                .into(holder.image)
        }

        // Return the number of comments
        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Declared inner so that it can reach the enclosing adapter's mList and alertReporting.
         */
        inner class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
            var replayContainer: LinearLayout
            var commentReplayBody : TextView
            var commentReplayDate : TextView
            var name: TextView
            var commentBody: TextView
            var commentDate: TextView
            var commentReportBtn: ImageButton
            var image : CircleImageView

            init {
                replayContainer = itemView.findViewById(R.id.comment_replay_container)
                commentReplayBody = itemView.findViewById(R.id.item_comment_replay_body_txt)
                commentReplayDate = itemView.findViewById(R.id.item_comment_replay_date_txt)
                name = itemView.findViewById(R.id.item_comment_name_txt)
                commentBody = itemView.findViewById(R.id.item_comment_body_txt)
                commentDate = itemView.findViewById(R.id.item_comment_date_txt)
                commentReportBtn = itemView.findViewById(R.id.report_comment_btn)
                image = itemView.findViewById(R.id.item_comment_img)

                commentReportBtn.setOnClickListener {

                    // layoutPosition is read when the button is clicked, not when the row is
                    // bound, so the report targets the item this reused holder shows now.
                    alertReporting(mList[layoutPosition].id, mList[layoutPosition].userId)
                }
            }
        }


        /**
         * Type 0 reports a comment by its id, and type 1 reports its author by userId.
         */
        private fun alertReporting(commentId: String, userId: String) {
            val dialog = AlertDialog.Builder(activity).create()
            val dialogView: View = activity.layoutInflater.inflate(R.layout.alert_report, null)
            dialog.setView(dialogView)

            val reportComment = dialogView.findViewById<Button>(R.id.alert_report_comment)
            val reportUser = dialogView.findViewById<Button>(R.id.alert_report_user)
            val cancel = dialogView.findViewById<Button>(R.id.alert_report_cancel)

            // Each choice closes this dialog before reporting starts, so the progress dialog from
            // reportProgressing does not open on top of it.
            reportComment.setOnClickListener {
                dialog.dismiss()
                reporting(commentId, 0)
            }

            reportUser.setOnClickListener {
                dialog.dismiss()
                reporting(userId, 1)
            }

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            // Only touches outside the dialog are blocked; the buttons dismiss it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        private fun reporting(targetId: String, type: Int) {


            // The progress dialog opens before the request and closes on its own timer, not on the
            // request's result.
            reportProgressing()


            // The body carries either commentId or userId, never both, plus senderId. For example,
            // type 0 with target "c1" gives commentId "c1" and the current user's id as senderId.
            val commentReportJSON = JSONObject()
            if (type == 0) {
                commentReportJSON.put("commentId", targetId)
            } else {
                commentReportJSON.put("userId", targetId)
            }
            commentReportJSON.put("senderId", theUser.id)

            // The baseUrl resource is used as a prefix, with no separator added before the path.
            val commentReportUrl = activity.resources.getString(R.string.baseUrl) + "api-ar/NewsCommentsReport"

            // The network call runs on its own thread because Android forbids network access on
            // the main thread.
            Thread {
                try {
                    val url = URL(commentReportUrl)
                    val con = url.openConnection() as HttpURLConnection
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                    con.setRequestProperty("ClientType", "Android")
                    con.setRequestProperty("version", "unspecified")
                    con.requestMethod = "POST"


                    // Opening outputStream starts sending the request body. The writer uses the
                    // platform default charset, which is UTF-8 on Android and matches the
                    // Content-Type header.
                    val wr = OutputStreamWriter(con.outputStream)
                    wr.write(commentReportJSON.toString())
                    wr.flush()

                    //read what the POST request returns
                    val sb = StringBuilder()
                    // Reading responseCode completes the exchange. For any status other than 200,
                    // errorStream is read instead; if that stream is null, the reader throws and
                    // the catch below runs.
                    val HttpResult: Int = con.responseCode
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader(
                            InputStreamReader(con.inputStream)
                        ).use { br ->
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                sb.append(line)
                            }
                        }
                    } else {
                        BufferedReader(
                            InputStreamReader(con.errorStream)
                        ).use { br ->
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                sb.append(line)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from connecting, writing or reading ends here. The toast is
                    // posted to the UI thread, because a Toast must be shown there.
                    val errorMessage = activity.getString(R.string.error_occured_please_try_again)
                    activity.runOnUiThread {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        private fun reportProgressing() {

            val dialog = AlertDialog.Builder(activity).create()
            val dialogView: View = activity.layoutInflater.inflate(R.layout.alert_progress, null)
            dialog.setView(dialogView)

            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            //fake 2 to 7 seconds progress
            val fakeProgress = (2000..7000).random().toLong()
            val sendSuccessfully = activity.getString(R.string.sent_successfully)
            // Posted to the main looper, so the toast and the dismiss run on the UI thread after
            // the random delay. The 2000..7000 range is inclusive, in milliseconds.
            Handler(Looper.getMainLooper())
                .postDelayed(
                    {
                        Toast.makeText(activity, sendSuccessfully, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    },
                    fakeProgress)
        }



    }


    private fun commentSending() {
        // Only a fully empty box is rejected; text made only of spaces is still sent.
        if (commentBodyText.text.isEmpty()) return
        // Held here, on the main thread: the reply may come after the user has left this screen.
        val activity = requireActivity()
        val baseUrl = requireActivity().resources.getString(R.string.baseUrl)
        val commentSendUrl = "${baseUrl}api-ar/NewsComments"
        val commentJSON = JSONObject()
        // The comment text is taken from the box at this moment. Later edits do not change what is
        // sent or what is added to the list.
        commentJSON.put("newsId", newsItemId)
        commentJSON.put("comment", commentBodyText.text.toString())
        Log.e(TAG, commentJSON.toString())

        Thread {
            try {
                val url = URL(commentSendUrl)
                val con = url.openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                con.setRequestProperty("ClientType", "Android")
                con.setRequestProperty("version", "unspecified")
                con.requestMethod = "POST"

                //Send the JSON We created
                val wr = OutputStreamWriter(con.outputStream)
                wr.write(commentJSON.toString())
                wr.flush()

                //read what the POST request returns
                val sb = StringBuilder()
                // For any status other than 200, the error body is read, so a JSON error reply
                // still reaches the statusCode parse below.
                val HttpResult: Int = con.responseCode
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader(
                        InputStreamReader(con.inputStream)
                    ).use { br ->
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                    }
                } else {
                    BufferedReader(
                        InputStreamReader(con.errorStream)
                    ).use { br ->
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                    }
                }

                // The reply is parsed by Gson, pretty-printed, then parsed again by org.json.
                // Pretty-printing changes only whitespace, so statusCode is the same as in the raw
                // body. A non-JSON reply or a missing statusCode throws and ends in the error
                // toast.
                val gson: Gson = GsonBuilder().setPrettyPrinting().create()
                val je: JsonElement = JsonParser.parseString(sb.toString())
                val prettyJsonString: String = gson.toJson(je)


                val jsonObject = JSONObject(prettyJsonString)
                val statusCode = jsonObject.getInt("statusCode")
                activity.runOnUiThread {
                    // Inside this lambda, this is the enclosing fragment, not the thread. The text
                    // passed on is the one captured in commentJSON.
                    onCommentSent(statusCode, this, commentJSON.getString("comment"))
                }
            } catch (e: Exception) {
                val errorMessage = activity.getString(R.string.error_occured_please_try_again)
                activity.runOnUiThread {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }


    companion object {
        /**
         * Runs on the UI thread. Only status 201 counts as success.
         */
        private fun onCommentSent(statusCode: Int, fr: NewsCommentsFR, body: String) {
            if (statusCode == 201) {
                Log.i(TAG, "+++++++++++++++++++++++")

                fr.hideKeyboard()
                val curTime = System.currentTimeMillis()
                // The date and time are in the device's local time zone. The SSSSSSS pattern pads
                // the millisecond count to seven digits, so 123 ms gives 0000123.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS")
                val dateString = df.format(curTime)

                // The new comment holds the text that was sent, whatever the box holds now. The
                // item's id is empty because it is created locally.
                allNewsComments[fr.newsItemIndex].add(
                    CommentItem(
                        "",
                        theUser.imageUrl,
                        theUser.fullName,
                        body,
                        dateString, null, theUser.id
                    )
                )
                // Clearing the box fires the afterTextChanged listener, which dims the send button
                // again.
                fr.commentBodyText.setText("")
                // The new item was appended, so it sits at the last index. For example, a list of
                // 4 grows to 5, and position 4 is announced and then scrolled to.
                fr.commentsRV.adapter?.notifyItemInserted(allCommentItems.size-1)
                fr.commentsRV.scrollToPosition(fr.commentsRV.adapter!!.itemCount-1)
                // Publishes the new comment count to NewsDetailsFR.
                NewsDetailsFR.commentsCount = allCommentItems.size
            } else {
                // Any status other than 201 shows a fixed message, using the list's context.
                Toast.makeText(fr.commentsRV.context, "نعتذر حصل خطأ", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Lives in the companion, so a single list is shared by every instance. It stays an empty
         * list of its own until commentsParsing assigns it.
         */
        private var allCommentItems = ArrayList<CommentItem>()

        /**
         * Builds the fragment with its arguments in a Bundle, so onCreate can read them back when
         * the fragment is created again.
         */
        @JvmStatic
        fun newInstance(newsItemIndex: Int, newsItemId: String) =
            NewsCommentsFR().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, newsItemIndex)
                    putString(ARG_PARAM2, newsItemId)
                }
            }
    }
}
