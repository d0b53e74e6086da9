// A plain stand-in for Firebase (not available here), written for running this app on this
// machine. It holds only what the app calls.
package com.google.firebase.auth

/**
 * The app only names these two types for fields that stay null; phone sign-in goes through the
 * app's own server instead.
 */
class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks

    class ForceResendingToken private constructor()
}
