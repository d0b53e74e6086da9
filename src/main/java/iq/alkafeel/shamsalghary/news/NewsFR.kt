/*
 * Shows a paged list of news posts, ten per request. onViewCreated clears the shared allNews and
 * allNewsComments lists and calls newsLoading, which does the HTTP GET on a background thread and
 * hands the body to newsParsing. newsParsing appends a NewsItem and that post's CommentItem list
 * to the two shared lists at the same index, then runs recycling on the UI thread, which either
 * installs a NewsAdapter over allNews or only refreshes it. The scroll listener asks for the next
 * page whenever the list is at its bottom and fewer posts are held than the server's count. In
 * each row, the like button opens a reaction panel whose buttons POST a first reaction or PUT a
 * changed one, and a successful reply updates both the row's counters and the NewsItem.
 */
package iq.alkafeel.shamsalghary.news

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.CommentItem
import iq.alkafeel.shamsalghary.utils.NewsItem
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.alertingNotAuthorised
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.allNewsComments
import iq.alkafeel.shamsalghary.utils.getSinceTime
import iq.alkafeel.shamsalghary.utils.getThumbImage
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.isUserAuthorized
import iq.alkafeel.shamsalghary.utils.lowerNavBarIndex
import iq.alkafeel.shamsalghary.utils.theUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class NewsFR : Fragment() {
    companion object{
        /**
         * Kept in the companion, so they belong to the class and not to one fragment instance; the
         * adapter holds this same allNews object, so appending to it and notifying the adapter is
         * how new pages appear.
         */
        var newsRV : RecyclerView? = null
        /**
         * Index i here and index i of allNewsComments describe the same post, because newsParsing
         * appends to both in the same loop pass.
         */
        var allNews= ArrayList<NewsItem>()
        /**
         * Stores both strings under the "param1" and "param2" keys that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NewsFR().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    private var param1: String? = null
    private var param2: String? = null
    private var progressBar : ProgressBar? = null
    /**
     * Starts at 0 and is incremented before each request, so the first request asks for page 1.
     */
    var pageIndex = 0
    /**
     * recycling reads this to choose between refreshing the existing adapter and installing a new
     * one; the scroll listener sets it before asking for a further page.
     */
    var isLoadingMore= false
    /**
     * With 1, the check allNews.size < totalPostsNumber passes while allNews is still empty; each
     * parsed page replaces it with the server's count.
     */
    var totalPostsNumber = 1
    /**
     * Reaction type (1, 2 or 3) of the last reaction that succeeded in any row; a tap on a row's
     * image passes it to NewsDetailsFR.
     */
    var likeType = 0

    override fun onDestroy() {
        super.onDestroy()
        lowerNavBarIndex = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val backBtn = requireView().findViewById<Button>(R.id.news_back_btn)
        backBtn.setOnClickListener { requireActivity().onBackPressed() }
        allFragments.add(this)
        progressBar = requireView().findViewById(R.id.news_progbar)
        newsRV = requireView().findViewById(R.id.news_rv)
        newsRV?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list cannot move further down. Example:
                // with 10 posts loaded and a count of 25, reaching the bottom requests page 2.
                if (!recyclerView.canScrollVertically(1) && allNews.size < totalPostsNumber ) {
                    isLoadingMore= true
                    Log.i(TAG, "Load more")
                    newsLoading()
                }
            }
        })
        // The shared lists are emptied before the first page so items from an earlier view are not
        // shown again.
        allNews.clear()
        allNewsComments.clear()
        // Offline, only a toast is shown and no page is requested; the progress bar stays hidden,
        // since newsLoading is what shows it.
        if(isNetworkAvailable(requireActivity())){
            newsLoading()
        }else{
            val string  = requireActivity().getString(R.string.please_check_internet)
            Toast.makeText(requireContext(),string, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the URL for the next page, shows the progress bar and does the blocking GET on a new
     * thread, because Android does not allow network calls on the main thread; the whole body,
     * success or not, goes to newsParsing.
     */
    private fun newsLoading(){
        // Incremented on the calling thread before the URL is built: the first call asks for
        // pageIndex=1, the next call from the scroll listener for 2, and so on.
        pageIndex++
        val newsUrl = resources.getString(R.string.baseUrl) + "api-as/News/all?pageSize=10&pageIndex=$pageIndex"
        Log.i(TAG, "url = ${newsUrl}")
        progressBar?.visibility = VISIBLE
        Thread {
            val url = URL(newsUrl)
            val con = url.openConnection() as HttpURLConnection
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The current user's access token is sent as a bearer token.
            con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
            con.setRequestProperty("ClientType", "Android")
            con.setRequestProperty("version", "unspecified")
            con.requestMethod = "GET"
            // For any status other than 200 the error stream is read, so its body still reaches
            // newsParsing, where a body without result.count ends in the catch and a toast.
            val responseStream = if (con.responseCode == 200) con.inputStream else con.errorStream
            val newsResponce: String =
                BufferedReader(InputStreamReader(responseStream)).use { br ->
                    val response = StringBuffer()
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    var line = br.readLine()
                    while (line != null) {
                        response.append(line)
                        line = br.readLine()
                    }
                    response.toString()
                }
            Log.e(TAG, "news responce = $newsResponce")

            newsParsing(newsResponce)
        }.start()
    }

    /**
     * Parses on a further background thread and touches views only through runOnUiThread. A
     * missing key, a wrong type or bad JSON throws out of the loop. Posts appended before that
     * stay in the shared lists, but recycling is not called for them. The catch logs the error,
     * records it to Crashlytics and shows a toast.
     */
    private fun newsParsing(jsonData:String){
        Thread(){
            try {
                val itemJsonObject= JSONObject(jsonData)
                val itemResult = itemJsonObject.getJSONObject("result")
                // The server's total number of posts; the scroll listener compares allNews.size
                // with it to decide whether another page exists.
                totalPostsNumber = itemResult.getInt("count")
                val itemsJsonArr = itemResult.getJSONArray("data")
                for (i in 0 until itemsJsonArr.length()){
                    val id = itemsJsonArr.getJSONObject(i).getString("id")
                    val title = itemsJsonArr.getJSONObject(i).getString("title")
                    val body = itemsJsonArr.getJSONObject(i).getString("body")
                    val created = itemsJsonArr.getJSONObject(i).getString("created")
                    val likesCount = itemsJsonArr.getJSONObject(i).getInt("likesCount")
                    val disLikesCount = itemsJsonArr.getJSONObject(i).getInt("disLikesCount")
                    val lovesCount = itemsJsonArr.getJSONObject(i).getInt("lovesCount")
                    val commentsCount = itemsJsonArr.getJSONObject(i).getInt("commentsCount")
                    // attachment is itself a JSON array held as a string, and it is parsed again
                    // below.
                    val attachment = itemsJsonArr.getJSONObject(i).getString("attachment")
                    val comments = itemsJsonArr.getJSONObject(i).getJSONArray("comments")
                    // likes is kept as a string: currentUserLikeTypeGetting parses it, and
                    // NewsItem stores it as it is.
                    val newsLikes = itemsJsonArr.getJSONObject(i).getString("likes")
                    val newsTypeName= itemsJsonArr.getJSONObject(i).getString("newsTypeName")
                    val attachmentJSONArr = JSONArray(attachment)
                    // When the attachment array's text is longer than 10 characters, the path of
                    // its first element is the image URL. A shorter text, such as an empty array
                    // "[]", takes getAttachmentObject's fixed value instead.
                    val newsImageUrl = if (attachmentJSONArr.toString().length > 10) attachmentJSONArr.getJSONObject(0).getString("path") else getAttachmentObject()
                    // Returns [type, id] from the current user's entry in likes, or ["0", "0"]
                    // when the user has none.
                    val likeTypeAndId = currentUserLikeTypeGetting(newsLikes)
                    val commentsJson = comments.toString()
                    // likeTypeAndId[0] is the server's "type" value. If it is not numeric, toInt throws, and
                    // the catch below reports it as a parse error.
                    val currentUserLikeType = likeTypeAndId[0].toInt()
                    val likeId  = likeTypeAndId[1]
                    // The whole post object as text, which a tap on the row's image passes to
                    // NewsDetailsFR.
                    val fullItemObject =itemsJsonArr.getJSONObject(i).toString()
                    // Appended to the list that the adapter also holds, so the post shows after
                    // notifyDataSetChanged or when the adapter is installed.
                    allNews.add(NewsItem(id, title, newsImageUrl, body , created, 1, newsTypeName, attachment, commentsJson, likesCount,disLikesCount,lovesCount,newsLikes, commentsCount, currentUserLikeType, likeId,fullItemObject))
                    val commentsCurrentNews = ArrayList<CommentItem>()
                    // Each comment keeps at most its first reply; any further entries in replies
                    // are not read.
                    for(j in 0 until comments.length()){
                        val commentId= comments.getJSONObject(j).getString("id")
                        val commentCreated= comments.getJSONObject(j).getString("created")
                        val commentBody= comments.getJSONObject(j).getString("comment")
                        val userFullName= comments.getJSONObject(j).getString("userFullName")
                        val imageUrl= comments.getJSONObject(j).getString("imageUrl")
                        // userId is read with optString, so a comment without it does not throw
                        // here, unlike the fields read with getString.
                        val userId= comments.getJSONObject(j).optString("userId")
                        val commentReplies = comments.getJSONObject(j).getJSONArray("replies")
                        val commentReply: CommentItem?
                        if(commentReplies.length() > 0){
                            val commentReplyId= commentReplies.getJSONObject(0).getString("id")
                            val commentReplyImageUrl= commentReplies.getJSONObject(0).getString("imageUrl")
                            val commentReplyUserFullName= commentReplies.getJSONObject(0).getString("userFullName")
                            val commentReplyComment= commentReplies.getJSONObject(0).getString("comment")
                            val commentReplyCreated= commentReplies.getJSONObject(0).getString("created")
                            commentReply=  CommentItem(commentReplyId,commentReplyImageUrl, commentReplyUserFullName, commentReplyComment, commentReplyCreated, null, commentReplies.getJSONObject(0).optString("userId"))
                        }else{
                            commentReply = null
                        }
                        commentsCurrentNews.add(CommentItem(commentId,imageUrl, userFullName, commentBody, commentCreated, commentReply, userId))
                    }
                    // Appended in the same loop pass as its NewsItem, which keeps the two shared
                    // lists aligned by index.
                    allNewsComments.add(commentsCurrentNews)
                }
                // recycling touches views, so it is posted to the UI thread.
                requireActivity().runOnUiThread(){
                    recycling()
                }
            }
            catch (e: Exception) {
                Log.d(TAG, "News JSON Exception  $e")
                Firebase.crashlytics.recordException(e)
                val string = resources.getString(R.string.error_occured_please_try_again)
                requireActivity().runOnUiThread(){
                    Toast.makeText(requireContext(),string, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    /**
     * Supplies a fixed JSON text that newsParsing uses as newsImageUrl for posts whose attachment
     * text is too short to hold an entry.
     */
    private fun getAttachmentObject(): String {
        val jsonString = "{\n" +
                "  \"path\": \"https://uploads.example/Content/uploads/8ff34fce5-0d4e-4774-a14e-ba2ad19498f7_63734032487047574sd6.jpg\",\n" +

                "}"
        return jsonString;
    }

    /**
     * Scans every like entry. An entry whose id equals theUser.id supplies both returned values,
     * and if several match, the last one wins. Every entry must have userFullname and id, or
     * JSONException is thrown to newsParsing's catch. Example:
     * [{"id":"u1","type":"2","userFullname":"x"}] with theUser.id "u1" gives ["2", "u1"].
     */
    private fun currentUserLikeTypeGetting(arrayOfLikes : String ): List<String> {
        val jsonArr = JSONArray(arrayOfLikes)
        var usersLikeType = "0"
        var likeId = "0"
        for (i in 0 until jsonArr.length()){
            val userFullName = jsonArr.getJSONObject(i).getString("userFullname")
            val userId = jsonArr.getJSONObject(i).getString("id")
            if(theUser.id == userId){
                usersLikeType = jsonArr.getJSONObject(i).getString("type")
                likeId=jsonArr.getJSONObject(i).getString("id")
            }
        }
        return listOf(usersLikeType,likeId)
    }

    /**
     * Hides the progress bar. Once isLoadingMore is set, it redraws the rows of the existing
     * adapter, which already holds allNews, so appended posts appear. Otherwise it installs a
     * layout manager and a new NewsAdapter for the first page.
     */
    private fun recycling() {
        progressBar?.visibility = INVISIBLE
        if (isLoadingMore) {
            newsRV?.adapter?.notifyDataSetChanged()
        }else{
            newsRV?.layoutManager = LinearLayoutManager(requireContext())
            newsRV?.adapter = NewsAdapter(allNews, requireActivity())
        }
    }

    /**
     * Inner class, so its listeners can reach the fragment's likeType, resources and
     * requireContext. mList is the shared allNews list, and every position is an index into it.
     */
    inner class NewsAdapter(private val mList: ArrayList<NewsItem> , val activity: FragmentActivity) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var image: ImageView
            lateinit var title: TextView
            lateinit var created: TextView
            lateinit var likeCountsTxt: TextView
            lateinit var dislikeCountTxt: TextView
            lateinit var loveCountsTxt: TextView
            lateinit var likeButton : Button
            lateinit var commentsButton : TextView
            /**
             * The panel with the three reaction buttons; it starts hidden, and the like button
             * toggles it.
             */
            lateinit var likesLayout : LinearLayout

            init {
                image = itemView.findViewById(R.id.news_item_image)
                title = itemView.findViewById(R.id.news_item_title_txt)
                created = itemView.findViewById(R.id.news_item_created_txt)
                likeCountsTxt = itemView.findViewById(R.id.item_news_likes_num_txt)
                dislikeCountTxt = itemView.findViewById(R.id.item_news_dislikes_num_txt)
                loveCountsTxt = itemView.findViewById(R.id.item_news_heart_num_txt)
                likeButton= itemView.findViewById(R.id.item_news_like_btn_txt)
                commentsButton= itemView.findViewById(R.id.item_news_comments_btn_txt)
                likesLayout = itemView.findViewById(R.id.item_news_likes_layout)
                likesLayout.visibility = GONE

                // Reads layoutPosition at click time, so the tap opens the post this row shows
                // now, along with its index and the fragment's likeType.
                image.setOnClickListener{
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,R.anim.slide_in_right , R.anim.slide_out_right)
                    transaction.add(R.id.main_fullscreen_container, NewsDetailsFR.newInstance(mList[this.layoutPosition].fullItemJson, this.layoutPosition, likeType))
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }

        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Fills a row from mList[position] and sets new click listeners on every bind, each
         * capturing this position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var thumbUrl= getThumbImage(mList[position].imageUrl)
            // Picasso loads the thumbnail form of the image URL into the row asynchronously.
            Picasso.get().load(thumbUrl).into(holder.image)
            holder.title.text = mList[position].title
            holder.created.text = getSinceTime(mList[position].created)
            holder.likeCountsTxt.text= mList[position].likesCount.toString()
            holder.dislikeCountTxt.text = mList[position].dislikesCount.toString()
            holder.loveCountsTxt.text = mList[position].lovesCount.toString()
            var likeDrawable: Drawable?
            when(mList[position].currentUserLikeType){
                1-> {
                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_like_icon, null)
                    // setCompoundDrawables draws with the bounds already set on the drawable,
                    // hence the explicit box (left 10, top -5, right 70, bottom 60).
                    likeDrawable?.setBounds(10, -5, 70, 60)
                    holder.likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                }
                2->{
                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_dislike_icon, null)
                    likeDrawable?.setBounds(10, -5, 70, 60)
                    holder.likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                }
                3->{
                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_heart_icon, null)
                    likeDrawable?.setBounds(10, -5, 70, 60)
                    holder.likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                }
                0-> holder.likeButton.setCompoundDrawables(null, null, null, null)
            }

            holder.likeButton.setOnClickListener(){
                if(isUserAuthorized){
                    // The tag is compared with the Int 0; an unset tag is null, which differs from
                    // 0, so the panel toggles.
                    if(holder.likeButton.tag!=0){
                        if (holder.likesLayout.visibility == VISIBLE)
                            holder.likesLayout.visibility = GONE
                        else
                            holder.likesLayout.visibility = VISIBLE

                        val likeBtn = holder.likesLayout.findViewById<ImageButton>(R.id.like_btn)
                        val dislikeBtn = holder.likesLayout.findViewById<ImageButton>(R.id.dislike_btn)
                        val loveBtn = holder.likesLayout.findViewById<ImageButton>(R.id.love_btn)
                        // The counter that a changed reaction takes one from: type 1 maps to the
                        // likes text, 2 to the dislikes text, and 0, 3 or any other value to the
                        // loves text. It is fixed from the type held when the panel is opened.
                        val oldLikeTxt :TextView = when(mList[position].currentUserLikeType){
                            0->holder.loveCountsTxt
                            1->holder.likeCountsTxt
                            2->holder.dislikeCountTxt
                            else-> {
                                holder.loveCountsTxt
                            }
                        }

                        // Each reaction button sends a first reaction through likeSending when the
                        // post has none (type 0), and otherwise changes it through likeUpdating.
                        // Example: on a post at type 2, the heart button calls likeUpdating(3, …)
                        // with the dislikes text as the one to decrement.
                        likeBtn.setOnClickListener(){
                            if(mList[position].currentUserLikeType  == 0){
                                likeSending(1, mList[position].id,holder.likeCountsTxt,holder.likesLayout,holder.likeButton,position)
                            }else{
                                likeUpdating(1,mList[position].typeId,holder.likeCountsTxt,holder.likesLayout,oldLikeTxt,mList[position].id,mList[position].likeId,holder.likeButton,position)
                            }
                        }
                        dislikeBtn.setOnClickListener(){
                            if(mList[position].currentUserLikeType  == 0){
                                likeSending(2, mList[position].id,holder.dislikeCountTxt,holder.likesLayout,holder.likeButton,position)
                            }else{
                                likeUpdating(2,mList[position].typeId,holder.dislikeCountTxt,holder.likesLayout,oldLikeTxt,mList[position].id,mList[position].likeId,holder.likeButton,position)
                            }
                        }
                        loveBtn.setOnClickListener(){
                            if(mList[position].currentUserLikeType  == 0){
                                likeSending(3, mList[position].id,holder.loveCountsTxt,holder.likesLayout,holder.likeButton,position)
                            }else{
                                likeUpdating(3,mList[position].typeId,holder.loveCountsTxt,holder.likesLayout,oldLikeTxt,mList[position].id,mList[position].likeId,holder.likeButton,position)
                            }
                        }
                    }
                }else{
                    alertingNotAuthorised(requireContext())
                }
            }
            holder.commentsButton.visibility = VISIBLE
            // Hides the reaction panel and opens NewsCommentsFR with this row's position, which is
            // also the index of this post's comments in allNewsComments.
            holder.commentsButton.setOnClickListener(){
                if(isUserAuthorized){
                    holder.likesLayout.visibility= INVISIBLE
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_right_out,R.anim.slide_in_right , R.anim.slide_out_right)
                    transaction.add(R.id.main_fullscreen_container, NewsCommentsFR.newInstance(position,mList[position].id))
                    transaction.addToBackStack(null)
                    transaction.commit()
                }else{
                    alertingNotAuthorised(requireContext())
                }
            }
        }

        /**
         * Adds by to the count that matches type: 1 likes, 2 dislikes, 3 loves. Type 0 or any
         * other value changes nothing, so taking one from a post with no reaction has no effect.
         */
        private fun addToCount(item: NewsItem, type: Int, by: Int) {
            when (type) { 1 -> item.likesCount += by; 2 -> item.dislikesCount += by; 3 -> item.lovesCount += by }
        }

        /**
         * POSTs {type, newsId} to the likeAddUrl resource on a new thread. Only a JSON reply with
         * statusCode 201 counts as success. Any other code shows an error toast and hides the
         * panel. A reply that is not JSON, or that lacks statusCode, ends in the catch with a
         * general error toast.
         */
        private fun likeSending(typeId:Int,newsId:String,txtCount : TextView,likesViewgroup : LinearLayout,likeButton :Button,position: Int) {
            val addlikeUrl = activity.resources.getString(R.string.likeAddUrl)
            val info = JSONObject()
            info.put("type",typeId)
            info.put("newsId",newsId)
            Log.i(TAG, "url = ${addlikeUrl}")
            Log.i(TAG,info.toString())
            Thread{
                val con = URL(addlikeUrl).openConnection() as HttpURLConnection
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                con.setRequestProperty("ClientType", "Android")
                con.setRequestProperty("version", "unspecified")
                con.requestMethod = "POST"
                val writer = OutputStreamWriter(con.outputStream)
                writer.write(info.toString())
                // flush pushes the JSON out before responseCode waits for the reply.
                writer.flush()
                val responseStream = if (con.responseCode == 200) con.inputStream else con.errorStream
                val likeResponce: String = BufferedReader(InputStreamReader(responseStream)).use { br ->
                    val response = StringBuffer()
                    var line = br.readLine()
                    while (line != null) {
                        response.append(line)
                        line = br.readLine()
                    }
                    response.toString()
                }
                try {
                    val jsonAnswer = JSONObject(likeResponce)
                    val answerCode = jsonAnswer.getInt("statusCode")
                    Log.i(TAG,">>>>>>>>> $likeResponce <<<<<<<<")
                    if(answerCode== 201){
                        activity.runOnUiThread(){
                            // The new count is computed from the counter's text, so that text must
                            // hold a plain integer; for example, "4" becomes "5".
                            txtCount.text = (txtCount.text.toString().toInt()+1).toString()
                            Toast.makeText(activity,"تم التقييم بنجاح", Toast.LENGTH_SHORT).show()
                            likesViewgroup.visibility = GONE
                            // Recorded on the fragment, so a later tap on any row's image passes
                            // this type to NewsDetailsFR.
                            this@NewsFR.likeType = typeId

                            var likeDrawable: Drawable?
                            when(typeId){
                                1-> {
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_like_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                                2->{
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_dislike_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                                3->{
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_heart_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                            }
                            // The model is updated so the next tap on this item goes through
                            // likeUpdating instead of POSTing again, and so a redrawn row and the
                            // details show the new count.
                            mList[position].currentUserLikeType = typeId
                            addToCount(mList[position], typeId, 1)
                        }
                    }else{
                        activity.runOnUiThread(){
                            Toast.makeText(activity,"نعتذر حصل خطأ", Toast.LENGTH_SHORT).show()
                            likesViewgroup.visibility = GONE
                        }
                    }
                }catch (e:Exception){
                    val string = resources.getString(R.string.error_occured_please_try_again)
                    requireActivity().runOnUiThread(){
                        Toast.makeText(requireContext(),string, Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        /**
         * PUTs {type, newsId} to NewsLikes/ followed by the stored like id. statusCode is read
         * with getString, which coerces numbers, so a numeric 203 also matches "203". On success,
         * the new type's text goes up by one, oldLikeText goes down by one, and the model moves
         * one count from the old type to the new. Any exception, including a reply without
         * statusCode, is rethrown as a RuntimeException carrying its message.
         */
        private fun likeUpdating(typeNewId:Int,typeOldId:Int,txtCount : TextView,likesViewgroup : LinearLayout,oldLikeText:TextView,newsId:String,likeId:String,likeButton :Button,position: Int){
            val info = JSONObject()
            info.put("type",typeNewId)
            info.put("newsId",newsId)
            val updatelikeUrl = activity.resources.getString(R.string.baseUrl) + "api-ar/NewsLikes/"+likeId
            Log.i(TAG, updatelikeUrl)
            Log.i(TAG, info.toString())
            Log.i(TAG, "oldlike = ${typeOldId}")
            Log.i(TAG, "url = ${updatelikeUrl}")
            Thread{
                try {
                    val con = URL(updatelikeUrl).openConnection() as HttpURLConnection
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    con.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                    con.setRequestProperty("ClientType", "Android")
                    con.setRequestProperty("version", "unspecified")
                    con.requestMethod = "PUT"
                    val writer = OutputStreamWriter(con.outputStream)
                    writer.write(info.toString())
                    writer.flush()

                    val responseStream = if(con.responseCode == 200) con.inputStream else con.errorStream
                    val likeResponce = BufferedReader(
                        InputStreamReader(responseStream)
                    ).use { br ->
                        val response = StringBuffer()
                        var line = br.readLine()
                        while (line != null) {
                            response.append(line)
                            line = br.readLine()
                        }
                        response.toString()
                    }
                    Log.i(TAG, likeResponce)
                    val jsonAnswer = JSONObject(likeResponce)
                    val answerCode = jsonAnswer.getString("statusCode")
                    activity.runOnUiThread(){
                        if(answerCode== "203"){
                            Log.i(TAG, "take 1 from $typeOldId : give 1 to $typeNewId" )

                            var likeDrawable: Drawable?
                            this@NewsFR.likeType = typeNewId
                            when(typeNewId){
                                1-> {
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_like_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                                2->{
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_dislike_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                                3->{
                                    likeDrawable = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_heart_icon, null)
                                    likeDrawable?.setBounds(10, -5, 70, 60)
                                    likeButton.setCompoundDrawables(null, null, likeDrawable, null)
                                }
                            }

                            // Example: changing from like to heart with the likes text at 5 and
                            // the loves text at 2 shows loves 3 and likes 4.
                            txtCount.text =(txtCount.text.toString().toInt() +1).toString()
                            oldLikeText.text =(oldLikeText.text.toString().toInt() -1).toString()
                            likesViewgroup.visibility = INVISIBLE
                            // The model is updated so later binds draw the new icon and counts and
                            // later taps treat the change as an update.
                            addToCount(mList[position], mList[position].currentUserLikeType, -1)
                            addToCount(mList[position], typeNewId, 1)
                            mList[position].currentUserLikeType = typeNewId
                        }else{
                            // On any other code, the counters, icon and model stay as they were
                            // and the panel stays open.
                            Toast.makeText(activity,activity.resources.getString(R.string.sent_unsuccessfully), Toast.LENGTH_SHORT).show()
                        }
                    }
                }catch (e:Exception){
                    throw RuntimeException("News FR Crash $e")
                }
            }.start()
        }

    }
}
