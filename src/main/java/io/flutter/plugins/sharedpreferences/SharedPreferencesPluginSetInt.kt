/*
 * Writes a Long under a long key of this name into the plugin's preferences DataStore, suspending
 * until the edit is done.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

@Suppress("unused")
suspend fun SharedPreferencesPlugin.setIntValue(key: String, value: Long) {
    val prefKey = longPreferencesKey(key)
    context.getSharedPreferencesDataStore().edit { it[prefKey] = value }
}
