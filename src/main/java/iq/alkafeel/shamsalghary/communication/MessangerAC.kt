/*
 * Runs the user's chat screen: it pages message history in over HTTP, takes new messages and read
 * receipts from a Pusher channel, and sends text, image and recorded-audio messages. onCreate
 * fetches the first page (or parses the cached JSON when offline), loads the stored chat id and
 * calls setupPusher. messagesLoading and messaeParsing fill allMessages on background threads, and
 * recycling hands the list to CommunicationAdapter. Images and audio are uploaded with
 * UploadUtility first; its callbacks, imageUploaded and fileUploaded, put the server path in
 * imageUrl and call messageSending.
 */
package iq.alkafeel.shamsalghary.communication

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.squareup.picasso.Picasso

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.hideSystemUI
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.getSinceTime
import iq.alkafeel.shamsalghary.utils.getThumbImage
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.loadInt
import iq.alkafeel.shamsalghary.utils.loadJson
import iq.alkafeel.shamsalghary.utils.mainSavePath
import iq.alkafeel.shamsalghary.utils.isMessaging
import iq.alkafeel.shamsalghary.utils.saveInt
import iq.alkafeel.shamsalghary.utils.saveJson
import iq.alkafeel.shamsalghary.utils.theUser
import iq.alkafeel.shamsalghary.utils.theUserChatId
import iq.alkafeel.shamsalghary.utils.writeBitmap
import iq.alkafeel.shamsalghary.utils.MessageItem
import iq.alkafeel.shamsalghary.utils.UploadUtility

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively

import org.json.JSONArray
import org.json.JSONObject

/**
 * Request code for the microphone permission. imageAlerting uses the same value, 200, for storage,
 * so both answers arrive in the same branch of onRequestPermissionsResult.
 */
private val REQUEST_RECORD_AUDIO_PERMISSION = 200


class MessangerAC : AppCompatActivity() {
    /**
     * Current MediaRecorder while recording; assigned at the end of startRecording, then released
     * and nulled in stopRecording.
     */
    var recorder: MediaRecorder? = null
    /**
     * Single MediaPlayer shared by preview playback (startPlaying) and message playback
     * (itemStartPlaying); released in onDestroy.
     */
    private var player: MediaPlayer? = null
    private var isSoundRecording = false
    /**
     * Set when a scroll to the top asks for an older page; recycling then reports inserted rows
     * instead of creating a new adapter.
     */
    var isLoadingMore = false
    /**
     * Last page requested. messagesLoading increments it before building the URL, so the first
     * request uses pageIndex=1.
     */
    var pageIndex = 0
    /**
     * Sent as pageSize, and also the row count that recycling reports as inserted when an older
     * page arrives.
     */
    private val defaultPageSize = 50;


    private lateinit var messagesRV: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var sendMessageBtn: ImageButton
    private lateinit var messageContentText: TextView
    private lateinit var galaryAddingBtn:ImageButton
    private lateinit var audioAddingBtn:ImageButton
    private lateinit var backButton:Button
    private lateinit var imageViewer:ImageView
    private lateinit var imageViewerFrame:FrameLayout
    private lateinit var clearImageBtn:ImageButton

    private lateinit var recorderPannel:LinearLayout
    private lateinit var audioRecordBtn:ImageButton
    private lateinit var audioSendBtn:ImageButton
    private lateinit var recordTimeText:TextView
    private lateinit var audioPannelCloseBtn:ImageButton

    private var allMessagesJson = ""
    /**
     * Messages in display order, top to bottom. The adapter holds this same list, so adding here
     * and notifying the adapter shows new rows.
     */
    var allMessages = ArrayList<MessageItem>()
    /**
     * Total message count from the server's "count" field, compared with allMessages.size to
     * decide whether older pages remain.
     */
    var totalPostsNumber = 1
    /**
     * Type of the message being sent: 1 for text, 2 for image, 3 for audio. It is set back to 1
     * after each successful send.
     */
    var messageType = 1
    private var uploadedImageUri: Uri? = null

    /**
     * Last path segment of the uploaded audio, used as its file name under mainSavePath.
     */
    var audioNameToSave = ""
    var attachmentsObject = JSONObject()
    /**
     * Server path of the pending attachment. A non-empty value makes messageSending include it; an
     * empty one turns the send into a text message.
     */
    private var imageUrl = ""
    /**
     * Request code that ties dispatchTakePictureIntent to onActivityResult.
     */
    private val REQUEST_IMAGE_CAPTURE = 3

    /**
     * Assigned only in startRecording, so stopRecording must come after a startRecording call.
     */
    private lateinit var counter : CountUpTimer

    // Pusher real-time
    private val pusherAppKey = "YOUR_PUSHER_APP_KEY";
    private val pusherAppCluster = "us3";



    /**
     * Subscribes to the shared messages channel and binds to the event named after the chat id.
     * Each event carries either a message JSON from another user, which is appended, or the
     * literal text "null", which marks every loaded message as read. With no chat id yet, it first
     * calls createMessageChannel, which calls setupPusher again with the new id on success.
     */
    private fun setupPusher() {
        Log.e(TAG, "theUserChatId -------------------------------- $theUserChatId")
        // The event name is the chat id in decimal, e.g. 57 -> "57". Taken before the chat is
        // created below, whose thread may store the new id while this pass still runs.
        val channelEventName = theUserChatId.toString()
        if (theUserChatId == 0) {
            Log.e(TAG, "Created Channel To A PUSHER--------------------------------")
            createMessageChannel()
        }

        val options = PusherOptions()
        options.setCluster(pusherAppCluster)
        // The host, port and TLS of the Pusher service come from the settings (string resources).
        options.setHost(getString(R.string.pusher_host)).setWsPort(getString(R.string.pusher_port).toInt()).setEncrypted(getString(R.string.pusher_tls).toBoolean())
        val pusher = Pusher(pusherAppKey, options)
        val channel = pusher.subscribe("01messagesShamsAlghareeChannelSecret")

        channel.bind(channelEventName) { channelName, event, data ->
            Log.e(TAG, "THERE IS A PUSHER--------------------------------")
            Log.e(TAG, "data = $data")

            // A payload of exactly "null" is a read receipt, handled in the block further down,
            // not a message.
            if (data != "null") {
                try {
                    val sendingMessage = JSONObject(data)
                    val sendingUserID = sendingMessage.getJSONObject("senderUser").getString("id")

                    // The user's own messages are skipped here; the send paths add them to the
                    // list locally.
                    if (sendingUserID != theUser.id) {
                        val messageType = sendingMessage.getInt("type")
                        val messageContent = sendingMessage.getString("content")
                        val creattedTime = sendingMessage.getString("created")
                        val attachmentList = ArrayList<String>()

                        // Only image (2) and audio (3) messages have an attachments array whose
                        // "path" fields are read.
                        if (messageType == 2 || messageType == 3) {
                            val attachmentsArray = sendingMessage.getJSONArray("attachments")
                            for (index in 0 until attachmentsArray.length()) {
                                attachmentList.add(attachmentsArray.getJSONObject(index).getString("path"))
                            }
                        }

                        // On an empty list, the start value false, as in recycling().
                        val senderChanged = allMessages.lastOrNull()?.isMyMessage ?: false
                        val message = MessageItem(
                            sendingUserID,
                            "",
                            messageType,
                            false,
                            false,
                            messageContent,
                            attachmentList,
                            creattedTime,
                            senderChanged
                        )
                        // The list change and the scroll are posted to the UI thread, where the
                        // adapter reads the same list.
                        runOnUiThread {
                            allMessages.add(message)
                            messagesRV.adapter?.notifyItemChanged(0)
                            messagesRV.scrollToPosition(messagesRV.adapter!!.itemCount - 1)
                        }
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "ERRRRRRRRRROR IN Message Realtime receivuing : $e")
                }
            }

            // Marks every message as read and redraws all rows only when the payload is "null";
            // the log line runs for every event.
            runOnUiThread {
                if (data == "null") {
                    for (index in allMessages.indices) {
                        allMessages[index].isRead = true
                    }
                    messagesRV.adapter?.notifyDataSetChanged()
                }
                Log.i(TAG, "All messages are read")
            }
        }

        pusher.connect()

    }

    /**
     * Joins a page's JSON array text, without its brackets, onto the cached "messagesData" string,
     * so the cache is a comma-joined list of objects. For a later page, cache "x" and data "[a,b]"
     * give "x," + "a,b]", and cutting the last character leaves "x,a,b". Nothing is saved when
     * offline.
     */
    private fun messagesSaving(data: String) {
        if (isNetworkAvailable(this)) {
            // The first page starts the cache afresh, so each open does not append the history again.
            var existData = if (pageIndex == 1) "" else loadJson(this, "messagesData") ?: ""
            if (existData.isNotEmpty()) existData += ","

            // Drops the opening bracket here; the closing one is cut after joining.
            var mainData = data.substring(1, data.length)
            mainData = existData + mainData

            mainData = mainData.substring(0, mainData.length - 1)

            saveJson(this, mainData, "messagesData")

        }
    }

    /**
     * Wraps the cached object list in the same {"result": {"count", "data"}} shape that the server
     * returns, so messaeParsing can read it. The count is fixed at 100, and a missing cache
     * becomes the text null inside the array.
     */
    private fun loadingSavedMessages(): String {
        val savedItems = loadJson(this, "messagesData")
        var data = "{ \"result\": {  \"count\" : 100 ,\"data\": ["
        data += "$savedItems]}}"
        return data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI(this)
        setContentView(R.layout.activity_messanger)

        this.messagesRV = findViewById(R.id.messages_rv)
        this.progressBar = findViewById(R.id.messager_progbar)
        this.sendMessageBtn = findViewById(R.id.message_send_btn)
        this.messageContentText = findViewById(R.id.message_content_txt)
        this.galaryAddingBtn = findViewById(R.id.message_galary_btn)
        this.audioAddingBtn = findViewById(R.id.message_mic_btn)
        this.backButton = findViewById(R.id.messanger_back_btn)
        this.imageViewer = findViewById(R.id.message_image_viewer)
        this.imageViewerFrame = findViewById(R.id.image_viewer_frame)
        this.clearImageBtn = findViewById(R.id.clear_image_btn)

        this.recorderPannel = findViewById(R.id.audio_recorder_layout)
        this.audioRecordBtn = findViewById(R.id.message_record_btn)
        this.audioSendBtn = findViewById(R.id.message_record_send_btn)
        this.recordTimeText = findViewById(R.id.record_time_txt)
        this.audioPannelCloseBtn = findViewById(R.id.message_record_close_btn)
        this.audioRecordBtn.tag = 0;

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText) Log.i(TAG, "Software Keyboard was shown") else Log.i(TAG, "Software Keyboard was not shown")


        // When offline, the record button is hidden and a toast is shown; the history then comes
        // from the cache further down.
        if (!isNetworkAvailable(this))  {
            audioRecordBtn.visibility = View.GONE
            val caution = resources.getString(R.string.please_check_internet)
            Toast.makeText(this, caution, Toast.LENGTH_SHORT).show()
        }

        // Clearing the preview empties both imageUrl and uploadedImageUri, so the next send is
        // treated as text.
        this.clearImageBtn.setOnClickListener {
            imageViewerFrame.visibility = View.INVISIBLE
            progressBar.visibility = View.INVISIBLE
            imageUrl = ""
            uploadedImageUri = null
        }

        this.backButton.setOnClickListener {
            finish()
        }

        this.galaryAddingBtn.setOnClickListener {
            imageAlerting()
        }

        // Each opening of the recorder panel asks for the microphone permission and resets the
        // button to state 0 and fileName to empty.
        this.audioAddingBtn.setOnClickListener {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION)
            recorderPannel.visibility = View.VISIBLE
            audioRecordBtn.tag = 0
            audioRecordBtn.setImageResource(R.drawable.ic_start_record_btn)
            fileName = ""
        }

        this.audioPannelCloseBtn.setOnClickListener {
            recorderPannel.visibility = View.GONE
            audioRecordBtn.tag = 0
            audioRecordBtn.setImageResource(R.drawable.ic_start_record_btn)
            fileName = ""
        }

        // audio recording event: 0 = record, 1 = stop, 2 = play
        this.audioRecordBtn.setOnClickListener {
            // Example cycle: the first tap starts recording (tag 0 to 1) and the second stops it
            // (1 to 2). The third plays the file back and returns to 0, so the next tap records
            // over the same file.
            val tagStatu = audioRecordBtn.tag
            when(tagStatu){
                0-> {
                    audioRecordBtn.tag = 1
                    audioRecordBtn.setImageResource(R.drawable.ic_stop_record_btn)
                    startRecording()
                }
                1-> {
                    audioRecordBtn.tag = 2
                    audioRecordBtn.setImageResource(R.drawable.ic_play_record_btn)
                    stopRecording()
                }
                2-> {
                    audioRecordBtn.tag = 0
                    audioRecordBtn.setImageResource(R.drawable.ic_start_record_btn)
                    startPlaying()
                }
            }
        }


        // Uploads the file at fileName, which startRecording set; fileUploaded then moves it into
        // the download folder and sends the message. messageType 3 makes the send an audio
        // message.
        this.audioSendBtn.setOnClickListener {
            messageType = 3
            progressBar.visibility = View.VISIBLE
            val uploadUtility = UploadUtility(this)

            val fileToUpload = Uri.parse(fileName)
            uploadUtility.uploadFile(fileToUpload) { name, path, type ->
                fileUploaded(name, path, type)
            }
        }


        // An image already chosen takes priority: it is uploaded, and the typed text goes out with
        // it from imageUploaded. Otherwise, a non-empty text is shown at once and then posted.
        this.sendMessageBtn.setOnClickListener {

            // *********** Sending Image Message *******************
            if (this.uploadedImageUri != null) {
                progressBar.visibility = View.VISIBLE
                // The send button stays hidden until imageUploaded shows it again.
                sendMessageBtn.visibility = View.INVISIBLE
                val uploadUtility = UploadUtility(this)
                uploadUtility.uploadFile(uploadedImageUri!!) { imageName, imagePath, imageType ->
                    imageUploaded(imageName, imagePath, imageType)
                }
                return@setOnClickListener
            }

            // *********** Sending Text Message *******************
            if (messageContentText.text.toString().isNotEmpty()) {
                val currentTime = Calendar.getInstance().time
                val formattedTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.ENGLISH).format(currentTime)
                // local communication show
                var senderChanged = true
                // A message starts a new sender block when the previous one was not the user's; an
                // empty list counts as a change.
                if (allMessages.isNotEmpty()) senderChanged = allMessages.last().isMyMessage != true
                val newMessage = MessageItem(
                    theUser.id,
                    "0",
                    messageType,
                    true,
                    false,
                    messageContentText.text.toString(),
                    ArrayList(),
                    formattedTime,
                    senderChanged
                )
                // Added before the request. messageSending is called with "jjj", which its success
                // branch treats as already shown, so the text is not added twice.
                allMessages.add(newMessage)
                try {
                    messagesRV.adapter?.notifyItemChanged(0)
                    messagesRV.scrollToPosition(messagesRV.adapter!!.itemCount - 1)
                } catch (e: Exception) {
                    Firebase.crashlytics.recordException(e)
                }
                // send message to server
                messageSending("jjj")

                // reset
                messageContentText.text = ""
                // These resets, including the text clear above, run after messageSending has built
                // its JSON body on this thread, so the typed content is still sent.
                imageUrl = ""
                uploadedImageUri = null
                progressBar.visibility = View.INVISIBLE
                messageType = 1
            }

        }

        // When online, the first page is fetched; when offline, the cached list is wrapped and
        // parsed locally.
        if (isNetworkAvailable(this)) {
            messagesLoading()
        } else {
            allMessagesJson = loadingSavedMessages()
            if (allMessagesJson.isNotEmpty()) messaeParsing(allMessagesJson)
        }

        // Read after messagesLoading has started. The parsing thread also writes theUserChatId
        // from each message's chatId, and setupPusher reads it right after this.
        theUserChatId = loadInt(this, "theUserChatId", 0)
        isMessaging = true

        setupPusher()


        messagesRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Loads the next page when the list is scrolled to the very top and fewer messages
                // are held than the server count, for example 50 held of 120.
                if (recyclerView.computeVerticalScrollOffset() == 0 &&
                    allMessages.size < this@MessangerAC.totalPostsNumber
                ) {
                    isLoadingMore = true
                    if (isNetworkAvailable(this@MessangerAC)) {
                        if (allMessages.size < this@MessangerAC.totalPostsNumber)
                            messagesLoading()
                    }
                }



            }
        })


    }


    /**
     * Upload callback for images: it stores the server path, switches to type 2 and sends on the
     * UI thread with the extension "jpg".
     */
    fun imageUploaded(imageName: String, imagePath: String, imageType: String) {
        // sending message

        imageUrl = imagePath
        messageType = 2

        runOnUiThread {
            progressBar.visibility = View.INVISIBLE
            sendMessageBtn.visibility = View.VISIBLE
            messageSending("jpg")
        }

    }

    /**
     * Path of the local audio file: the recording written by startRecording, or the item last
     * played by itemStartPlaying. The panel buttons clear it.
     */
    private var fileName: String = ""

    /**
     * Whatever the request code, a result that is not a grant of the first permission ends the
     * activity; any code other than 200 counts as not granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        if (!permissionToRecordAccepted) finish()

    }

    /**
     * Upload callback for audio. It takes the last path segment as the saved name (for example,
     * "x/y/a1.m4a" gives "a1.m4a") and moves the recording to mainSavePath under that name, where
     * the adapter looks for downloaded audio. It then sends with the extension "m4a".
     */
    fun fileUploaded(name: String, path: String, type: String) {
        imageUrl = path

        var fileNameSplit = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length)
        audioNameToSave = fileNameSplit
        runOnUiThread {
            val sourceFile: File = File(fileName)
            val destinationFile: File = File("$mainSavePath/$audioNameToSave")
            sourceFile.copyRecursively(destinationFile, false)
            sourceFile.deleteRecursively()
            Log.i(TAG, "destinationFile = " + destinationFile.path)
            progressBar.visibility = View.INVISIBLE
            messageSending("m4a")
        }
    }

    /**
     * Stops and releases the shared player and clears the isMessaging flag that onCreate set.
     */
    override fun onDestroy() {

        super.onDestroy()
        if (player != null) {
            if (player!!.isPlaying) player?.stop()
            player?.release()
            player = null
        }
        isMessaging = false
    }

    override fun onPause() {
        super.onPause()
        if (player != null) {
            if (player!!.isPlaying) player?.pause()
        }
    }

    /**
     * Builds the JSON body on the calling thread: chatId, the current text, messageType and one
     * attachments entry. It then POSTs the body on a new thread. A reply "statusCode" of "201"
     * means success: any message other than pre-added text is appended with its full image URL,
     * and the input state is reset. Other statuses only show a toast and keep the input.
     */
    private fun messageSending(messageExt: String) {

        val url = resources.getString(R.string.message_sendingURL)
        Log.i(TAG, "url = $url")
        val jsonObject = JSONObject()
        attachmentsObject = JSONObject()
        // With no attachment, the type is forced back to 1, so a cleared image still sends as
        // text; the attachments entry is still sent, but with empty fields.
        if (imageUrl.isNotEmpty()) {

            this.attachmentsObject.put("name", "")
            this.attachmentsObject.put("type", messageExt)
            this.attachmentsObject.put("path", imageUrl)
        } else {
            messageType = 1
            this.attachmentsObject.put("name", "")
            this.attachmentsObject.put("type", "")
            this.attachmentsObject.put("path", "")
        }
        val arrayAttachments = JSONArray()
        arrayAttachments.put(this.attachmentsObject)
        jsonObject.put("chatId", theUserChatId)
        jsonObject.put("content", this.messageContentText.text.toString())
        jsonObject.put("type", messageType)
        jsonObject.put("attachments", arrayAttachments)


        Thread {
            //Connect
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            urlConnection.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
            urlConnection.setRequestProperty("ClientType", "Android")
            urlConnection.setRequestProperty("version", "unspecified")
            urlConnection.requestMethod = "POST"


            //Write
            OutputStreamWriter(urlConnection.outputStream).apply {
                write(jsonObject.toString())
                flush()
            }
            //Read
            val response = if (urlConnection.responseCode == 200) urlConnection.inputStream
            else urlConnection.errorStream

            val result = BufferedReader(InputStreamReader(response)).use { reader ->
                val bufferedResports = StringBuffer()
                var line: String? = reader.readLine()
                while (line != null) {
                    bufferedResports.append(line)
                    line = reader.readLine()
                }
                reader.close()
                bufferedResports.toString()
            }
            Log.i(TAG, "-----------------------------------------------------------")
            Log.i(TAG, result)
            // The reply must be a JSON object with "statusCode", whatever the HTTP code.
            val responseJson = JSONObject(result)
            var serverStatus = responseJson.getString("statusCode")

            runOnUiThread {
                sendMessageBtn.visibility = View.VISIBLE
                if (serverStatus == "201") {
                    imageViewerFrame.visibility = View.INVISIBLE
                    // Adding the sent message to the list
                    val currentTime = Calendar.getInstance().time
                    val formattedTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.ENGLISH).format(currentTime)

                    var messageImageUrl = ""
                    // Only images get the imageURL resource prefixed. An audio path is kept as the
                    // upload returned it, so the adapter can take the saved file name from its
                    // last segment.
                    if (messageType == 2) messageImageUrl = "${resources.getString(R.string.imageURL)}$imageUrl"
                    else messageImageUrl = imageUrl

                    if (messageExt != "jjj") {
                        var senderChanged = true
                        if (allMessages.isNotEmpty()) senderChanged = !allMessages.last().isMyMessage
                        val newMessage = MessageItem(
                            theUser.id,
                            "0",
                            messageType,
                            true,
                            false,
                            messageContentText.text.toString(),
                            arrayListOf(messageImageUrl),
                            formattedTime,
                            senderChanged
                        )
                        allMessages.add(newMessage)

                        try {
                            messagesRV.adapter?.notifyItemChanged(0)
                            messagesRV.scrollToPosition(messagesRV.adapter!!.itemCount - 1)
                        } catch (e: Exception) {
                            Log.i(TAG, "Message Sent Adding errorrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr $e")
                            Firebase.crashlytics.recordException(e)
                        }
                    }

                    // finishing
                    messageContentText.text = ""
                    imageUrl = ""
                    uploadedImageUri = null
                    progressBar.visibility = View.INVISIBLE
                    messageType = 1
                    recorderPannel.visibility = View.GONE
                    sendMessageBtn.visibility = View.VISIBLE
                } else {
                    val unsuccessfully = resources.getString(R.string.sent_unsuccessfully)
                    Toast.makeText(this, unsuccessfully, Toast.LENGTH_SHORT).show()
                }


            }


        }.start()

    }


    /**
     * Requests the next page of defaultPageSize messages with a GET. The reply, from either
     * stream, goes to messaeParsing on the same background thread, and any exception shows the
     * server-connection toast.
     */
    private fun messagesLoading() {
        // Incremented before use, so the first call asks for page 1 and the next for page 2; a
        // failed request still advances the index.
        pageIndex++

        val urlMessages = resources.getString(R.string.messages) + "?pageSize=" + defaultPageSize + "&pageIndex=" + pageIndex
        Log.i(TAG, "url = $urlMessages")
        Thread {
            try {
                //Connect
                val urlConnection = URL(urlMessages).openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                urlConnection.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
                urlConnection.setRequestProperty("ClientType", "Android")
                urlConnection.setRequestProperty("version", "unspecified")
                urlConnection.requestMethod = "GET"
                //Read
                val response = if (urlConnection.responseCode == 200) urlConnection.inputStream
                else urlConnection.errorStream

                val result = BufferedReader(InputStreamReader(response)).use { reader ->
                    val bufferedResports = StringBuffer()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        bufferedResports.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    bufferedResports.toString()
                }
                messaeParsing(result)
            } catch (e: Exception) {
                val serverError = resources.getString(R.string.server_connectio_error)
                runOnUiThread { Toast.makeText(this, serverError, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Parses a {"result": {"count", "data": [...]}} body on a new thread. It stores count in
     * totalPostsNumber, caches the raw data array through messagesSaving, and prepends each
     * message of type 1 to 3 to allMessages, then runs recycling on the UI thread. If parsing
     * fails while nothing is loaded, a chat channel is created.
     */
    private fun messaeParsing(result: String) {

        Log.e(TAG, result)


        Thread {



            try {
                // saving JSON
                val responseJson = JSONObject(result)
                val dataJsonObject = responseJson.getJSONObject("result")
                totalPostsNumber = dataJsonObject.getInt("count")

                val dataJSONArray = dataJsonObject.getJSONArray("data")
                val dataNSArrayString = dataJSONArray.toString()
                // Cached before the items are parsed, so the page text is saved even if an item
                // below fails to parse.
                messagesSaving(dataNSArrayString)

                val jsonArrayLength = dataJSONArray.length()
                for (index in 0 until jsonArrayLength) {
                    val senderUserObject = dataJSONArray.getJSONObject(index).getJSONObject("senderUser")
                    val attachmentsArray = dataJSONArray.getJSONObject(index).getJSONArray("attachments")

                    val senderUserID: String = senderUserObject.getString("id")
                    val messageID: String = dataJSONArray.getJSONObject(index).getString("id")
                    val messageType: Int = dataJSONArray.getJSONObject(index).getInt("type")
                    val messageChatId: Int = dataJSONArray.getJSONObject(index).getInt("chatId")
                    val messageStatus: Boolean = dataJSONArray.getJSONObject(index).getBoolean("isRead")
                    val messageContent: String = dataJSONArray.getJSONObject(index).getString("content")

                    val attachmentList = ArrayList<String>()
                    val count: Int = attachmentsArray.length()
                    for (i in 0 until count) {
                        var path: String = attachmentsArray.getJSONObject(i).getString("path") ?: ""
                        attachmentList.add(path)
                    }
                    val creattedTime: String = dataJSONArray.getJSONObject(index).getString("created")
                    val isMyMessage: Boolean = senderUserID == theUser.id
                    // Each message overwrites theUserChatId, so after a page it holds the chatId
                    // of the last item.
                    theUserChatId = messageChatId
                    // Message types outside 1 to 3 are skipped here.
                    if (messageType >= 1 && messageType < 4) {
                        val message = MessageItem(
                            senderUserID,
                            messageID,
                            messageType,
                            isMyMessage,
                            messageStatus,
                            messageContent,
                            attachmentList,
                            creattedTime
                        )
                        // Each item goes to index 0, so a page [A, B, C] ends up as C, B, A ahead
                        // of the messages already loaded.
                        allMessages.add(0, message)
                    }
                }

                runOnUiThread {
                    recycling()
                }

            } catch (e: Exception) {
                Log.d(TAG, "Messages JSON Exception   $e")
                Log.d(TAG, "Messages JSON Exception allMessages.size =   " + allMessages.size)

                progressBar.visibility = View.INVISIBLE
                Firebase.crashlytics.recordException(e)

                // With no messages loaded, a parse failure leads to creating a chat channel.
                if (allMessages.size == 0)
                    createMessageChannel()

                runOnUiThread {
                    recycling()
                }

            }
        }.start()
    }

    /**
     * POSTs the user id to the channel-create endpoint on a new thread. It stores the returned
     * result.id as theUserChatId, in memory and through saveInt, then calls setupPusher again on
     * the UI thread so the event binding uses the new id. Failures show the connection toast and
     * are reported to Crashlytics.
     */
    private fun createMessageChannel() {
        Log.i(TAG, "------------------------- Message Channel Creating----------------------------------")
        val urlP = resources.getString(R.string.message_channel_createURL)
        Log.i(TAG, "url = $urlP")
        val jsonObject = JSONObject()
        jsonObject.put("fromUserId", theUser.id)

        Thread {
            try {

                //Connect
                val urlConnection = URL(urlP).openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                urlConnection.setRequestProperty("Authorization", "bearer " + theUser.accessToken)
                urlConnection.setRequestProperty("ClientType", "Android")
                urlConnection.setRequestProperty("version", "unspecified")
                urlConnection.requestMethod = "POST"
                //Write
                OutputStreamWriter(urlConnection.outputStream).apply {
                    write(jsonObject.toString())
                    flush()
                }

                //Read
                val response = if (urlConnection.responseCode == 200) urlConnection.inputStream
                else urlConnection.errorStream

                val result = BufferedReader(InputStreamReader(response)).use { reader ->
                    val bufferedResports = StringBuffer()
                    var line: String? = reader.readLine()
                    while (line != null) {
                        bufferedResports.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    bufferedResports.toString()
                }
                Log.i(TAG, "------------------------- Message Channel Response----------------------------------")
                Log.i(TAG, result)

                val responseJson = JSONObject(result)
                theUserChatId = responseJson.getJSONObject("result").getInt("id")
                saveInt(this, theUserChatId, "theUserChatId")
                runOnUiThread {
                    setupPusher()
                }

            } catch (e: Exception) {
                val serverError = resources.getString(R.string.server_connectio_error)
                runOnUiThread { Toast.makeText(this, serverError, Toast.LENGTH_SHORT).show() }
                Firebase.crashlytics.recordException(e)
            }
        }.start()
    }










    /**
     * Recomputes isNewSender for every message by comparing it with the previous one's
     * isMyMessage, starting from false: mine, mine, theirs gives true, false, true. On a page load
     * it reports defaultPageSize rows inserted at the top. Otherwise it installs a new layout
     * manager and adapter over allMessages and scrolls to the last row.
     */
    private fun recycling() {
        var prvMessageIsMine: Boolean? = false
        for (index in 0 until allMessages.size) {
            val message = allMessages[index]
            message.isNewSender = prvMessageIsMine != message.isMyMessage
            prvMessageIsMine = message.isMyMessage
        }

        progressBar.visibility = View.INVISIBLE

        // recycler view
        if (isLoadingMore) {
            messagesRV.adapter?.notifyItemRangeInserted(0, defaultPageSize)
        } else {
            messagesRV.layoutManager = LinearLayoutManager(this)
            val adapter = CommunicationAdapter(allMessages, this)
            messagesRV.adapter = adapter
            messagesRV.scrollToPosition(messagesRV.adapter!!.itemCount - 1)

        }

    }

    /**
     * Microphone permission, requested each time the recorder panel opens.
     */
    private var permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO)
    private var permissionToRecordAccepted = false



    private var permissionsStorage = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
    )

    /**
     * Shows the image-source dialog. Camera goes through dispatchTakePictureIntent, gallery
     * through the photo picker after a storage request with code 200, and cancel only dismisses.
     */
    private fun imageAlerting() {
        val imageAlertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        imageAlertDialog.setView(R.layout.alert_image_source)
        imageAlertDialog.setCancelable(true)
        val alertDialog = imageAlertDialog.show()
        val takePhotoBtn = alertDialog.findViewById<Button>(R.id.alert_image_take_photo_btn)!!
        val choosePhotoBtn = alertDialog.findViewById<Button>(R.id.alert_image_choose_photo_btn)!!
        val cancelBtn = alertDialog.findViewById<Button>(R.id.alert_image_cancel_btn)!!


        takePhotoBtn.setOnClickListener {
            dispatchTakePictureIntent()
            alertDialog.dismiss()
        }

        choosePhotoBtn.setOnClickListener {
            ActivityCompat.requestPermissions(this, permissionsStorage, 200)
            pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            alertDialog.dismiss()
        }

        cancelBtn.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Keeps the picked image as uploadedImageUri and shows a preview; the upload happens only when
     * the send button is pressed. A null uri, from a cancelled picker, changes nothing.
     */
    private val pickImagesLauncher: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            uploadedImageUri = uri
            imageViewer.setImageURI(uploadedImageUri)
            imageViewerFrame.visibility = View.VISIBLE
        }
    }


    // ************* Camera Starting ******************
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            Firebase.crashlytics.recordException(e)
        }

    }

    /**
     * Camera result: shows the thumbnail from the "data" extra, writes it to
     * filesDir/send/map.jpg, and points uploadedImageUri at that file so the next send uploads it.
     * Each capture overwrites the same file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            val imageBitmap = data?.extras?.get("data") as Bitmap
            val directory = File(filesDir, "send")
            imageViewer.setImageBitmap(imageBitmap)
            imageViewerFrame.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE

            var destination: File

            try {

                if (!directory.exists()) directory.mkdir()
                destination = File(directory, "map.jpg")
                destination.writeBitmap(imageBitmap, Bitmap.CompressFormat.PNG, 85)
                uploadedImageUri = Uri.parse("${directory.absolutePath}/map.jpg")
            } catch (e: Exception) {
                Log.i(TAG, "Erro in saving profile image $e")
                Firebase.crashlytics.recordException(e)
            }
        }
    }

    /**
     * Binds the rows of allMessages; the view type is the message type. Each row's layout is
     * rearranged per bind, placing the bubble at child index 1 for the user's own messages and at
     * index 0 for others.
     */
    inner class CommunicationAdapter(private val mList: ArrayList<MessageItem>, val activity: FragmentActivity) : RecyclerView.Adapter<CommunicationAdapter.ViewHolder>() {

        /**
         * Type 1 inflates the text layout and 2 the image layout; any other value gets the audio
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            when (viewType) {
                1-> {

                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_text, parent, false)
                    return ViewHolder(view)

                }
                2-> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_image, parent, false)
                    return ViewHolder(view)
                }
                else-> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_audio, parent, false)
                    return ViewHolder(view)
                }
            }
        }



        /**
         * Play button of the item last started, set back to the play icon when another item
         * starts.
         */
        private var lastPlayBtn: ImageButton? = null

        override fun getItemViewType(position: Int): Int {
            return mList[position].messageType
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Views are reused, so every branch sets the side, colours, icons and read state for each
         * bind.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try {
                if (mList[position].isNewSender)  holder.userImage?.visibility = View.VISIBLE
                else holder.userImage?.visibility = View.GONE
            }catch (e:Exception){
                Log.i(TAG,"Messages onBind Error $e")
                Firebase.crashlytics.recordException(e)
            }

            when (mList[position].messageType) {
                3-> {
                    // config
                    val insideLL = holder.playBtn?.parent?.parent as LinearLayout
                    // Relies on the audio layout nesting: the play button sits in a FrameLayout
                    // inside the bubble LinearLayout inside the row container. These casts fail if
                    // that nesting changes.
                    val container = holder.playBtn?.parent?.parent?.parent as LinearLayout
                    val audioLlInside = holder.playBtn?.parent as FrameLayout

                    holder.created?.text = getSinceTime(mList[position].created)
                    if (mList[position].isRead) holder.isRead.setImageResource(R.drawable.ic_seen_checks_read)
                    else holder.isRead.setImageResource(R.drawable.ic_seen_checks)

                    if (mList[position].isMyMessage) {
                        container.removeView(insideLL)
                        container.addView(insideLL, 1)
                        (holder.userImage?.parent as LinearLayout).gravity = Gravity.END  // right
                        holder.imageBorder?.setImageResource(R.drawable.ic_comment_img_fg)
                        holder.isRead.visibility = View.VISIBLE
                        Picasso.get().load(theUser.imageUrl).into(holder.userImage)
                        insideLL.background?.setColorFilter(resources.getColor(R.color.app_orange, null), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        container.removeView(insideLL)
                        container.addView(insideLL, 0)
                        (holder.userImage?.parent as LinearLayout).gravity = Gravity.START  // left
                        holder.imageBorder?.setImageResource(R.drawable.ic_comment_img_fg_admin)
                        holder.isRead.visibility = View.INVISIBLE
                        holder.userImage?.setImageResource(R.drawable.main_logo)
                        insideLL.background?.setColorFilter(resources.getColor(R.color.white, null), PorterDuff.Mode.SRC_ATOP);
                    }




                    // audio file setting
                    val audioLink = mList[position].messagePath!![0]
                    // The local file name is the last path segment of the attachment, the same
                    // rule fileUploaded uses, so a sent recording is found as already downloaded.
                    val nameDevideOffset = audioLink.lastIndexOf("/") + 1
                    val fileNameSplit = audioLink.substring(nameDevideOffset, audioLink.length)
                    val destinationFile: File = File("$mainSavePath/$fileNameSplit")

                    if (mList[position].isMyMessage) Picasso.get().load(theUser.imageUrl).into(holder.userImage) else holder.userImage?.setImageResource(R.drawable.main_logo)

                    // A file already present plays on tap; otherwise the tap downloads it into
                    // mainSavePath first.
                    if (destinationFile.exists()) {
                        holder.playBtn?.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
                        holder.playBtn?.setOnClickListener {
                            itemStartPlaying(holder.playBtn, destinationFile.absolutePath)
                        }
                    } else {
                        holder.playBtn?.setImageResource(R.drawable.ic_download_icon)
                        holder.playBtn?.setOnClickListener {
                            downloadAudio(activity,audioLink, fileNameSplit, holder.playBtn!!, holder.progbar!!)
                        }
                    }

                }
                2-> {
                    // config
                    val insideLL = holder.image?.parent?.parent as LinearLayout
                    val container = holder.image?.parent?.parent?.parent as ViewGroup
                    // The ConstraintLayout around the image is the child moved between positions 0
                    // and 1 of the bubble.
                    val sendingMessageEffect = holder.image?.parent as ConstraintLayout


                    // image setting
                    val messageImage = mList[position].messagePath!![0]
                    // Loads the thumbnail form of the path from getThumbImage; an empty path
                    // leaves the view unchanged.
                    if (messageImage.isNotEmpty()) Picasso.get().load(getThumbImage(messageImage)).into(holder.image)

                    if (mList[position].isMyMessage) {
                        insideLL.removeView(sendingMessageEffect)
                        insideLL.addView(sendingMessageEffect, 1)
                        holder.imageBorder?.setImageResource(R.drawable.ic_comment_img_fg)
                        holder.isRead.visibility = View.VISIBLE
                        Picasso.get().load(theUser.imageUrl).into(holder.userImage)
                    } else {
                        insideLL.removeView(sendingMessageEffect)
                        insideLL.addView(sendingMessageEffect, 0)
                        holder.imageBorder?.setImageResource(R.drawable.ic_comment_img_fg_admin)
                        holder.isRead.visibility = View.INVISIBLE
                        holder.userImage?.setImageResource(R.drawable.main_logo)
                    }



                    // info
                    holder.created?.text = getSinceTime(mList[position].created)
                    holder.messageContentTxt?.visibility = View.GONE
                    if (mList[position].isRead) holder.isRead.setImageResource(R.drawable.ic_seen_checks_read)
                    else holder.isRead.setImageResource(R.drawable.ic_seen_checks)


                }
                1-> {
                    // config
                    val insideLL = holder.messageContentTxt?.parent as LinearLayout
                    // For text rows the TextView itself is the moved child, and both its parent
                    // and the row container get RIGHT or LEFT gravity.
                    val container = holder.messageContentTxt?.parent?.parent as LinearLayout
                    val sendingMessageTextEffect = holder.messageContentTxt

                    // side and colour of the message
                    if (mList[position].isMyMessage) {
                        holder.messageContentTxt?.background?.setColorFilter(resources.getColor(R.color.app_orange, null), PorterDuff.Mode.SRC_ATOP);
                        insideLL.removeView(holder.messageContentTxt)
                        insideLL.addView(sendingMessageTextEffect, 1)
                        insideLL.gravity = Gravity.RIGHT  // right
                        container.gravity = Gravity.RIGHT  // right
                        holder.isRead.visibility = View.VISIBLE
                        Picasso.get().load(theUser.imageUrl).error(R.drawable.user_icon).into(holder.userImage)

                    } else {
                        holder.messageContentTxt?.background?.setColorFilter(resources.getColor(R.color.white, null), PorterDuff.Mode.SRC_ATOP);
                        insideLL.removeView(holder.messageContentTxt)
                        insideLL.addView(sendingMessageTextEffect, 0)
                        insideLL.gravity = Gravity.LEFT  // left
                        container.gravity = Gravity.LEFT  // left
                        holder.isRead.visibility = View.INVISIBLE
                        holder.userImage?.setImageResource(R.drawable.main_logo)
                    }

                    // info
                    holder.messageContentTxt?.text = mList[position].messageContent
                    holder.created?.text = getSinceTime(mList[position].created)
                    if (mList[position].isRead) holder.isRead.setImageResource(R.drawable.ic_seen_checks_read)
                    else holder.isRead.setImageResource(R.drawable.ic_seen_checks)
                }
            }
        }

        /**
         * Looks up every known child id. Those absent from the inflated layout stay null, except
         * isRead, which each of the three layouts must contain.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ImageView? = itemView.findViewById(R.id.message_img)
            var userImage: ImageView? = itemView.findViewById(R.id.sender_image)
            var imageBorder: ImageView? = itemView.findViewById(R.id.message_image_border)
            var messageContentTxt: TextView? = itemView.findViewById(R.id.message_content_txt)
            var sizeTxt: TextView? = itemView.findViewById(R.id.message_audio_size_txt)
            var playBtn: ImageButton? = itemView.findViewById(R.id.message_play_btn)
            var isRead: ImageView = itemView.findViewById(R.id.is_read_img)
            var created: TextView? = itemView.findViewById(R.id.message_text_date)
            var progbar: ProgressBar? = itemView.findViewById(R.id.audio_download_progbar)

            init {

                sizeTxt?.visibility = View.INVISIBLE
                playBtn?.setOnClickListener {
                    Log.i(TAG, "Play The sound")
                }


                // layoutPosition is read at click time, so the click opens the image of the row as
                // it is currently bound.
                image?.setOnClickListener {
                    imageShowing(layoutPosition)
                }

            }

        }

        /**
         * Overlays a full-screen ImageView with the image's thumbnail form on the main container
         * and hides the back button. Tapping the overlay removes it and restores the button.
         * Non-image rows are ignored.
         */
        private fun imageShowing(pos: Int) {
            if (mList[pos].messageType == 2) {
                backButton.visibility = View.INVISIBLE
                val bgView = findViewById<ConstraintLayout>(R.id.main_container_message)
                var imageView = ImageView(activity)
                imageView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                imageView.x = 0F
                imageView.y = 0F
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                val bgColor = resources.getColor(R.color.view_prof_image_bg, null)
                val imagePath = getThumbImage(mList[pos].messagePath!![0])

                imageView.setBackgroundColor(bgColor)
                // full screen display of the message image
                try {
                    Picasso.get().load(imagePath).error(R.drawable.user_icon).into(imageView)
                } catch (e: Exception) {
                    Log.i(TAG, "Error loading profile image $e")
                    Firebase.crashlytics.recordException(e)

                }

                bgView.addView(imageView)
                imageView.isClickable = true
                imageView.setOnClickListener {
                    backButton.visibility = View.VISIBLE
                    bgView.removeView(imageView)
                }
            }
        }

        /**
         * The same path as fileName toggles pause and resume of the existing player. A new path
         * stops and releases the old player, resets the previous item's icon and plays the new
         * file. Because fileName is shared with the recorder, playing an item also changes what
         * the recorder panel would upload or preview.
         */
        private fun itemStartPlaying(playBtn: ImageButton? = null, audioPath : String) {
            if (fileName == audioPath) {
                if (player != null) {
                    if (player!!.isPlaying) {
                        playBtn?.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
                        player?.pause()
                    } else{
                        playBtn?.setImageResource(R.drawable.ic_downloaded_audio_pause_icon)
                        player?.start()
                    }
                }
            } else {
                lastPlayBtn?.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
                lastPlayBtn = playBtn
                if (player != null) {
                    if (player!!.isPlaying)
                        player?.stop()
                    player?.release()
                    player = null
                }
                fileName = audioPath
                player = MediaPlayer()
                try {
                    player!!.setDataSource(fileName)
                    player!!.prepare()
                    player!!.start()
                } catch (e: IOException) {
                    playBtn?.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
                    Log.e(TAG, "prepare() failed")
                    Firebase.crashlytics.recordException(e)
                }
                player?.setOnCompletionListener {
                    playBtn?.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
                }
                playBtn?.setImageResource(R.drawable.ic_downloaded_audio_pause_icon)
            }
        }

        /**
         * Streams the URL into mainSavePath/title on a new thread in 16384-byte chunks until read
         * returns 0 or less. The button gets the play icon and is rebound to itemStartPlaying on
         * the saved file right after the thread starts.
         */
        private fun downloadAudio(baseActivity: Context, url: String, title: String, downloadBtn: ImageButton, progbar:ProgressBar) {
            progbar.visibility = View.VISIBLE
            val audio: File = File("$mainSavePath", title)
            Thread {
                val audioUrl = URL(url)
                val connection: URLConnection = audioUrl.openConnection()
                connection.connect()
                val inputStream = connection.getInputStream()
                val outputStream: FileOutputStream = FileOutputStream(audio)
                val buffer = ByteArray(16384)
                while (true) {
                    val downloadSize: Int = inputStream.read(buffer)
                    if (downloadSize <= 0) break
                    outputStream.write(buffer, 0, downloadSize)
                }
            }.start()

            downloadBtn.setImageResource(R.drawable.ic_downloaded_audio_play_icon)
            progbar.visibility = View.GONE
            downloadBtn.setOnClickListener(null)
            downloadBtn.setOnClickListener {
                itemStartPlaying(downloadBtn,audio.absolutePath)
            }


        }

    }

    /**
     * Records from the microphone with AAC into mainSavePath/audio.m4a, the same path each time,
     * so a new recording replaces the last. The count-up timer runs for 120 s in 1 s ticks and
     * feeds timerTimeSetting; it does not stop the recorder.
     */
    private fun startRecording() {
        Log.i(TAG, "Start Recording")
        isSoundRecording = true
        fileName = "$mainSavePath/audio.m4a"
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)

        mediaRecorder.setOutputFile(fileName)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        try {
            mediaRecorder.prepare()
        } catch (e: IOException) {
            Log.e(TAG, "prepare() failed $e")
            Firebase.crashlytics.recordException(e)
        }

        mediaRecorder.start()
        counter = object : CountUpTimer(2 * 60, 1) {
            override fun onCount(second: Int) {
                timerTimeSetting(second)
            }

            override fun onFinish() {
                Log.i("Counter", "Counting done")
            }
        }
        counter.start()
        recorder = mediaRecorder
    }

    /**
     * Formats elapsed seconds as mm:ss; for example, 75 gives minutes 75 % 3600 / 60 = 1 and
     * seconds 15, shown as "01:15".
     */
    private fun timerTimeSetting(second: Int){
        val minutes = second % 3600 / 60
        val seconds = second % 60
        val timeText = String.format("%02d:%02d", minutes, seconds)
        recordTimeText.text = timeText
    }

    /**
     * Releases the recorder and cancels the timer; the file at fileName stays for preview and
     * upload.
     */
    private fun stopRecording() {
        Log.e(TAG , "Stop Recording")
        isSoundRecording = false
        recorder?.stop()
        recorder?.reset()
        recorder?.release()
        recorder = null
        counter.cancel()
    }

    /**
     * Plays fileName, the last recording, in a new MediaPlayer held in the shared player field.
     */
    private fun startPlaying() {
        Log.e(TAG, "Start Playing")
        player = MediaPlayer()
        try {
            player!!.setDataSource(fileName)
            player!!.prepare()
            player!!.start()
        } catch (e: IOException) {
            Log.e(TAG, "prepare() failed")
            Firebase.crashlytics.recordException(e)
        }
    }




}
