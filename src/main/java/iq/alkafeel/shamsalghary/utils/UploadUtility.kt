package iq.alkafeel.shamsalghary.utils

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap

import iq.alkafeel.shamsalghary.R

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Uploads one file to the uploadUrl resource as multipart/form-data, in the field "file", with
 * the request built by getPostRequest, so theUser must already be loaded.
 */
class UploadUtility(private val activity: Activity) {

    private val client = OkHttpClient()

    /**
     * uri is either a content:// URI, read through the content resolver with its MIME type and
     * display name, or a plain file path passed through Uri.parse. The work runs on a new thread,
     * and callback runs on that thread with the server's name, path and type. On any failure the
     * error is only logged and callback is never called.
     */
    fun uploadFile(uri: Uri, callback: (name: String, path: String, type: String) -> Unit) {
        Thread {
            var name = ""
            var path = ""
            var type = ""
            try {
                val fileName: String
                val fileBytes: ByteArray
                var mimeType: String? = null

                if (uri.scheme == "content") {
                    val resolver = activity.contentResolver
                    fileName = displayName(uri) ?: (uri.lastPathSegment ?: "upload")
                    mimeType = resolver.getType(uri)
                    fileBytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
                } else {
                    // A plain path has no scheme; a file:// URI keeps its path the same way.
                    val file = File(uri.path ?: uri.toString())
                    fileName = file.name
                    fileBytes = file.readBytes()
                }
                if (mimeType == null) {
                    val extension = fileName.substringAfterLast('.', "").lowercase()
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                }
                val contentType = mimeType ?: "application/octet-stream"

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, fileBytes.toRequestBody(contentType.toMediaTypeOrNull()))
                    .build()
                val serverURL = activity.resources.getString(R.string.uploadUrl)

                val responseText = client.newCall(getPostRequest(serverURL, requestBody)).execute().use { response ->
                    Log.i(TAG, "Upload response code ${response.code}")
                    response.body?.string() ?: ""
                }
                val responseJSON = JSONObject(responseText)
                // Success is statusCode 201 in the body, the same as the other POSTs.
                if (responseJSON.getString("statusCode") != "201") {
                    Log.e(TAG, "Upload failed: $responseText")
                    return@Thread
                }
                val result = responseJSON.getJSONObject("result")
                name = result.getString("name")
                path = result.getString("path")
                type = result.getString("type")
            } catch (e: Exception) {
                Log.e(TAG, "Upload Exception  $e")
                return@Thread
            }
            // Outside the try, so an exception in the caller's callback is not taken for an
            // upload failure.
            callback(name, path, type)
        }.start()
    }

    /**
     * The file name the content provider gives, or null when it gives none.
     */
    private fun displayName(uri: Uri): String? {
        var name: String? = null
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                name = cursor.getString(index)
            }
        }
        return name
    }

}
