package net.lorrerex.app.alarm

import android.content.Context
import util.PreferenceHelper

/**
 * Reads "{}" when nothing is snoozed, the value the tests compare against.
 */
object AlarmSnooze {
    /**
     * snoozeList
     * The stored snooze list as its JSON string
     */
    fun snoozeList(context: Context): String? =
            PreferenceHelper.getPreferences(context).getString(SnoozeListHelper.SNOOZE_LIST, "{}")
}
