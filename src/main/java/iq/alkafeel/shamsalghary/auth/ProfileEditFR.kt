/*
 * Lets the signed-in user edit name, province, address and photo, then PUTs them to the profile
 * endpoint. onViewCreated fills the form from the shared theUser and wires the spinner, the save
 * button and the image dialog. A photo comes from the camera (onActivityResult saves it under
 * filesDir/profile and uploads it after a delay) or from the gallery (pickImagesLauncher uploads
 * it directly). Both paths end in imageUploaded, which stores the server path in theImagePath and
 * shows the image. sendProfileToServer runs on its own thread and, on status "203", rebuilds
 * theUser from the form, saves it and sets isProfileChanged.
 */
package iq.alkafeel.shamsalghary.auth

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import iq.alkafeel.shamsalghary.R
import iq.alkafeel.shamsalghary.utils.TAG
import iq.alkafeel.shamsalghary.utils.UploadUtility
import iq.alkafeel.shamsalghary.utils.User
import iq.alkafeel.shamsalghary.utils.allFragments
import iq.alkafeel.shamsalghary.utils.getAllProvences
import iq.alkafeel.shamsalghary.utils.buildName
import iq.alkafeel.shamsalghary.utils.isNetworkAvailable
import iq.alkafeel.shamsalghary.utils.isProfileChanged
import iq.alkafeel.shamsalghary.utils.saveUser
import iq.alkafeel.shamsalghary.utils.theUser
import iq.alkafeel.shamsalghary.utils.writeBitmap

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Request code sent with the storage permission request in imageTaking and matched in
 * onRequestPermissionsResult.
 */
private val REQUEST_READ_STORAGE_PERMISSION = 200
// Storage Permissions variables
private val permissionsStorage = arrayOf<String>(
    android.Manifest.permission.READ_EXTERNAL_STORAGE
)

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class ProfileEditFR : Fragment() {
    /**
     * Filled in onCreate from the "param1" and "param2" argument keys that newInstance writes.
     */
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var profSave: Button
    private lateinit var profImage: CircleImageView
    private lateinit var profName: EditText
    private lateinit var profgovSpin: Spinner
    private lateinit var profAddress: EditText
    /**
     * Server id of the chosen province, set by the spinner listener from the id list and sent as
     * provinceId.
     */
    private var provinceId = 0

    /**
     * Set by onRequestPermissionsResult from the first grant result of the storage request.
     */
    private var storagePermissionGranted = false
    private lateinit var uploadProgbar: ProgressBar
    private var uploadedImageUri: Uri? = null
    /**
     * Request code that pairs dispatchTakePictureIntent with onActivityResult.
     */
    val REQUEST_IMAGE_CAPTURE = 1

    /**
     * Starts the camera app for a thumbnail result. When no app handles ACTION_IMAGE_CAPTURE, the
     * exception is swallowed and nothing happens.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {

        }
    }

    /**
     * Handles only the camera request. The thumbnail Bitmap comes from the "data" extra and is
     * written to filesDir/profile/map.jpg, then shown and uploaded with imageUploaded as the
     * callback. The progress bar stays visible until imageUploaded hides it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            uploadProgbar.visibility = View.VISIBLE
            val extras = data?.extras
            val imageBitmap = extras?.get("data") as Bitmap
            val photoDir = File(requireContext().filesDir, "profile")

            try {
                if (!photoDir.exists()) {
                    photoDir.mkdir()
                }
                // The same map.jpg is overwritten on each capture, so only the latest photo stays
                // on disk.
                File(photoDir!!, "map.jpg").writeBitmap(
                    imageBitmap,
                    Bitmap.CompressFormat.PNG,
                    85
                )
                val newpath = "${photoDir!!.absolutePath}/map.jpg"


                // Waits 2000 ms on the main looper before showing and uploading the saved file;
                // the surrounding catch covers only the synchronous write, not this delayed block.
                Handler(Looper.getMainLooper()).postDelayed({
                    profImage.setImageURI(newpath.toUri())
                    UploadUtility(requireActivity()).uploadFile(
                        Uri.parse(newpath),
                        callback = ::imageUploaded
                    )
                }, 2000)
            } catch (e: Exception) {
                Log.e(TAG, "Erro in saving profile image $e")
            }
        }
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
        return inflater.inflate(R.layout.fragment_profile_edit_f_r, container, false)
    }

    /**
     * Views are bound before theUser is copied into them. The spinner adapter and listener are set
     * before setSelection, so the restored selection also updates provinceId and provinceName.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        allFragments.add(this)
        view.findViewById<Button>(R.id.prof_edit_back_btn).setOnClickListener {
            requireActivity().onBackPressed()
        }

        uploadProgbar = requireView().findViewById(R.id.upload_prf_img_progbar)
        profSave = requireView().findViewById(R.id.prof_edit_save_btn)
        profImage = requireView().findViewById(R.id.prof_edit_img)
        profName = requireView().findViewById(R.id.prof_edit_name_txt)
        profgovSpin = requireView().findViewById(R.id.prof_edit_gover_spin)
        profAddress = requireView().findViewById(R.id.prof_edit_address_txt)
        uploadProgbar.visibility = View.GONE
        imageUrl = theUser.imageUrl


        // A stored value without "http" is a relative path and gets the imageURL resource
        // prepended; a full URL or an empty string is used as is. For example, "a/b.jpg" becomes
        // imageURL + "a/b.jpg".
        val imageUrlProperty = if (theUser.imageUrl.indexOf("http") == -1 && theUser.imageUrl.isNotEmpty()) {
            requireActivity().resources.getString(R.string.imageURL) + theUser.imageUrl
        } else {
            theUser.imageUrl
        }

        Picasso.get().load(imageUrlProperty).error(R.drawable.user_icon).into(profImage)
        profName.setText(theUser.fullName)
        profAddress.setText(theUser.address)

        // getAllProvences() returns two position-aligned lists: index 0 holds the ids as strings
        // and index 1 the names, so one spinner position picks both.
        val allProvincesIds = getAllProvences()[0]
        val allProvincesNames = getAllProvences()[1]

        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_view, allProvincesNames)
        adapter.setDropDownViewResource(R.layout.spinner_view)
        profgovSpin.adapter = adapter

        profgovSpin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                selected: Int,
                id: Long
            ) {
                // The id string is converted to Int for the request body; the name is kept to
                // rebuild theUser.province after a successful save.
                provinceId = allProvincesIds[selected].toInt()
                provinceName = allProvincesNames[selected]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // theUser.province must be a JSON object with "id" and "name". If parsing fails, the error
        // toast is shown and the save and image listeners below are never attached.
        try {
            val provinceObj = JSONObject(theUser.province)
            val selected = provinceObj.getInt("id")
            val name = provinceObj.getString("name")
            provinceName = name
            // Finds the spinner position by matching the saved id, as a string, in the id list.
            profgovSpin.setSelection(allProvincesIds.indexOf(selected.toString()))

            profSave.setOnClickListener {
                if (isNetworkAvailable(requireActivity())) {
                    sendProfileToServer()
                } else {
                    val mess = requireActivity().resources.getString(R.string.please_check_internet)
                    Toast.makeText(requireContext(), mess, Toast.LENGTH_SHORT).show()
                }
            }

            profImage.setOnClickListener {
                imageTaking()
            }

        } catch (e: Exception) {
            val mess = requireActivity().resources.getString(R.string.error_occured_please_try_again)
            Toast.makeText(requireContext(), mess, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Records whether the first permission in the storage request was granted; a result for any
     * other request code sets the flag to false.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        storagePermissionGranted = if (requestCode == REQUEST_READ_STORAGE_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else false
    }


    /**
     * Server path of the last upload, filled by imageUploaded. If it is still empty when saving,
     * sendProfileToServer derives it from theUser.imageUrl.
     */
    private var theImagePath = ""


    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. A null uri means the user cancelled, and nothing is
     * uploaded.
     */
    private val pickImagesLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->


            if (uri != null) {
                uploadedImageUri = uri
                uploadProgbar.visibility = View.VISIBLE
                UploadUtility(requireActivity()).uploadFile(
                    uri,
                    callback = ::imageUploaded
                )
            }
        }


    /**
     * Shows a title-less dialog offering camera, gallery or cancel; each button dismisses the
     * dialog after starting its action.
     */
    private fun imageTaking() {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.alert_image_source)
        val imageFromCameraBtn =
            dialog.findViewById<Button>(R.id.alert_image_take_photo_btn)
        imageFromCameraBtn.setOnClickListener {
            dispatchTakePictureIntent()
            dialog.dismiss()
        }


        val imageFromGalleryBtn =
            dialog.findViewById<Button>(R.id.alert_image_choose_photo_btn)

        imageFromGalleryBtn.setOnClickListener {
            // The permission request and the picker launch happen in the same click; the picker
            // does not wait for the permission answer.
            ActivityCompat.requestPermissions(
                requireActivity(), permissionsStorage, REQUEST_READ_STORAGE_PERMISSION
            )
            pickImagesLauncher.launch("image/*")
            dialog.dismiss()
        }
        val cancelBtn = dialog.findViewById<Button>(R.id.alert_image_cancel_btn)
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Upload callback shared by the camera and gallery paths. The path is stored first so that a
     * later save sends it. The UI work goes through runOnUiThread, so this may be called from any
     * thread.
     */
    fun imageUploaded(imageName: String, imagePath: String, imageType: String) {
        theImagePath = imagePath
        requireActivity().runOnUiThread {
            uploadProgbar.visibility = View.GONE

            // Same rule as in onViewCreated: a path without "http" gets the imageURL prefix,
            // otherwise it is loaded as given.
            val imageUrl = if (theImagePath.indexOf("http") == -1) {
                requireActivity().resources.getString(R.string.imageURL) + theImagePath
            } else {
                theImagePath
            }


            Picasso.get().load(imageUrl).error(R.drawable.user_icon).into(profImage)
        }
        Log.i(TAG, "the uploaded ImagePath = $theImagePath")
    }

    /**
     * Province name matching provinceId, set from the saved profile and from the spinner, and read
     * when theUser.province is rebuilt.
     */
    private var provinceName = ""
    private var imageUrl = ""

    /**
     * Runs the whole request on a new thread. It builds a JSON body from the form, PUTs it with
     * the bearer token from theUser, and reads the reply from the input stream on HTTP 200 or from
     * the error stream otherwise. The reply's "statusCode" field, not the HTTP code, decides
     * success. Any exception is only logged.
     */
    private fun sendProfileToServer() {
        Thread {
            try {
                // When no new image was uploaded, the fixed image-host prefix is stripped from the
                // stored URL, so the server receives the same relative path form that
                // imageUploaded supplies.
                if (theImagePath.isEmpty()) {
                    theImagePath = theUser.imageUrl.replace("https://images.example/", "")
                }
                val editProfileUrl = resources.getString(R.string.editProfileUrl)

                val postData = JSONObject()

                postData.put("fullName", profName.text.toString())
                postData.put("provinceId", provinceId)
                postData.put("addres", profAddress.text.toString())
                postData.put("imageUrl", theImagePath)
                Log.e(TAG, " Sended JSON To SERVERERRORRRRRRRRRRRRRRRRRRRRRRRRRRRRR$postData")


                val url = URL(editProfileUrl)
                val httpURLConnection =
                    url.openConnection() as HttpURLConnection
                httpURLConnection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                httpURLConnection.setRequestProperty(
                    "Authorization",
                    "bearer ${theUser.accessToken}"
                )
                httpURLConnection.setRequestProperty("ClientType", "Android")
                httpURLConnection.setRequestProperty("version", buildName)

                httpURLConnection.requestMethod = "PUT"
                val outputStream = httpURLConnection.outputStream
                val outputStreamWriter = OutputStreamWriter(outputStream)
                outputStreamWriter.write(postData.toString())
                outputStreamWriter.flush()
                // The server reply is parsed as JSON whichever stream is read.
                val responseStream =
                    if (httpURLConnection.responseCode == 200) httpURLConnection.inputStream else httpURLConnection.errorStream
                val responseText = BufferedReader(InputStreamReader(responseStream)).use { responseStreamReader ->
                    var line: String? = responseStreamReader.readLine()
                    val response = StringBuffer()
                    while (line != null) {
                        response.append(line)
                        line = responseStreamReader.readLine()
                    }
                    responseStreamReader.close()
                    response.toString()
                }
                val jsonObject = JSONObject(responseText)

                val statusCode = jsonObject.getString("statusCode")
                // Only status "203" counts as success; any other value shows the error toast and
                // leaves theUser unchanged.
                if (statusCode == "203"){ //update success
                    requireActivity().runOnUiThread {
                        val msg = requireActivity().resources.getString(R.string.prifile_updated_successfullt)
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

                        // Rebuilds the province JSON in the id/name form that onViewCreated
                        // parses; for example, id 5 and name "X" give {"id": 5, "name": "X"}.
                        val provinceBody = "{\n" +
                                "      \"id\": ${provinceId},\n" +
                                "      \"name\": \"${provinceName}\"\n" +
                                "    }"
                        // Replaces the shared theUser with a new object. It keeps id, phone,
                        // email, token and expiration, and takes name, image path, province and
                        // address from this form.
                        theUser = User(
                            theUser.id,
                            profName.text.toString(),
                            theUser.phoneNumber,
                            theUser.email,
                            theImagePath,
                            provinceBody,
                            profAddress.text.toString(),
                            theUser.accessToken,
                            theUser.expiration
                        )
                        // Persists the new user, then sets the shared isProfileChanged flag.
                        saveUser(requireContext(), theUser)
                        isProfileChanged = true
                    }
                }else{ //error
                    requireActivity().runOnUiThread {
                        val msg = requireActivity().resources.getString(R.string.prifile_updated_error)
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }catch (e: Exception){
                Log.e(TAG, "Error Sending Info $e")
            }
        }.start()
    }



    /**
     * Stores the two strings under the same "param1" and "param2" keys that onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ProfileEditFR().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
