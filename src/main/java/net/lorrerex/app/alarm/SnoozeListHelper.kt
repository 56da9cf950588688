package net.lorrerex.app.alarm

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject
import util.PreferenceHelper

object SnoozeListHelper {
    /**
     * Also read by AlarmSnooze. It carries the "flutter." prefix, like PreferenceHelper's keys.
     */
    internal const val SNOOZE_LIST = "flutter.snooze_list"

    /**
     * addSnooze
     * Stores the alarm in the snooze list and sets it to fire again in five minutes
     */
    fun addSnooze(context: Context, intent: Intent) {
        // Throws if the intent carries no extras; a missing "id" reads as 0.
        val extras = intent.extras!!
        val id = extras.getInt("id")
        // Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
        val dateTime = System.currentTimeMillis() + 5 * 60 * 1000
        val alarm = JSONObject()
        // Every extra is copied untyped, so the entry keeps the alarm's title and other fields.
        for (key in extras.keySet()) {
            @Suppress("DEPRECATION")
            alarm.put(key, extras.get(key))
        }
        // Replaces any dateTime copied from the extras with the snooze time.
        alarm.put("dateTime", dateTime)
        val preference = PreferenceHelper.getPreferences(context)
        // An existing snooze for the same id is replaced.
        val snoozeList = JSONObject(preference.getString(SNOOZE_LIST, "{}")!!).put(id.toString(), alarm)
        preference.edit().putString(SNOOZE_LIST, snoozeList.toString()).apply()

        // A copy, so the incoming intent's extras stay as they were.
        val snoozeExtras = Bundle(extras)
        snoozeExtras.putLong("dateTime", dateTime)
        snoozeExtras.putBoolean("snooze", true)
        // Its own action keeps it apart from the alarm's PendingIntent with the same id.
        AlarmJson.setAlarm(context, id, dateTime, snoozeExtras, "snooze")
    }

    fun removeSnooze(preference: SharedPreferences, id: Int) {
        val snoozeList = JSONObject(preference.getString(SNOOZE_LIST, "{}")!!)
        snoozeList.remove(id.toString())
        preference.edit().putString(SNOOZE_LIST, snoozeList.toString()).apply()
    }
}
