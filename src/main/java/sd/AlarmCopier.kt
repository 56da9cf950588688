package sd

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import io.flutter.plugins.sharedpreferences.getSharedPreferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import util.PreferenceHelper

object AlarmCopier {
    /**
     * copy
     * Copies the alarms saved in the DataStore into the legacy preferences that the receiver reads
     */
    fun copy(context: Context) {
        // Blocks the calling thread until the DataStore's first value is read.
        val alarms = runBlocking {
            // The DataStore key has no "flutter." prefix; the legacy key does.
            context.getSharedPreferencesDataStore().data.first()[stringPreferencesKey("alarm_notification")]
        } ?: return
        // When the DataStore holds no alarms, nothing is written and the old copy stays.
        PreferenceHelper.getPreferences(context).edit().putString("flutter.alarm_notification", alarms).apply()
    }
}
