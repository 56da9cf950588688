/*
 * Handles an alarm broadcast. It rebuilds the alarm's extras, either from the intent or from the
 * JSON map saved under flutter.alarm_notification, and adds the sound and notificationSilnet
 * settings from flutter.settings. It then either starts AlarmService in the foreground under a
 * partial wake lock or only posts a notification. The wake lock is kept in the companion field so
 * AlarmService can release it when ringing stops. After each broadcast, whether handling succeeded
 * or threw, alarms are rescheduled through AlarmJson.AlarmJsonHandler, and for non-snooze
 * broadcasts the id is passed to updateFiredAlarm.
 */
package net.lorrerex.app.alarm

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import util.PreferenceHelper

class AlarmManagerReceiver : BroadcastReceiver() {

    /**
     * Returns early, starting nothing, in two cases: a broadcast without extras has no saved entry
     * for its id, or notifications are disabled.
     */
    private fun startAlarmService(context: Context, intent: Intent) {
        val preference = PreferenceHelper.getPreferences(context)
        val settingStr = preference.getString("flutter.settings", "{}")
        val settingConfig = JSONObject(settingStr)
        val id = intent.getIntExtra("id", 0)
        // Snooze broadcasts and broadcasts that carry extras keep the intent's own extras. Only a
        // broadcast without extras, where getBooleanExtra yields false, falls through to the saved
        // JSON lookup.
        var srcExtras = intent.extras
        if (intent.getBooleanExtra("snooze", false)) {
            SnoozeListHelper.removeSnooze(preference, id)
        } else if (intent.extras == null) {
            val strValue = preference.getString("flutter.alarm_notification", "{}")
            val srcAlarm = JSONObject(strValue)
            if (!srcAlarm.has(id.toString())) return

            val json = srcAlarm.getJSONObject(id.toString())
            srcExtras = PreferenceHelper.toBundle(json)
        }
        val packageName = context.applicationContext.packageName

        val startIntent = Intent()
        startIntent.setPackage(packageName)
        startIntent.component = ComponentName(packageName, "net.lorrerex.app.alarm.AlarmService")
        // Extras go in first so the id, notificationSilnet and sound put afterwards replace any
        // same-named values from the alarm data.
        startIntent.putExtras(srcExtras!!)
        startIntent.putExtra("id", id)
        // Missing settings default to notificationSilnet false and sound alarm_1, so the started
        // intent always carries both keys.
        if (settingConfig.has("notificationSilnet")){
            startIntent.putExtra("notificationSilnet", settingConfig.getBoolean("notificationSilnet"))
        }else{
            startIntent.putExtra("notificationSilnet", false)
        }
        if (settingConfig.has("sound")){
            startIntent.putExtra("sound", settingConfig.getString("sound"))
        }else{
            startIntent.putExtra("sound", "alarm_1")
        }
        // アラーム通知表示権限チェック
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // With notifications off nothing is shown or started, but onReceive still reschedules
            // alarms and records the fired id.
            return
        }
        // Clears any notification posted with tag snooze under this id before this alarm is shown.
        NotificationManagerCompat.from(context).cancel("snooze", id)

        // Only notificationType 0 starts the ringing service; a missing key or any other value
        // only posts a notification.
        if (settingConfig.has("notificationType") && settingConfig.getInt("notificationType") == 0) {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val w: PowerManager.WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntentService::Wakelock")
                // The lock times out after 2 * 60 * 1000 = 120000 ms, the same length as
                // AlarmService's ring timeout. If acquiring fails, wakeLock keeps its previous
                // value.
                w.acquire( 2 * 60 * 1000.toLong())
                wakeLock = w
            } catch (e: Exception) {
                // ignored
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startIntent)
                } else{
                    context.startService(startIntent)
                }
            } catch (e: Exception) {
                // Any failure to start the service falls back to a plain notification built from
                // the same intent.
                AlarmService.showNotification(context, startIntent, true)
            }
        }else{
            AlarmService.showNotification(context, startIntent, true)
        }
    }


    /**
     * Rescheduling runs on both paths. Only the failure path rethrows, so an error still surfaces
     * after the alarm list has been updated.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            startAlarmService(context, intent)
        } catch (e: Throwable) {
            // エラーハンドリング
            AlarmJson.AlarmJsonHandler.scheduleAlarms(context)
            if (intent.getBooleanExtra("snooze", false)) {
                throw e
            }
            AlarmJson.AlarmJsonHandler.updateFiredAlarm(context, intent.getIntExtra("id", 0))
            throw e
        }
        AlarmJson.AlarmJsonHandler.scheduleAlarms(context)
        // Broadcasts flagged snooze skip updateFiredAlarm here, just as they do on the failure
        // path.
        if (intent.getBooleanExtra("snooze", false)) {
            return
        }
        AlarmJson.AlarmJsonHandler.updateFiredAlarm(context, intent.getIntExtra("id", 0))
    }

    companion object {
        /** The receiver's wake lock, released by AlarmService once it runs. */
        var wakeLock: PowerManager.WakeLock? = null
    }
}
