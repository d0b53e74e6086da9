/*
 * Hands each timer tick to the handler, so the update runs on the handler's thread.
 */
package iq.alkafeel.shamsalghary.sections

import android.os.Handler

import java.util.TimerTask

class SlideTimerTask(private val handler: Handler, private val update: Runnable) : TimerTask() {
    override fun run() {
        handler.post(update)
    }
}
