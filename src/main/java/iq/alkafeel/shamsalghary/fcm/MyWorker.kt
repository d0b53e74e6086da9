/*
 * Defines the WorkManager job that scheduleJob enqueues; doWork only logs and reports success, so
 * the job is never retried.
 */
package iq.alkafeel.shamsalghary.fcm

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import iq.alkafeel.shamsalghary.utils.TAG

class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d(TAG, "Performing long running task in scheduled job")
        return Result.success()
    }

}
