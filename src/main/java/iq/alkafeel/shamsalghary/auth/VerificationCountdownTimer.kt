package iq.alkafeel.shamsalghary.auth

import android.app.Dialog
import android.os.CountDownTimer
import android.widget.TextView

import iq.alkafeel.shamsalghary.R

import kotlin.math.floor

/**
 * The code dialog's resend window: 60 seconds, ticking once per second into textView, as in
 * Auth.showVerificationMessageBox. When it finishes, the label becomes a resend link that closes
 * the dialog, and the activity's isResend is set. Nothing starts until start() is called.
 */
open class VerificationCountdownTimer(
    private val textView: TextView,
    private val activity: SignUpAC,
    private val dialog: Dialog
) : CountDownTimer(60000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // floor(ms / 1000) shows 59 for 59,987 ms remaining.
        val current = floor(millisUntilFinished.toDouble() / 1000).toInt()
        textView.text = current.toString()
    }

    override fun onFinish() {
        val title = activity.resources.getString(R.string.resend_code)
        activity.isResend = true
        textView.text = title
        textView.setTextColor(activity.resources.getColor(R.color.app_orange, null))
        textView.setOnClickListener {
            dialog.dismiss()
        }
    }
}
