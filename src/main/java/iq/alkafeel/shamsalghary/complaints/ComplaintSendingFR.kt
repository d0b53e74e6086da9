/*
 * Sends a complaint or a suggestion, chosen by the int type in the arguments: type 1 shows the
 * complaint texts, any other value the suggestion texts, and the type is sent with the body. An
 * optional image is picked from the gallery and previewed on the add button. On send, sendingData
 * uploads the image first with UploadUtility and passes the returned name, path and type to
 * complainSending, or passes empty strings when no image was picked. complainSending POSTs on a
 * background thread, and showComplainResult, back on the UI thread, treats status "201" as success
 * and leaves the screen.
 */
package iq.alkafeel.shamsalghary.complaints

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.theUser
import iq.alkafeel.shamsalghary.utils.UploadUtility

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
/**
 * Code used when asking for storage in the add-image click; onRequestPermissionsResult matches it.
 */
private const val REQUEST_READ_STORAGE_PERMISSION = 200

class ComplaintSendingFR : Fragment() {
    /**
     * Read from ARG_PARAM1 in onCreate. 1 selects the complaint wording, and the same number is
     * sent as "type".
     */
    private var pageType: Int = 0
    private var param2: String? = null
    private lateinit var complaintsBodyTxt: EditText
    private lateinit var pageTitleText: TextView
    private lateinit var thankYouText: TextView
    private lateinit var addImageBtn: Button
    private lateinit var sendComplainBtn: Button
    /**
     * Set by the picker. While it is null, sendingData sends without an upload.
     */
    private var uploadedImageUri: Uri? = null
    private val permissionsStorage = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
    )

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_READ_STORAGE_PERMISSION) {
            // The grant result is read but not acted on.
            grantResults[0]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // get the arguments here
            pageType = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_complaint_sending_f_r, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        allFragments.add(this)
        /** Declare UI elements   */
        complaintsBodyTxt = requireView().findViewById(R.id.complains_sending_body)
        pageTitleText = requireView().findViewById(R.id.complains_sending_title)
        thankYouText = requireView().findViewById(R.id.complains_sending_thankyou_txt)

        /** declare buttons   */
        addImageBtn = requireView().findViewById(R.id.add_image_btn)
        sendComplainBtn = requireView().findViewById(R.id.send_complain_btn)
        requireView().findViewById<Button>(R.id.complains_sending_back_btn).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Both texts depend only on pageType: 1 picks the complaint strings, and every other value
        // picks the suggestion strings.
        val thankYouTextInstance = (if (pageType == 1) requireActivity().resources
            .getString(R.string.thankyou_for_complains)
        else requireActivity().resources.getString(R.string.thankyou_for_suggestion))

        val pageTitleInstance = (if (pageType == 1) requireActivity().resources
            .getString(R.string.tell_us_ur_complains_short)
        else requireActivity().resources.getString(R.string.tell_us_ur_suggestion_short))
        thankYouText.text = thankYouTextInstance.toString()
        pageTitleText.text = pageTitleInstance.toString()
        // The picker opens in the same click as the permission request, without waiting for its
        // answer.
        addImageBtn.setOnClickListener {
            ActivityCompat.requestPermissions(
                requireActivity(),
                permissionsStorage,
                REQUEST_READ_STORAGE_PERMISSION
            )
            pickImagesLauncher.launch("image/*")
        }

        sendComplainBtn.setOnClickListener {
            sendingData()
        }
    }

    /**
     * Registered at construction, as registerForActivityResult requires before the fragment is
     * created. A cancelled pick (null uri) keeps the previous image.
     */
    private val pickImagesLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                uploadedImageUri = uri
                selectedImageShowing()
            }
        }

    /**
     * Decodes the full picked image and shows it as the button's left drawable, sized to the
     * button's layout width and height, then clears the button text.
     */
    private fun selectedImageShowing() {
        var bitmap = MediaStore.Images.Media.getBitmap(
            requireActivity().contentResolver,
            uploadedImageUri
        )
        var width = addImageBtn.layoutParams.width
        var height = addImageBtn.layoutParams.height
        var dr: Drawable = BitmapDrawable(resources, bitmap)
        dr.intrinsicHeight
        dr.intrinsicWidth
        dr.setBounds(0, 0, width, height)
        addImageBtn.setCompoundDrawables(
            dr, null, null, null
        );
        addImageBtn.setText("");
    }

    /**
     * The complaint is sent only after the upload callback supplies the image's name, path and
     * type; with no image it is sent at once with three empty strings.
     */
    private fun sendingData(){
        Log.i(TAG, "------------------------------------------------------")
        Log.i(TAG, "------------------------Sending DATA ------------------------------")
        Log.i(TAG, "------------------------------------------------------")
        val uri = uploadedImageUri
        if (uri != null) {
            val imageSendingMethod = UploadUtility(requireActivity())
            imageSendingMethod.uploadFile(uri) { imageName: String, imagePath: String, imageType: String ->
                complainSending(imageName, imagePath, imageType)
            }
        } else{
            Log.i(TAG, "There is no Image")
            complainSending("", "", "")
        }
    }

    /**
     * Builds the body: type, body text, and a one-entry attachments array when imagePath is
     * non-empty. It POSTs the body with the bearer token and build name headers, and reads the
     * reply from the input stream on HTTP 200 or from the error stream otherwise. The status is
     * delivered to showComplainResult on the UI thread.
     */
    internal fun complainSending(imageName: String, imagePath: String, imageType: String) {
        Thread {
            try {
                // The endpoint is the baseUrl resource followed by the fixed api-ar/Complaints
                // path.
                var complainUrl= resources.getString(R.string.baseUrl)+"api-ar/Complaints"
                val imageJsonObject = JSONObject()
                val imageJsonArray = JSONArray()
                imageJsonObject.put("name", imageName)
                imageJsonObject.put("type", imageType)
                imageJsonObject.put("path", imagePath)
                imageJsonArray.put(imageJsonObject)

                val requestBody = JSONObject()
                requestBody.put("type", pageType)
                requestBody.put("body", complaintsBodyTxt.text.toString())
                // org.json's put with a null value removes the key, so a text-only complaint has
                // no attachments field at all.
                if (imagePath.isEmpty()) {
                    requestBody.put("attachments", null)
                } else {
                    requestBody.put("attachments", imageJsonArray)
                }

                Log.i(TAG, "url = $complainUrl")

                var url = URL(complainUrl)
                // Stays 0 unless the HTTP status is 200, and selects which stream is read.
                var responseCode = 0
                var conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Authorization", "bearer ${theUser.accessToken}")
                conn.setRequestProperty("ClientType", "Android")
                conn.setRequestProperty("version", buildName)
                conn.requestMethod = "POST"
                val outputStream: OutputStream = conn.outputStream
                val outputStreamWriter = OutputStreamWriter(outputStream)
                outputStreamWriter.write(requestBody.toString())
                outputStreamWriter.flush()
                if (conn.responseCode == 200) {
                    responseCode = 200
                }
                val responseStream = if (responseCode == 200) conn.inputStream else conn.errorStream
                // read the response
                val isReader = InputStreamReader(responseStream)
                val reader = BufferedReader(isReader)
                val result = reader.use { bufferedReader ->
                    val resultBuffer = StringBuffer()
                    var content: String? = bufferedReader.readLine()
                    while (content != null) {
                        resultBuffer.append(content)
                        content = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    resultBuffer.toString()
                }
                // The body must be a JSON object with "statusCode". Any failure in this thread is
                // logged and shown as a failed send.
                var jsonResult = JSONObject(result)
                var statusCode = jsonResult.getString("statusCode")
                requireActivity().runOnUiThread {
                    // isAdded is checked because the fragment may have been removed while the
                    // request ran, and showComplainResult calls requireActivity and
                    // requireContext.
                    if (isAdded) showComplainResult(statusCode)
                }

                Log.i(TAG, "response = ${result}")
                Log.i(TAG, "statusCode = ${statusCode}")
            } catch (e: Exception) {
                Firebase.crashlytics.log("Sending Complain Exception   $e")
                Log.d(TAG, "Sending Complain Exception   $e")
                // activity? yields null for a detached fragment, and then nothing runs. Otherwise
                // the empty status makes showComplainResult show the failure toast.
                activity?.runOnUiThread {
                    if (isAdded) showComplainResult("")
                }
            }
        }.start()
    }

    /**
     * Only "201" counts as success: it shows a toast and goes back. Any other value, including the
     * empty string from a failure, shows the error toast and keeps the form for another try.
     */
    private fun showComplainResult(statusCode: String){
        if(statusCode == "201"){
            var successfullyMsg = (requireActivity().resources
                .getString(R.string.sent_successfully))
            Toast.makeText(requireContext(), successfullyMsg, Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressed()

        } else{
            var unsuccessfullyMsg = (requireActivity().resources
                .getString(R.string.sent_unsuccessfully))
            Toast.makeText(requireContext(), unsuccessfullyMsg, Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Puts the type as an int under ARG_PARAM1, which onCreate reads with getInt, and param2 as a
     * string.
     */
    companion object {
        @JvmStatic
        fun newInstance(type: Int, param2: String) =
            ComplaintSendingFR().apply {
                arguments = Bundle().apply {
                    // put the arguments here
                    putInt(ARG_PARAM1, type)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
