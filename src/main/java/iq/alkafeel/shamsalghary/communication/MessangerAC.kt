package iq.alkafeel.shamsalghary.communication

/**
 * Request code returned with the permission result to identify this request.
 */
private val REQUEST_RECORD_AUDIO_PERMISSION = 200
