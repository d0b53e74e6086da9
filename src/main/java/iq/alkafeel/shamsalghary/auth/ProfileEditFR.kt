package iq.alkafeel.shamsalghary.auth

/**
 * Request code returned with the permission result to identify this request.
 */
private val REQUEST_READ_STORAGE_PERMISSION = 200
// Storage Permissions variables
private val permissionsStorage = arrayOf<String>(
    android.Manifest.permission.READ_EXTERNAL_STORAGE
)

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
