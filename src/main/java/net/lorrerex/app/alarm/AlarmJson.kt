package net.lorrerex.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import util.PreferenceHelper

object AlarmJson {
    /**
     * alarmFromJson
     * Sets an exact alarm for every stored alarm that is still ahead
     */
    fun alarmFromJson(context: Context) {
        val preference = PreferenceHelper.getPreferences(context)
        // A missing key reads as "{}", so nothing is scheduled; malformed JSON throws.
        val alarms = JSONObject(preference.getString("flutter.alarm_notification", "{}")!!)
        val now = System.currentTimeMillis()
        for (key in alarms.keys()) {
            val alarm = alarms.getJSONObject(key)
            val dateTime = alarm.getLong("dateTime")
            // Times at or before now are skipped, not fired at once.
            if (dateTime > now) {
                // Keys must be numeric strings, or toInt throws. A null action keeps these apart
                // from snooze alarms with the same id.
                setAlarm(context, key.toInt(), dateTime, PreferenceHelper.toBundle(alarm), null)
            }
        }
    }

    /**
     * setAlarm
     * The request code is the alarm id, so setting the same alarm again replaces the old one
     */
    internal fun setAlarm(context: Context, id: Int, dateTime: Long, extras: Bundle, action: String?) {
        val intent = Intent(context, AlarmManagerReceiver::class.java).setAction(action).putExtras(extras)
        // FLAG_UPDATE_CURRENT swaps in the new extras when an intent with the same id and action
        // exists. Apps targeting API 31+ must state a mutability flag.
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Fires at the exact wall-clock time, even in Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateTime, pendingIntent)
    }

    object AlarmJsonHandler {
        fun scheduleAlarms(context: Context) = alarmFromJson(context)

        /**
         * updateFiredAlarm
         * Records in flutter.fired_alarm when the alarm last fired
         */
        fun updateFiredAlarm(context: Context, id: Int) {
            val preference = PreferenceHelper.getPreferences(context)
            val fired = JSONObject(preference.getString("flutter.fired_alarm", "{}")!!)
            // Overwrites the previous time for this id; nothing here removes entries.
            fired.put(id.toString(), System.currentTimeMillis())
            preference.edit().putString("flutter.fired_alarm", fired.toString()).apply()
        }
    }
}
