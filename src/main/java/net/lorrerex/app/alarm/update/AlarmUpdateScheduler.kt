package net.lorrerex.app.alarm.update

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AlarmUpdateScheduler {
    /**
     * schedule
     * Runs AlarmUpdateWorker at dateTime. replace=false appends, so the running worker that schedules
     * its own next run is not cancelled.
     */
    fun schedule(context: Context, dateTime: Long, replace: Boolean) {
        val request = OneTimeWorkRequest.Builder(AlarmUpdateWorker::class.java)
                .setInitialDelay(maxOf(0, dateTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .build()
        val policy = if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE
        // The one unique name means only one chain of update work exists.
        WorkManager.getInstance(context).enqueueUniqueWork("alarm_update", policy, request)
    }
}
