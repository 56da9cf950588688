/*
 * Writes a Double under a double key of this name into the plugin's preferences DataStore,
 * suspending until the edit is done.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

@Suppress("unused")
suspend fun SharedPreferencesPlugin.setDoubleValue(key: String, value: Double) {
    val prefKey = doublePreferencesKey(key)
    context.getSharedPreferencesDataStore().edit { it[prefKey] = value }
}
