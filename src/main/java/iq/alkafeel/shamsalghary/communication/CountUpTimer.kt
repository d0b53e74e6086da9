/*
 * Turns CountDownTimer's remaining time into elapsed whole seconds: with 120 s in total, a tick at
 * 117000 ms left reports onCount(3).
 */
package iq.alkafeel.shamsalghary.communication

import android.os.CountDownTimer

abstract class CountUpTimer(private val secondsInFuture: Int, countUpIntervalSeconds: Int) : CountDownTimer(
    secondsInFuture.toLong() * 1000.toLong(),
    countUpIntervalSeconds.toLong() * 1000.toLong()) {

    override fun onTick(msUntilFinished: Long) {
        val secondsCount = (secondsInFuture.toLong() * 1000.toLong() - msUntilFinished) / 1000.toLong()
        onCount(secondsCount.toInt())
    }

    abstract fun onCount(count: Int)
}
