// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.ktx

/**
 * The receiver of the crashlytics and messaging extension properties.
 */
object Firebase
